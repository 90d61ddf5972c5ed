package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Depth ruler drawn beside an image: a tick every 5 mm, a longer one with its depth in mm every
 * 10 mm, from the image's top row down (or up when reverted), at the image's millimetres per
 * pixel. Marked depths (values) are drawn as arrows in color; a palette, when set, as a strip
 * along the ruler.
 */
public class USScaleView extends View {
    /** Millimetres per pixel of the image the ruler stands beside. */
    public float scale;
    public boolean revert = false;
    /** Depths in mm marked with an arrow. */
    public float[] values;
    public int color = 0xFF009966;
    /** Depth in mm the ruler reaches; 0 for the whole height. */
    public float range;
    /** Number of the 10 mm label drawn in color; -1 for none. */
    public int selectedIndex = -1;
    /** Colours shown top to bottom in a strip along the ruler; null for none. */
    public int[] palette;
    /** Palette entry outlined in color; -1 for none. */
    public int paletteIndex = -1;

    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    public void setPalette(int[] palette, int index) {
        this.palette = palette;
        this.paletteIndex = index;
        invalidate();
    }

    /** View y of a depth in mm. */
    private float depthToY(float mm) {
        float y = mm / scale;
        return revert ? getHeight() - y : y;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scale <= 0) {
            return;
        }
        float width = getWidth();
        float end = getHeight() * scale;
        if (range > 0 && range < end) {
            end = range;
        }
        float x = width - 1;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (palette != null && palette.length > 0) {
            float step = end / palette.length;
            for (int i = 0; i < palette.length; i++) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF000000 | palette[i]);
                float y0 = depthToY(i * step);
                float y1 = depthToY((i + 1) * step);
                canvas.drawRect(0, Math.min(y0, y1), 6, Math.max(y0, y1), paint);
                if (i == paletteIndex) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(color);
                    canvas.drawRect(0, Math.min(y0, y1), 6, Math.max(y0, y1), paint);
                }
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(MyApplication.pixelUnit);
        paint.setTextSize(6 * MyApplication.scaledPixelUnit);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawLine(x, depthToY(0), x, depthToY(end), paint);
        for (int mm = 0; mm <= end; mm += 5) {
            float y = depthToY(mm);
            if (mm % 10 == 0) {
                paint.setColor(mm / 10 == selectedIndex ? color : Color.WHITE);
                canvas.drawLine(x - 20, y, x, y, paint);
                canvas.drawText("" + mm, x - 24, y + paint.getTextSize() / 2, paint);
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawLine(x - 10, y, x, y, paint);
            }
        }

        if (values != null) {
            paint.setColor(color);
            for (float value : values) {
                float y = depthToY(value);
                Path arrow = new Path();
                arrow.moveTo(x, y);
                arrow.lineTo(x - 12, y - 6);
                arrow.lineTo(x - 12, y + 6);
                arrow.close();
                canvas.drawPath(arrow, paint);
            }
        }
    }
}
