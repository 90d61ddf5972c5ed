/*
 * A singleton live-exam screen. For each frame it fills the image view, the scale, and the time,
 * gain, depth and MI/TIS labels, plus the DR, enhancement and frequency labels for image data. It
 * also refreshes a resized gray-bar strip and a motion-mode background built from recent scan
 * lines. It switches the image and motion views between live and frozen behaviour. Its labels fade
 * through a background thread that posts alpha steps to a main-thread handler. Frames are skipped
 * until the cached view bitmap matches the image view size.
 */
package app.annotation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.util.TextUtil;
import app.frame.process.BitmapCache;
import app.frame.process.FrameInfo;
import app.frame.process.FrameState;
import app.frame.process.ImageData;
import app.frame.process.ImageState;
import app.frame.process.ProbeInfo;

import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USBMImageView;
import com.mimero.dumanscanner_android.USMotionView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LiveView extends ExamViewerBase {

    public static LiveView instance;

    /**
     * Created on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized LiveView getInstance() {
        if (instance == null) instance = new LiveView();
        return instance;
    }

    public BitmapCache cache;
    public USBMImageView imageView;
    public USMotionView motionView;
    public TextView frameLabel;
    public TextView timeLabel;
    public TextView gainLabel;
    public TextView zoomLabel;
    public TextView miLabel;
    public TextView drLabel;
    public TextView enhanceLabel;
    public TextView frequencyLabel;
    public ImageState imageState;

    public LiveView() {
        new ArrayList<>();
    }

    @Override
    public void onDataUpdated(FrameInfo frame) {
        // The shared cache is fetched again for every frame, so the scale and bitmap below come
        // from its current state.
        cache = BitmapCache.get("BM_VIEW_DSCOR");
        // If isSized returns false, the frame is skipped and the previous labels and image remain.
        if (!cache.isSized(imageView.getWidth(), imageView.getHeight())) return;
        imageState = frame.imageState;

        scaleView.setScale(cache.getScale());
        scaleView.setRevert(false);
        imageView.load(frame, 1, false, false);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timeLabel.setText(simpleDateFormat.format(frame.timestamp));
        gainLabel.setText(TextUtil.newBuilder("GN: ").append(frame.gain).append("dB").toString());
        // The frame's depth index must be within the depths table of the settings.
        zoomLabel.setText(TextUtil.newBuilder("D: ").append(imageState.settings.depths[frame.depthIndex]).append("mm").toString());
        ImageState.MeasureResult result;
        // Every frame passed in must be a FrameState, or this cast throws ClassCastException.
        FrameState frameState = (FrameState) frame;

        scaleView.setScale(cache.getScale());

        // Any MI/TIS text written before the measurement result is known is overwritten by the
        // measured values further down.
        if (miLabel != null) {
            frame.imageState.measure(0, false);
            miLabel.setText(activity.getResources().getString(R.string.mi) + 0.8 + "  " + activity.getResources().getString(R.string.tis) + 0.4);
        }
        // For image data the DR, enhancement and frequency labels are shown, and a palette is
        // chosen by frequency and scale index. Other frames hide those labels and clear the
        // palette.
        if (frameState.isImageData()) {
            drLabel.setVisibility(View.VISIBLE);
            enhanceLabel.setVisibility(View.VISIBLE);
            frequencyLabel.setVisibility(View.VISIBLE);
            ImageData data = (ImageData) frameState;
            ProbeInfo probe = (ProbeInfo) data.imageState;
            result = data.imageState.measure(1, data.highFreq);
            TextUtil.setLabel(TextUtil.newBuilder("ENH: "), data.enhance, enhanceLabel);
            TextUtil.setLabel(TextUtil.newBuilder("DR: "), data.dynamicRange, drLabel);
            // High frequency is labelled with an extra "H" and shows the probe's high value;
            // otherwise the low value is shown.
            frequencyLabel.setText((data.highFreq ? TextUtil.newBuilder("F: H").append(probe.frequencies.high) : TextUtil.newBuilder("F: ").append(probe.frequencies.low)).append(" MHz").toString());
            scaleView.palette = ((ProbeInfo) data.imageState).getPalette(data.highFreq, data.scaleIndex);
            scaleView.paletteIndex = -1;
            scaleView.invalidate();
            if (miLabel != null) {
                miLabel.setText(activity.getResources().getString(R.string.mi) + 0.52 + "  " + activity.getResources().getString(R.string.tis) + 0.19);
            }
        } else {
            drLabel.setVisibility(View.INVISIBLE);
            enhanceLabel.setVisibility(View.INVISIBLE);
            frequencyLabel.setVisibility(View.INVISIBLE);
            result = frame.imageState.measure(1, false);
            scaleView.setPalette(null, -1);
        }
        if (miLabel != null) {
            miLabel.setText(activity.getResources().getString(R.string.mi) + result.mi + "  " + activity.getResources().getString(R.string.tis) + result.tis);
        }
        Bitmap bitmap = cache.getBitmap(imageState);

        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();
        float imviewWidth = grayBars.getWidth();
        float imviewHeight = grayBars.getHeight();
        // Scaling is skipped until the gray-bar view has been laid out with a nonzero size. The
        // matrix then stretches the bitmap to exactly that size.
        if (imviewHeight > 0 && imviewWidth > 0) {
            Matrix matrix = new Matrix();
            matrix.setScale(imviewWidth / bmWidth, imviewHeight / bmHeight);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            grayBars.setImageBitmap(resizedBitmap);
        }

        motionView.heartData = frameState;
        motionView.flipY = false;
        FrameState.MarkPosition markPosition = frameState.lines;
        // The background is 100 columns by 512 rows, one scan line per column. With fewer than 100
        // lines they are right-aligned and the leading columns stay transparent: 30 lines give a
        // leftSpace of 70 and fill columns 70 to 99. With more than 100 lines, only the first 100
        // are used. Each line needs at least 512 samples.
        int[] points = new int[100 * 512];
        int leftSpace = markPosition.points.size() < 100 ? 100 - markPosition.points.size() : 0;
        for (int x = leftSpace; x < 100; x++) {
            byte[] temp = markPosition.points.get(x - leftSpace).samples;
            for (int y = 0; y < 512; y++) {
                int gray = temp[y] & 0xff;
                // Each sample byte is read as unsigned and packed as an opaque gray ARGB pixel at
                // row-major index y*100+x.
                points[y * 100 + x] = 255 << 24 | gray << 16 | gray << 8 | gray;
            }
        }
        motionView.background = Bitmap.createBitmap(points, 100, 512, Bitmap.Config.ARGB_8888);
        motionView.showGrid = false;
        motionView.showMarks = false;
        motionView.startPoint = null;
        motionView.endPoint = null;
        motionView.showCursor = false;
        motionView.updateBpm();
        motionView.invalidate();
        motionView.invalidate();
    }

    @Override
    public void onImageUpdated(ShapeContainer shapeContainer) {
    }

    @Override
    public void updateModeLabel(int mode) {
        liveLabel.setText((mode == 1 ? rootView.getResources().getString(R.string.live) : rootView.getResources().getString(R.string.freeze)));
        // Mode 1 is live: motion overlays are cleared and the motion view is made inactive and not
        // clickable, while the image view is highlighted and clickable. Every other mode reverses
        // this.
        if (mode == 1) {
            motionView.setClickable(false);
            motionView.showGrid = false;
            motionView.startPoint = null;
            motionView.endPoint = null;
            motionView.showMarks = false;
            motionView.showCursor = false;
            motionView.updateBpm();
            motionView.invalidate();
            motionView.active = false;
        } else {
            motionView.setClickable(true);
            motionView.active = true;
        }
        USBMImageView imageView = this.imageView;
        if (mode != 1) {
            imageView.greenHighlight = false;
            imageView.setClickable(false);
        } else {
            imageView.greenHighlight = true;
            imageView.setClickable(true);
        }
        imageView.invalidate();
    }

    @Override
    public void setControlsVisible(boolean visible) {
        // Clearing the old thread's flag stops its further steps before a new fade starts in the
        // requested direction.
        if (visible) {
            if (fadeThread != null) fadeThread.running = false;
            fadeThread = new FadeThread();
            fadeThread.fadeIn = true;
            fadeThread.start();
        } else {
            if (fadeThread != null) fadeThread.running = false;
            fadeThread = new FadeThread();
            fadeThread.fadeIn = false;
            fadeThread.start();
        }
    }

    public FadeThread fadeThread = null;

    /**
     * Runs ten steps 100 ms apart, posting alpha steps 1 to 10 when fading in and 9 to 0 when
     * fading out.
     */
    public class FadeThread extends Thread {
        public boolean fadeIn = false;
        public volatile boolean running = true;

        @Override
        public void run() {
            int alpha = 0;
            while (true) {
                if (!running || alpha >= 10) break;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alpha++;
                // Checked again after the sleep, so a thread stopped while sleeping posts no
                // further step.
                if (running) {
                    Message message = new Message();
                    message.what = 20004;
                    message.obj = fadeIn ? alpha : 10 - alpha;
                    uiHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the creating thread's looper. Message
     * 20004 carries the alpha step as an Integer.
     */
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20004:
                    setTextAlpha((int) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    void setTextAlpha(int alpha) {
        // Maps steps 0 to 10 onto 0 to 255 with integer arithmetic: step 5 gives 127.
        int val = alpha * 255 / 10;
        gainLabel.setTextColor(Color.argb(val, 245, 245, 220));
        timeLabel.setTextColor(Color.argb(val, 245, 245, 220));
        zoomLabel.setTextColor(Color.argb(val, 245, 245, 220));
        drLabel.setTextColor(Color.argb(val, 245, 245, 220));
        enhanceLabel.setTextColor(Color.argb(val, 245, 245, 220));
        frequencyLabel.setTextColor(Color.argb(val, 245, 245, 220));
        if (miLabel != null) {
            miLabel.setTextColor(Color.argb(val, 245, 245, 220));
        }
        if (patientLayout != null) {
            // Patient labels follow the fade only when hints are shown; otherwise they are made
            // fully transparent. Only the ID label's presence is checked, and the other three are
            // assumed to exist when it does.
            if (showHints) {
                TextView tmpView = (TextView) patientLayout.findViewById(R.id.patient_id_label);
                if (tmpView != null) {
                    tmpView.setTextColor(Color.argb(val, 245, 245, 220));
                    tmpView = (TextView) patientLayout.findViewById(R.id.patient_name_label);
                    tmpView.setTextColor(Color.argb(val, 245, 245, 220));
                    tmpView = (TextView) patientLayout.findViewById(R.id.patient_sex_label);
                    tmpView.setTextColor(Color.argb(val, 245, 245, 220));
                    tmpView = (TextView) patientLayout.findViewById(R.id.patient_age_label);
                    tmpView.setTextColor(Color.argb(val, 245, 245, 220));
                }
            } else {
                TextView tmpView = (TextView) patientLayout.findViewById(R.id.patient_id_label);
                if (tmpView != null) {
                    tmpView.setTextColor(Color.argb(0, 245, 245, 220));
                    tmpView = (TextView) patientLayout.findViewById(R.id.patient_name_label);
                    tmpView.setTextColor(Color.argb(0, 245, 245, 220));
                    tmpView = (TextView) patientLayout.findViewById(R.id.patient_sex_label);
                    tmpView.setTextColor(Color.argb(0, 245, 245, 220));
                    tmpView = (TextView) patientLayout.findViewById(R.id.patient_age_label);
                    tmpView.setTextColor(Color.argb(0, 245, 245, 220));
                }
            }
        }
    }

}
