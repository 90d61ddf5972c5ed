/*
 * Static helpers with no shared state: JPEG-plus-Base64 encoding of a bitmap, a check that every
 * listed permission is granted, a byte copy of a file that creates the target folder, a read of
 * the system screen brightness, and a snapshot of a view drawn onto a new bitmap.
 */
package app.annotation;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * 将Bitmap图片根据我们的项目生成Base64编码
     */
    public static String toBase64(Bitmap bitmap) {
        // A null bitmap gives null. Otherwise the bitmap is compressed as JPEG at quality 100 and
        // encoded without line breaks (NO_WRAP); an IOException also leaves the result null.
        if (bitmap == null) return null;
        String base64 = null;
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
            output.close();
            // 转成base64数据
            base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != output) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return base64;
    }

    /**
     * 判断是否有权限
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean result = false;
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(context, permission)) {
                //只要有一个权限没有被授予, 则直接返回false
                return false;
            }
            // Set after each permission that passes; the first denied permission returns at once.
            result = true;
        }
        //如果所有的权限都授予了, 则返回true; 空数组返回false
        return result;
    }

    /**
     * 复制文件到另外一个地址
     *
     * @param oldFile 单个文件
     * @param newFile 新的路径
     */
    public static void copyFile(File oldFile, File newFile) {
        // The parent folder is everything before the last '/', so /a/b/c.jpg gives /a/b; mkdirs
        // creates any missing folders above it too.
        String path = newFile.getPath().substring(0, newFile.getPath().lastIndexOf("/"));

        File newPath = new File(path);
        if (!newPath.exists()) {
            newPath.mkdirs();
        }
        // Copying a file onto itself is skipped, because opening the output stream would truncate
        // the source before it is read.
        if (!oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {

            // Both streams are closed when the copy ends, also after an error.
            try (InputStream inStream = new FileInputStream(oldFile); //创建输入流
                 FileOutputStream outStream = new FileOutputStream(newFile)) { //创建输出流

                byte[] buffer = new byte[1024];
                //如果读取到的字节数为-1就说明读取完成了。
                int length;
                // read returns -1 only at end of stream; a read of 0 bytes writes nothing and the
                // loop goes on.
                while ((length = inStream.read(buffer)) >= 0) {
                    //从buffer的0位置开始，读取length个字节。
                    outStream.write(buffer, 0, length);
                }
                inStream.close();
                outStream.close();
            } catch (IOException e) {
                // Errors are printed and swallowed, so the caller cannot tell a failed or partial
                // copy from a complete one.
                e.printStackTrace();
            }
        }
    }

    /**
     *   获取当前屏幕亮度值
     */
    public static int getScreenBrightness(Activity activity){
        // Stays 0 when the setting cannot be read, because the exception is caught and printed.
        int screenBrightness=0;
        ContentResolver contentResolver = activity.getContentResolver();
        try {
            screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        }catch (Exception e ){
            e.printStackTrace();
        }
        return screenBrightness;
    }

    //    #############截图##################
//    #############截图##################
    public static Bitmap captureView(View view) {
        // The view must have a nonzero size, because createBitmap rejects a width or height of 0.
        // ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 view needs 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background, or white when there is none, is painted first so that transparent areas
        // of the view are not left clear in the snapshot.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

}
