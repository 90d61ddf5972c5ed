/*
 * Keeps a scaled bitmap, four points and a center, and redraws them in onDraw after each setter
 * that calls invalidate. setPoints switches to the crossed figure, and nothing in this class sets
 * crossed back to false, so until then onDraw draws the arc figure around center. drawArc turns
 * the directions of two points seen from center into the start angle and sweep that Canvas.drawArc
 * takes.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.annotation.ExamViewerBase;
import app.frame.process.BitmapCache;

/**
 * Draws a scaled bitmap and joins four points either as a crossed figure or as two lines with arcs
 * around center. ExamViewerBase.mirrored mirrors everything horizontally.
 */
public class USColorView extends View {

    public Bitmap bitmap;

    public Matrix transform = new Matrix();

    public boolean sizeState = false;

    public boolean crossed;    //是否交叉

    public BitmapCache.Point point1 = new BitmapCache.Point();        //四个点的坐标
    public BitmapCache.Point point2 = new BitmapCache.Point();
    public BitmapCache.Point point3 = new BitmapCache.Point();
    public BitmapCache.Point point4 = new BitmapCache.Point();

    public BitmapCache.Point center = new BitmapCache.Point();

    /**
     * Keeps the caller's Point objects, not copies, so later changes to them show at the next
     * redraw.
     */
    public void setPoints(BitmapCache.Point point1, BitmapCache.Point point2, BitmapCache.Point point3, BitmapCache.Point point4) {
        this.crossed = true;    //交叉
        this.point1 = point1;
        this.point2 = point2;
        this.point3 = point3;
        this.point4 = point4;
        invalidate();   //重绘
    }

    public USColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        this.bitmap = bitmap;

        // setScale replaces the whole matrix, so scales never compound between calls.
        transform.setScale(scaleX, scaleY);

        invalidate();
    }

    //画圆弧
    public void drawArc(BitmapCache.Point cen, BitmapCache.Point p1, BitmapCache.Point p2, Canvas canvas) {
        float dx = p2.x - cen.x;
        float dy = p2.y - cen.y;
        // The radius comes from p2 alone, so the arc lies on that circle even if p1 is nearer or
        // farther.
        float r = (float) Math.sqrt(dy * dy + dx * dx);     //求距离

        RectF bdry = new RectF(cen.x - r, cen.y - r, cen.x - r + 2 * r, cen.y - r + 2 * r);

        float start;
        // asin gives -pi/2..pi/2, clockwise because screen y grows downward. So p2 ten units
        // straight above cen gives -90 degrees, and p2 ten units to its left becomes pi - 0, or
        // 180 degrees.
        float end = (float) Math.asin(dy / r);  //角度

        if (dx < 0) {
            end = (float) Math.PI - end;
        }

        end = end / (float) Math.PI * 180;


        dx = p1.x - cen.x;     //求起点坐标
        dy = p1.y - cen.y;
        start = (float) Math.asin(dy / Math.sqrt(dy * dy + dx * dx));

        //半径与x轴夹角
        if (dx < 0) {
            start = (float) Math.PI - start;
        }
        start = start / (float) Math.PI * 180;

        // The arc starts at p2's angle and sweeps to p1's, clockwise when positive.
        float sweep = start - end;  //扫过的角度
        // Both angles lie in -90..270, so a sweep over 300 either way is taken the short way:
        // start 260 and end -80 give 340, which is replaced by -20, and the reverse -340 by 20.
        if (sweep > 300) {
            sweep = start - 360 - end;
        } else if (sweep < -300) {
            sweep = start + 360 - end;
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(getResources().getColor(R.color.colorGreenDark));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);
        canvas.drawArc(bdry, end, sweep, false, p);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ExamViewerBase.mirrored) {
            // Scaling first matters because it only affects later draw calls.
            canvas.scale(-1f, 1f, getWidth() / 2, getHeight() / 2);
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, transform, null);
        }
        Paint p = new Paint();
        p.setAntiAlias(true);   //平滑
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(5);
        p.setColor(getResources().getColor(R.color.colorGreenDark));

        // Crossed draws segments 1-3, 2-4, 1-2 and 3-4. Otherwise it draws 1-3 and 2-4, with arcs
        // about center from point2's direction to point1's and from point4's direction to
        // point3's.
        if (crossed) {    //绘制党交叉时直线
            canvas.drawLine(point1.x, point1.y, point3.x, point3.y, p);
            canvas.drawLine(point2.x, point2.y, point4.x, point4.y, p);

            canvas.drawLine(point1.x, point1.y, point2.x, point2.y, p);
            canvas.drawLine(point3.x, point3.y, point4.x, point4.y, p);
        } else {
            canvas.drawLine(point1.x, point1.y, point3.x, point3.y, p);
            canvas.drawLine(point2.x, point2.y, point4.x, point4.y, p);

            drawArc(center, point1, point2, canvas);
            drawArc(center, point3, point4, canvas);
        }

        if (sizeState) {   //选中测量直线时点画矩形选框
            // The stroke is narrowed only after the figure is drawn, since the Paint is shared.
            // Each handle is a 20 by 20 square centered on its point, so (100, 50) gives corners
            // (90, 40) and (110, 60).
            p.setStrokeWidth(2);
            BitmapCache.Point[] point = {point1, point2, point3, point4};

            for (int i = 0; i < 4; i++) {
                float x1 = point[i].x - 10;
                float y1 = point[i].y - 10;
                float x2 = x1 + 20;
                float y2 = y1 + 20;

                canvas.drawLine(x1, y1, x1, y2, p);
                canvas.drawLine(x1, y2, x2, y2, p);
                canvas.drawLine(x2, y2, x2, y1, p);
                canvas.drawLine(x2, y1, x1, y1, p);
            }
        }

    }

    /**
     * There is no invalidate here, so the change shows at the next redraw triggered elsewhere.
     */
    public void setSizeState(boolean sizeState) {  //设置选中状态
        this.sizeState = sizeState;

    }
}
