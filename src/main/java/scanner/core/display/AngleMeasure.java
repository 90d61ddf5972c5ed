package scanner.core.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.annotation.BaseOverlay;
import app.annotation.Shape;
import app.frame.process.BitmapCache.Point;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USMarkView;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * AngleMeasure is the angle measurement tool: two lines that share a vertex. The three taps give
 * the end of the first line, the vertex and the end of the second line; the label shows the angle
 * between the lines in degrees.
 */
public class AngleMeasure extends BaseOverlay implements Serializable {
    public AngleMeasure() {
        startHandle = null;
        vertexHandle = null;
        endHandle = null;
        selectedHandle = null;
    }

    /**
     * The angle at the vertex in degrees, 0 to 180, or 0 while a line is missing.
     */
    public float getAngle() {
        if (startHandle == null || vertexHandle == null || endHandle == null) {
            return 0;
        }
        float ax = startHandle.x - vertexHandle.x;
        float ay = startHandle.y - vertexHandle.y;
        float bx = endHandle.x - vertexHandle.x;
        float by = endHandle.y - vertexHandle.y;
        // atan2(|a x b|, a . b) is the unsigned angle between the two lines. For example, (1,0) and
        // (0,1) give 90.
        double angle = Math.atan2(Math.abs(ax * by - ay * bx), ax * bx + ay * by);
        return (float) Math.toDegrees(angle);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(2f);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));

        if (startHandle != null && vertexHandle != null) {
            Path path = new Path();
            path.moveTo(startHandle.x, startHandle.y);
            path.lineTo(vertexHandle.x, vertexHandle.y);
            if (endHandle != null) {
                path.lineTo(endHandle.x, endHandle.y);
            }
            canvas.drawPath(path, linePaint);
        }

        if (startHandle != null) {
            startHandle.draw(canvas, (startHandle == selectedHandle));
        }
        if (vertexHandle != null) {
            vertexHandle.draw(canvas, (vertexHandle == selectedHandle));
        }
        if (endHandle != null) {
            endHandle.draw(canvas, (endHandle == selectedHandle));
        }

        if (highlighted) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, paint);
        }

        // The marker, scaled to half of Shape.defaultSize, sits at the top left of the bounds.
        Bitmap baseBitmap = USMarkView.getMarkerBitmap(markerType, false);
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(Shape.defaultSize / width / 2f, Shape.defaultSize / height / 2f);
        Bitmap sampledBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, width, height, scaleMatrix, true);
        canvas.drawBitmap(sampledBitmap, this.bounds.x, this.bounds.y, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setTextSize(this.textSize);
        DecimalFormat df = new DecimalFormat("##0.0");
        String label = MyApplication.context.getString(R.string.angle) + df.format(getAngle()) + "\u00B0";
        canvas.drawText(label, this.bounds.x + Shape.defaultSize / 2, this.bounds.y + this.radius, paint);
    }

    @Override
    public void reset() {
        selectedHandle = null;
        highlighted = false;
    }

    @Override
    public void addPoint(Point point) {
        // Points after the third are ignored.
        if (startHandle == null) {
            startHandle = new Coordinate(point.x, point.y, markerType);
        } else if (vertexHandle == null) {
            vertexHandle = new Coordinate(point.x, point.y, markerType);
        } else if (endHandle == null) {
            endHandle = new Coordinate(point.x, point.y, markerType);
        } else {
            return;
        }
        selectedHandle = null;
    }

    @Override
    public Coordinate getSelected() {
        return selectedHandle;
    }

    @Override
    public Shape findTool(Point point) {
        // Handles are tested from the last added to the first, so the later one wins where they
        // overlap; a hit inside the bounds highlights the whole tool.
        Coordinate[] handles = {endHandle, vertexHandle, startHandle};
        for (Coordinate handle : handles) {
            if (handle != null) {
                selectedHandle = handle.hitTest(point);
                if (selectedHandle != null) {
                    return this;
                }
            }
        }

        if (super.contains(point)) {
            highlighted = true;
            return this;
        }

        selectedHandle = null;
        highlighted = false;
        return null;
    }

    @Override
    public boolean isComplete() {
        return startHandle != null && vertexHandle != null && endHandle != null;
    }

    // The end of the first line, the shared vertex and the end of the second line.
    public Coordinate startHandle = null;
    public Coordinate vertexHandle = null;
    public Coordinate endHandle = null;

    // The currently selected handle.
    public Coordinate selectedHandle = null;
}
