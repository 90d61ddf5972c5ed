/*
 * Turns the heights of two cursors above a baseline into two velocities and shows them with their
 * ratio and an index derived from them. Placement and selection match the heart-rate overlay: two
 * points in order with later ones ignored, and the second cursor hit-tested before the first, then
 * the label box. draw gives each cursor a dashed vertical line in the lower third, plus a green
 * horizontal guide when it is selected. The highlight, marker bitmap and four label rows appear
 * only once both cursors exist.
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

public class ResistanceOverlay extends BaseOverlay implements Serializable {
    public Coordinate firstCursor = null;
    public Coordinate secondCursor = null;
    /**
     * Null or one of the two cursors; draw compares by identity.
     */
    public Coordinate activeCursor = null;

    @Override
    public void draw(Canvas canvas) {
        // One paint serves all lines, so a color set for one line carries into the next drawPath
        // call.
        Paint paint = new Paint();
        paint.setStrokeWidth(1F);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        PathEffect pathEffect = new DashPathEffect(new float[]{10, 10, 10, 10}, 2);
        paint.setPathEffect(pathEffect);

        if (firstCursor != null) {
            // The guide spans the middle 70% of the width; with width 1000, from 150 to 850.
            if (activeCursor == firstCursor) {
                paint.setColor(Color.GREEN);
                Path path = new Path();
                path.moveTo(canvas.getWidth() * 0.15F, firstCursor.y);
                path.lineTo(canvas.getWidth() * 0.85F, firstCursor.y);
                path.close();
                canvas.drawPath(path, paint);
            }

            Path linePath = new Path();
            linePath.moveTo(firstCursor.x, canvas.getHeight() * 0.666F);
            linePath.lineTo(firstCursor.x, canvas.getHeight());
            linePath.close();
            // Drawn with the current color, so it is green when the first cursor is selected.
            canvas.drawPath(linePath, paint);

            if (secondCursor != null) {
                if (activeCursor == secondCursor) {
                    paint.setColor(Color.GREEN);
                    Path path = new Path();
                    path.moveTo(canvas.getWidth() * 0.15F, secondCursor.y);
                    path.lineTo(canvas.getWidth() * 0.85F, secondCursor.y);
                    path.close();
                    canvas.drawPath(path, paint);
                } else
                    paint.setColor(Color.WHITE);

                Path _path = new Path();
                _path.moveTo(secondCursor.x, canvas.getHeight() * 0.666F);
                _path.lineTo(secondCursor.x, canvas.getHeight());
                _path.close();
                canvas.drawPath(_path, paint);

                // Highlight, marker and labels are drawn only inside this branch, so a lone first
                // cursor shows no readout.
                if (highlighted) {
                    Paint paint0 = new Paint();
                    paint0.setStyle(Paint.Style.FILL);
                    paint0.setColor(0x7000FF00);
                    canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, paint0);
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

                paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(2);
                paint.setTextSize(textSize);
                float dr;
                float d_sd = 0;
                float s_ed = 0;

                DecimalFormat df = new DecimalFormat("##0.00");
                // Always true here, since the enclosing branches already checked both cursors.
                if (firstCursor != null && secondCursor != null) {
                    // The baseline is height * (0.666 + 0.333/4 * baseLineIndex). For example, with
                    // height 900 and baseLineIndex 2, the baseline is 749.25 px. Points above the
                    // baseline give positive velocities.
                    dr = canvas.getHeight() * (0.666F + 0.3330F / 4 * baseLineIndex) - firstCursor.y;
                    // A cursor exactly on the baseline leaves its velocity at 0; s_ed comes from
                    // the first cursor and d_sd, below, from the second.
                    if (dr != 0)
                        s_ed = dr * scale;
                    dr = canvas.getHeight() * (0.666F + 0.3330F / 4 * baseLineIndex) - secondCursor.y;
                    if (dr != 0)
                        d_sd = dr * scale;
                    String  str = MyApplication.context.getString(R.string.human_pw_sd_ps) + ": " + df.format(s_ed) + "cm/s";
                    // Rows are stacked at 0.7, 1.4, 2.1 and 2.8 times radius below bounds.y;
                    // radius 20 gives 14, 28, 42 and 56.
                    canvas.drawText(str, bounds.x + Shape.defaultSize / 2F, (float) (bounds.y + radius * 0.7), paint);

                    str = MyApplication.context.getString(R.string.human_pw_sd_ed) + ": " + df.format(d_sd) + "cm/s";
                    canvas.drawText(str, bounds.x + Shape.defaultSize / 2F, (float) (bounds.y + radius * 1.4), paint);

                    // Ratio of the first velocity to the second, ignoring sign; 60 and 20 cm/s
                    // give 3.00.
                    str = MyApplication.context.getString(R.string.human_pw_sd) + ": " + df.format(Math.abs(s_ed / d_sd));
                    canvas.drawText(str, bounds.x + Shape.defaultSize / 2F, (float) (bounds.y + radius * 2.1), paint);

                    // Difference over the first velocity, ignoring sign; 60 and 20 cm/s give 0.67.
                    str = MyApplication.context.getString(R.string.human_pw_ri) + ": " + df.format(Math.abs((s_ed - d_sd) / s_ed));
                    canvas.drawText(str, bounds.x + Shape.defaultSize / 2F, (float) (bounds.y + radius * 2.8), paint);

                }
            }
        }

        // Markers come last so they sit above the lines and labels.
        if (firstCursor != null)
            firstCursor.draw(canvas, firstCursor == activeCursor);
        if (secondCursor != null)
            secondCursor.draw(canvas, secondCursor == activeCursor);
    }

    @Override
    public void onBitmapsChanged(Bitmap bitmap1, Bitmap bitmap2) {

    }

    /**
     * Clears selection and highlight; both cursors remain.
     */
    @Override
    public void reset() {
        activeCursor = null;
        highlighted = false;
    }

    /**
     * Places the first cursor, then the second; a third point returns early without changing the
     * selection.
     */
    @Override
    public void addPoint(BitmapCache.Point point) {
        if (firstCursor == null) {
            firstCursor = new Coordinate(point.x, point.y, markerType);
        } else {
            if (secondCursor != null)
                return;
            secondCursor = new Coordinate(point.x, point.y, markerType);
        }
        activeCursor = null;
    }

    @Override
    public Coordinate getSelected() {
        return activeCursor;
    }

    /**
     * Complete once both cursors are placed.
     */
    @Override
    public boolean isComplete() {
        if (firstCursor != null && secondCursor != null)
            return true;
        else
            return false;
    }

    /**
     * The second cursor is tested before the first, so it wins where they overlap; the label box
     * is the fallback.
     */
    @Override
    public Shape findTool(BitmapCache.Point point) {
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
