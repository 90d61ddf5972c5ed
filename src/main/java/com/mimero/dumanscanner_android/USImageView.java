/*
 * Turns a frame's raw bytes into a bitmap and draws it scaled, optionally mirrored and flipped,
 * with a green dot, a top line and a numbered ruler on the bottom edge. load drives the path: it
 * fills the chosen BitmapCache from the FrameInfo and runs the cache's RenderScript filter on the
 * bytes. It then waits for the index bitmap and maps fixed frame points through the cache to place
 * the dot and the ruler ends. onDraw reads those fields together with the static
 * ExamViewerBase.mirrored and topLineMode flags.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import androidx.renderscript.Allocation;

import app.annotation.ExamViewerBase;
import app.frame.process.BitmapCache;
import app.frame.process.FrameInfo;
import app.frame.process.RsImageFilter;
import app.frame.process.RsKernelScript;

public class USImageView extends View {
    public Bitmap bitmap;
    public Matrix matrix;

    public BitmapCache.Point startPoint;
    public BitmapCache.Point endPoint;
    /**
     * Ruler ticks are 5 / scale pixels apart, which is 25 at the default 0.2; load replaces this
     * value with the cache's getScale().
     */
    public float scale = 0.2f;

    public BitmapCache.Point greenPoint;
    public boolean flipX = false;
    public boolean flipY = false;

    public float radius = MyApplication.millimeterUnit;

    public USImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(Bitmap bitmap, float scale,  boolean flipX, boolean flipY)
    {
        this.bitmap = bitmap;
        matrix = new Matrix();
        matrix.setScale(scale, scale);

        invalidate();

    }

    public void setGreenPoint(BitmapCache.Point p)
    {

        // The passed Point itself is stored and shifted. Unless mirrored, onDraw draws the dot at
        // width - x, so subtracting 70 moves it right on screen: x 100 becomes 30 and is raised to
        // 40, and x 200 becomes 130.
        greenPoint = p;
        greenPoint.x -= 70;  //显示点左移

        if (greenPoint.x < 40){
            greenPoint.x = 40;    //最小为40不能再小
        }

        // Moves the dot down by its diameter.
        greenPoint.y += radius*2;
    }

    public void load(FrameInfo frameInfo, int n, boolean flipX, boolean flipY)   //加载
    {
        // n == 0 selects the general cache and any other value selects the other one. load must
        // run before filter is read.
        BitmapCache bitmapCache = BitmapCache.get(n == 0?"GENERAL_VIEW_DSCOR":"BM_VIEW_DSCOR");
        bitmapCache.load(frameInfo);

        byte[] data = frameInfo.imageData;
        RsImageFilter filter = bitmapCache.filter;
        // 用RenderScript处理原始数据, 结果保存在filter.indexBitmap
        try {
            filter.inputAllocation.copy1DRangeFrom(0, filter.width * filter.height, data);
            RsKernelScript script = filter.script;
            Allocation input = filter.inputAllocation;
            script.input = input;
            script.bindAllocation(input, 4);
            synchronized (script) {
                script.setVar(2, filter.width);
            }
            synchronized (script) {
                script.setVar(3, filter.height);
            }
            AsyncTask task = filter.new IndexCopyTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            // Blocks the calling thread until rendering ends, so indexBitmap is complete before
            // it is shown. Any exception skips the rest of the block, and the current indexBitmap
            // is shown as it is.
            task.get();
        } catch (Exception ignored) {
        }
        setBitmap(filter.indexBitmap,  bitmapCache.scale,  flipX, flipY);

        this.flipX = flipX;
        this.flipY = flipY;

        BitmapCache.Point p = new BitmapCache.Point();
        p.x = 0;
        p.y = 0;
        // The frame origin (0, 0), mapped to view coordinates, places the green dot.
        setGreenPoint(bitmapCache.mapPoint(p));

        //start end points
        startPoint = new BitmapCache.Point(0, frameInfo.geometry.region.top);
        endPoint = new BitmapCache.Point(frameInfo.geometry.getImageWidth(), frameInfo.geometry.region.top);
        // Both ends lie on the region's top row, at x 0 and at the image width, and are mapped the
        // same way.
        startPoint = bitmapCache.mapPoint(startPoint);
        endPoint = bitmapCache.mapPoint(endPoint);

        scale = bitmapCache.getScale();


    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null)
            return;

        // When mirrored, x maps to bitmapWidth - x before the scale, flipping the bitmap within
        // its own bounds. A 400 wide bitmap at scale 2 still covers view x 0 to 800, with pixel 0
        // landing at 800.
        float mirrorMatrixValues[] = new float[]
                {
                        1, 0,0,
                        0,1,0,
                        0,0,1

                };

        if (ExamViewerBase.mirrored){
            mirrorMatrixValues = new float[]
                    {
                            -1,0,this.bitmap.getWidth(),
                            0,1,0,
                            0,0,1
                    };


        }

        // Canvas flips about the view center also reverse the dot, the top line and the ruler
        // labels.
        if (flipY){
            canvas.scale(1f,-1f,getWidth()/2, getHeight()/2);
        }
        if (flipX){
            canvas.scale(-1f,1f,getWidth()/2, getHeight()/2);
        }

        // The mirror goes into the drawing matrix, so the stored bitmap is neither changed nor copied.
        Matrix flip = new Matrix();
        flip.setValues(mirrorMatrixValues);
        flip.postConcat(matrix);


        canvas.drawBitmap(bitmap, flip, null);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorGreenDark));      //决定绿点颜色
        // Unless mirrored, the dot's x is measured from the right edge.
        if (greenPoint != null)   //画绿点
        {   if ( ExamViewerBase.mirrored)
            canvas.drawCircle(greenPoint.x, greenPoint.y, radius, paint);
            else
            canvas.drawCircle(canvas.getWidth() - greenPoint.x, greenPoint.y, radius, paint);
        }

        if (endPoint!= null)     //画顶部线和刻度
        {
            paint.setStrokeWidth(1 * MyApplication.pixelUnit);
            float lineLen = endPoint.x - startPoint.x;
            float startX = canvas.getWidth()/2f, stopX = canvas.getWidth()/2f, y  = 0;
            // Mode 0 centers a line half as long as the mapped span, or half the view width when
            // startPoint.x is not strictly inside the view (width 1000 gives 250 to 750). Mode 1
            // runs from startPoint.x to the center, mode 3 runs from the center to endPoint.x, and
            // any other mode draws no top line.
            if (ExamViewerBase.topLineMode == 0)
            {
               float hl = startPoint.x > 0 && startPoint.x < canvas.getWidth() ? lineLen: canvas.getWidth();
               hl/=4;
                startX -= hl;
                stopX += hl;
                canvas.drawLine(startX, y, stopX, y, paint);
            }else if(ExamViewerBase.topLineMode == 1)
            {
                startX = startPoint.x;
                canvas.drawLine(startX, y, stopX, y, paint);
            }else if(ExamViewerBase.topLineMode == 3)
            {
                stopX  =  endPoint.x;
                canvas.drawLine(startX, y, stopX, y, paint);
            }


            paint.setColor(Color.WHITE); //决定刻度颜色
            // The ruler runs along the bottom edge from the left mapped end (stopX) to the right
            // one (startX), or across the whole width when the left end is negative.
            y = canvas.getHeight();
            startX =  canvas.getWidth();
            stopX = 0;
            if (endPoint.x > startPoint.x) {   //从左到右是正号
                if (startPoint.x >= 0) {
                    startX = endPoint.x;
                    stopX = startPoint.x;
                }
            } else { //反之
                if (endPoint.x >= 0) {
                    startX = startPoint.x;
                    stopX = endPoint.x;
                }
            }

            canvas.drawLine(stopX, y, startX, y, paint);

            // The tick count is the span divided by the 5 / scale spacing, rounded, so a span of
            // 500 at scale 0.2 gives 20. Even ticks are 20 pixels tall and labelled 0, 10, 20 and
            // so on, so each tick is 5 units; odd ticks are 10 pixels tall and unlabelled.
            int cellSize = (int)((startX - stopX)/(5.f/scale) + 0.5f), cell = 5;
            for (int o = 0; o < cellSize; o++)
            {
                float cellX = stopX + o * cell/scale;
                if ((o%2) == 0)
                {
                    canvas.drawLine(cellX, y, cellX, y - 20, paint);    //y坐标 上方20像素
                    paint.setTextSize(6 * MyApplication.scaledPixelUnit);
                    canvas.drawText(""+ ((o/2) * 10), cellX - 5, y - 30, paint);
                }else
                {       //不画字体
                    canvas.drawLine(cellX, y, cellX, y - 10, paint);
                }
            }
        }
    }

}
