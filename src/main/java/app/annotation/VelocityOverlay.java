/*
 * Turns the height of one cursor above a baseline into a velocity label. addPoint places the
 * cursor once and ignores later points. findTool selects it on a hit or highlights the overlay
 * through the label box. draw gives the selected cursor a dashed green horizontal guide, then
 * draws the cursor, the highlight box and the marker bitmap. It adds the velocity label only when
 * a cursor exists.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USMarkView;

import app.frame.process.BitmapCache;

import java.io.Serializable;
import java.text.DecimalFormat;

public class VelocityOverlay extends BaseOverlay implements Serializable {
    public Coordinate firstCursor = null;
    /**
     * Either firstCursor or null; draw compares by identity to decide on the guide and the
     * selected cursor look.
     */
    public Coordinate activeCursor = null;

    @Override
    public void draw(Canvas canvas) {
        if (firstCursor != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(1F);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            PathEffect pathEffect = new DashPathEffect(new float[] { 10, 10, 10, 10 }, 2);
            paint.setPathEffect(pathEffect);

            // Only the selected cursor gets a guide; unlike the two-cursor overlays there is no
            // vertical line.
            if (activeCursor == firstCursor) {
                paint.setColor(Color.GREEN);
                Path path = new Path();
                // Large screens span 0.15 to 0.85 of the width, others the full width; with width
                // 1000, 150 to 850 versus 0 to 1000.
                if (MyApplication.isLargeScreen) {
                    path.moveTo(canvas.getWidth() * 0.15F, firstCursor.y);
                    path.lineTo(canvas.getWidth() * 0.85F, firstCursor.y);
                } else {
                    path.moveTo(0, firstCursor.y);
                    path.lineTo(canvas.getWidth(), firstCursor.y);
                }
                canvas.drawPath(path, paint);
            }
        }

        if (firstCursor != null) {
            firstCursor.draw(canvas, firstCursor == activeCursor);
        }

        // The highlight box and marker bitmap are drawn even with no cursor, unlike the label.
        if (highlighted) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, paint);
        }
        Bitmap bitmap = USMarkView.getMarkerBitmap(markerType, false);
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = Shape.defaultSize / width / 2;
        float scaleHeight = Shape.defaultSize / height / 2;
        matrix.setScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
        canvas.drawBitmap(bitmap, bounds.x, bounds.y, null);

        if (firstCursor != null) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            paint.setTextSize(textSize);

            DecimalFormat df = new DecimalFormat("##0.00");
            // The baseline is height * (0.666 + 0.333/4 * baseLineIndex), and velocity = (baseline
            // - y) * scale. For example, with a baseline of 749.25, y 649.25 and scale 0.5,
            // velocity is 50.00 cm/s.
            float dr = canvas.getHeight() * (0.666F + 0.3330F / 4 * baseLineIndex) - firstCursor.y;
            float velocity = 0;
            // A cursor on the baseline reads 0, and one below it reads negative.
            if (dr != 0)
                velocity = dr * scale;

            String  str = MyApplication.context.getString(R.string.human_pw_velocity) + ": " + df.format(velocity) + "cm/s";
            canvas.drawText(str, bounds.x + Shape.defaultSize / 2F, bounds.y + radius, paint);
        }
    }

    @Override
    public void onBitmapsChanged(Bitmap bitmap1, Bitmap bitmap2) {

    }

    /**
     * Clears selection and highlight; the cursor stays.
     */
    @Override
    public void reset() {
        activeCursor = null;
        highlighted = false;
    }

    @Override
    public void addPoint(BitmapCache.Point point) {
        // Once placed, the cursor is not replaced here; later points are ignored.
        if (firstCursor == null) {
            firstCursor = new Coordinate(point.x, point.y, markerType);
            activeCursor = null;
        }
    }

    @Override
    public Coordinate getSelected() {
        return activeCursor;
    }

    @Override
    public boolean isComplete() {
        // Complete as soon as one cursor is placed.
        return firstCursor != null;
    }

    @Override
    public Shape findTool(BitmapCache.Point point) {
        // The cursor is hit-tested before the label box, so touching it selects it rather than
        // highlighting.
        if (firstCursor != null) {
            activeCursor = firstCursor.hitTest(point);
            if (activeCursor != null) {
                return this;
            }
        }

        if (super.contains(point)) {
            highlighted = true;
            return this;
        }
        // A full miss clears highlight and selection and returns null.
        highlighted = false;
        activeCursor = null;

        highlighted = false;
        return null;
    }
}
