/*
 * A custom View that holds progress within 0..maxCount, draws it as a grey track whose lower part
 * is white up to a round thumb, and turns touches into progress. Every constructor runs init, so
 * the paints exist before the first draw. The track ends one thumb radius inside the top and
 * bottom edges, so a thumb at either end still fits vertically. Touches go through setProgress,
 * which clamps, and the listener gets the clamped value.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical slider of the brightness dialog: 0 at the bottom, maxCount at the top. Dragging the
 * thumb moves the progress and tells the listener.
 */
public class VerticalSeekBar extends View {

    public interface StateChangeListener {
        /**
         * The empty default lets a listener skip the method; it is called on down, move and up
         * touches.
         */
        default void onProgressChanged(VerticalSeekBar seekBar, float progress) {
        }
    }

    public float maxCount = 100.0f;
    public float progress = 0.0f;
    public StateChangeListener listener;
    public Paint trackPaint, progressPaint, thumbPaint;

    public VerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        float density = getResources().getDisplayMetrics().density;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(4.0f * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint = new Paint(trackPaint);
        progressPaint.setColor(Color.WHITE);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
        // Lowering the maximum pulls progress down so it stays within range; raising it leaves
        // progress unchanged.
        if (progress > maxCount) {
            progress = maxCount;
        }
        invalidate();
    }

    public void setProgress(float progress) {
        // Values outside 0..maxCount are clamped to the ends.
        this.progress = Math.max(0.0f, Math.min(progress, maxCount));
        invalidate();
    }

    public void setOnStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

    public final float thumbRadius() {
        // Pixels for 10 dp at the screen's density.
        return 10.0f * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed size the bar is 40 dp wide and 200 dp tall.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (40.0f * density), widthMeasureSpec),
                resolveSize((int) (200.0f * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = thumbRadius();
        float x = getWidth() / 2.0f;
        float top = radius;
        float bottom = getHeight() - radius;
        // Progress maps linearly from bottom to top; with maxCount 100, progress 25 sits a quarter
        // of the way up. A maxCount of 0 or less keeps the thumb at the bottom rather than
        // dividing by zero.
        float thumbY = bottom - (maxCount > 0 ? progress / maxCount : 0.0f) * (bottom - top);
        canvas.drawLine(x, top, x, bottom, trackPaint);
        // Drawn after the track, so the white covers the grey below the thumb.
        canvas.drawLine(x, thumbY, x, bottom, progressPaint);
        canvas.drawCircle(x, thumbY, radius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // With height 220, radius 10 and maxCount 100, a touch at y 60 gives (220 - 10 -
                // 60) / 200 * 100 = 75; touches above or below the track clamp to 100 or 0.
                float radius = thumbRadius();
                float span = getHeight() - 2.0f * radius;
                // A view shorter than the thumb's diameter has no track; the touch is consumed
                // without change.
                if (span <= 0) {
                    return true;
                }
                // The top of the track is maxCount, the bottom is 0.
                setProgress((getHeight() - radius - event.getY()) / span * maxCount);
                if (listener != null) {
                    listener.onProgressChanged(this, progress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
