package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.frame.process.BitmapCache;
import app.frame.process.FrameInfo;

/**
 * Biopsy guide drawn over the B-mode image. Mode 1 (in-plane) is a needle line that enters from
 * the left at angleState.angle degrees to the probe face and crosses the image's centre line
 * angleState.position mm below the top. Mode 2 (out-of-plane) is a target circle pointState.position
 * mm deep (Y), pointState.limit mm right of the centre line (X), pointState.magnitude mm in radius.
 * Mode 0 draws nothing. The state is static, so the general and the enhanced viewer share it.
 */
public class USBiopsyView extends View {

    /**
     * Guide state in millimetres and degrees.
     */
    public static class BiopsyPosition {
        public float position;
        public float limit;
        public int angle;
        public float magnitude;

        public BiopsyPosition(float position, float limit, int angle, float magnitude) {
            this.position = position;
            this.limit = limit;
            this.angle = angle;
            this.magnitude = magnitude;
        }
    }

    /**
     * Millimetres per button press.
     */
    public static final float STEP_MM = 0.5F;
    public static final int MIN_ANGLE = 10;
    public static final int MAX_ANGLE = 80;

    public static int mode = 0;
    /**
     * In-plane: position is the crossing depth, limit its largest value (set from the frame depth
     * by the viewer), angle the needle angle.
     */
    public static BiopsyPosition angleState = new BiopsyPosition(20.0F, 0.0F, 45, 0.0F);
    /**
     * Out-of-plane: position is Y (depth), limit is X (right of the centre line), magnitude the
     * target radius.
     */
    public static BiopsyPosition pointState = new BiopsyPosition(20.0F, 0.0F, 0, 2.5F);

    /**
     * The frame the guide is drawn over; nothing is drawn before the first one.
     */
    public FrameInfo frame;
    /**
     * Needle enhancement: the in-plane guide is drawn solid and wider.
     */
    public boolean enhance = false;

    public USBiopsyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USBiopsyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 0 clears the guide, 1 shows the in-plane line, 2 the out-of-plane target.
     */
    public void setBiopsy(int biopsyMode) {
        mode = biopsyMode;
        invalidate();
    }

    public void setBiopsyEnhance(boolean enhance) {
        this.enhance = enhance;
        invalidate();
    }

    /**
     * One button press: 0 up, 1 down; in mode 1, 2 turns the needle flatter and 3 steeper; in
     * mode 2, 4 moves the target right and 5 left, 2 (outer right) enlarges it and 3 (outer left)
     * shrinks it.
     */
    public void move(int code) {
        if (mode == 1) {
            BiopsyPosition s = angleState;
            switch (code) {
                case 0:
                    s.position -= STEP_MM;
                    break;
                case 1:
                    s.position += STEP_MM;
                    break;
                case 2:
                    s.angle = Math.max(MIN_ANGLE, s.angle - 1);
                    break;
                case 3:
                    s.angle = Math.min(MAX_ANGLE, s.angle + 1);
                    break;
                default:
                    break;
            }
            s.position = Math.max(0.0F, Math.min(s.limit, s.position));
        } else if (mode == 2) {
            BiopsyPosition s = pointState;
            switch (code) {
                case 0:
                    s.position = Math.max(0.0F, s.position - STEP_MM);
                    break;
                case 1:
                    s.position += STEP_MM;
                    break;
                case 2:
                    s.magnitude += STEP_MM;
                    break;
                case 3:
                    s.magnitude = Math.max(STEP_MM, s.magnitude - STEP_MM);
                    break;
                case 4:
                    s.limit += STEP_MM;
                    break;
                case 5:
                    s.limit -= STEP_MM;
                    break;
                default:
                    break;
            }
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mode == 0 || frame == null) {
            return;
        }
        BitmapCache cache = BitmapCache.get("GENERAL_VIEW_DSCOR");
        // millimetres per pixel, and the top of the image in this view
        float mmPerPx = cache.getScale();
        float top = cache.mapPoint(new BitmapCache.Point(0.0F, 0.0F)).y;
        float centerX = getWidth() / 2.0F;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);
        if (mode == 1) {
            float crossY = top + angleState.position / mmPerPx;
            // The line keeps angle degrees to the horizontal probe face: x changes by dy / tan.
            float slope = (float) Math.tan(Math.toRadians(angleState.angle));
            float startX = centerX - (crossY - top) / slope;
            float endY = getHeight();
            float endX = centerX + (endY - crossY) / slope;
            if (enhance) {
                paint.setStrokeWidth(4.0F);
            } else {
                paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            }
            canvas.drawLine(startX, top, endX, endY, paint);
            paint.setPathEffect(null);
            canvas.drawCircle(centerX, crossY, 6.0F, paint);
        } else if (mode == 2) {
            float x = centerX + pointState.limit / mmPerPx;
            float y = top + pointState.position / mmPerPx;
            float r = pointState.magnitude / mmPerPx;
            paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            canvas.drawLine(x, top, x, y - r, paint);
            paint.setPathEffect(null);
            canvas.drawCircle(x, y, r, paint);
            canvas.drawLine(x - r / 2, y, x + r / 2, y, paint);
            canvas.drawLine(x, y - r / 2, x, y + r / 2, paint);
        }
    }
}
