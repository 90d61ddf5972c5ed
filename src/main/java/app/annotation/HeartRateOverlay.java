/*
 * Measures heart rate from the horizontal gap between two cursors and draws it as an overlay.
 * addPoint places the first cursor, then the second, and ignores any later point. findTool tests
 * the second cursor, then the first, then the label box, storing a hit cursor in activeCursor.
 * draw shows dashed vertical lines in the lower third of the canvas for each cursor plus one at
 * their midpoint, and colors the selected cursor's line green. It then draws the markers, the
 * highlight box, the marker bitmap and the bpm label.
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

public class HeartRateOverlay extends BaseOverlay implements Serializable {
    /**
     * Set by the first addPoint and not cleared by reset.
     */
    public Coordinate firstCursor = null;
    public Coordinate secondCursor = null;
    /**
     * Points to firstCursor or secondCursor, or is null; draw compares by identity to pick the
     * green line and the selected marker.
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
            Path path = new Path();
            // Lines run from 0.666 of the height to the bottom; with height 900 that is 599.4 to
            // 900.
            path.moveTo(firstCursor.x, canvas.getHeight() * 0.666F);
            path.lineTo(firstCursor.x, canvas.getHeight());
            path.close();
            if (activeCursor == firstCursor)
                paint.setColor(Color.GREEN);
            canvas.drawPath(path, paint);

            if (secondCursor != null) {
                Path _path = new Path();
                // The midpoint line is always white; cursors at x 100 and 250 put it at 175.
                float x = (firstCursor.x + secondCursor.x) / 2;
                _path.moveTo(x, canvas.getHeight() * 0.666F);
                _path.lineTo(x, canvas.getHeight());
                _path.close();
                // Reset because the first cursor's line may have turned the shared paint green.
                paint.setColor(Color.WHITE);
                canvas.drawPath(_path, paint);

                path = new Path();
                path.moveTo(secondCursor.x, canvas.getHeight() * 0.666F);
                path.lineTo(secondCursor.x, canvas.getHeight());
                path.close();
                if (activeCursor == secondCursor)
                    paint.setColor(Color.GREEN);
                else
                    paint.setColor(Color.WHITE);
                canvas.drawPath(path, paint);
            }
        }

        if (firstCursor != null) {
            // Markers are drawn after the lines so they sit on top.
            firstCursor.draw(canvas, firstCursor == activeCursor);
        }
        if (secondCursor != null) {
            secondCursor.draw(canvas, secondCursor == activeCursor);
        }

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

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);

        float dis;
        DecimalFormat df = new DecimalFormat("##0.0");
        String name = MyApplication.context.getString(R.string.human_pw_heart);
        // Cursors at the same x span no time, and read 0 like unplaced ones.
        if (firstCursor != null && secondCursor != null && firstCursor.x != secondCursor.x) {
            // Horizontal spacing is converted to seconds, then 2/dis beats per second times 60
            // gives bpm. For example, 150 px at 0.1 px/ms is 1.5 s, which shows 80.0 bpm.
            dis = Math.abs(firstCursor.x - secondCursor.x) / pixelsPerMs / 1000;
            dis = 60 * (2 / dis);
        } else {
            dis = 0;
        }
        String str = name + ": " + df.format(dis) + "bpm";
        canvas.drawText(str, bounds.x + Shape.defaultSize / 2F, bounds.y + radius, paint);
    }

    @Override
    public void onBitmapsChanged(Bitmap bitmap1, Bitmap bitmap2) {

    }

    @Override
    public void reset() {
        // Clears selection and highlight but keeps both cursors.
        activeCursor = null;
        highlighted = false;
    }

    @Override
    public void addPoint(BitmapCache.Point point) {
        if (firstCursor == null) {
            firstCursor = new Coordinate(point.x, point.y, markerType);
        } else {
            // A third point is ignored, returning before activeCursor is touched.
            if (secondCursor != null)
                return;
            secondCursor = new Coordinate(point.x, point.y, markerType);
        }
        // A newly placed cursor starts unselected.
        activeCursor = null;
    }

    @Override
    public Coordinate getSelected() {
        return activeCursor;
    }

    @Override
    public boolean isComplete() {
        // Complete once both cursors exist, whatever their positions.
        if (firstCursor != null && secondCursor != null)
            return true;
        else
            return false;
    }

    @Override
    public Shape findTool(BitmapCache.Point point) {
        // The second cursor is tested first, so where both overlap the second one wins.
        if (secondCursor != null) {
            activeCursor = secondCursor.hitTest(point);
            if (activeCursor != null) {
                return this;
            }
        }

        if (firstCursor != null) {
            activeCursor = firstCursor.hitTest(point);
            if (activeCursor != null) {
                return this;
            }
        }

        // The label box highlights the overlay; a cursor tested above has already left
        // activeCursor null.
        if (super.contains(point)) {
            highlighted = true;
            return this;
        }
        // A full miss clears the highlight and selection and returns null.
        highlighted = false;
        activeCursor = null;

        highlighted = false;
        return null;
    }
}
