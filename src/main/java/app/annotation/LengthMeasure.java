/*
 * Measures a straight distance between two tapped handles and draws it as a dashed line with a
 * length label. addPoint places the start handle and then the end handle, and findTool picks the
 * handle or the overlay under a tap. draw renders the line, handles, optional highlight, marker
 * and label inside the bounds set by the owning group. The label shows the pixel distance
 * multiplied by scale, with two decimals and the mm unit.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.frame.process.BitmapCache.Point;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USMarkView;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * LengthMeasure is length measurement tool.
 */
public class LengthMeasure extends BaseOverlay implements Serializable {
    /**
     * Starts with no handles and nothing selected; points arrive through addPoint.
     */
    public LengthMeasure() {
        startHandle = null;
        endHandle = null;
        selectedHandle = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // The line needs both handles; with only one, that handle, the marker and a 0.00 label are
        // drawn.
        if (startHandle != null && endHandle != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2f);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));

            Path path = new Path();
            path.moveTo(startHandle.x, startHandle.y);
            path.lineTo(endHandle.x, endHandle.y);
            // Closing a one-segment path adds the segment back to the start, so the same line is
            // stroked twice.
            path.close();
            canvas.drawPath(path, paint);
        }

        if (startHandle != null) {
            startHandle.draw(canvas, (startHandle == selectedHandle));
        }

        if (endHandle != null) {
            endHandle.draw(canvas, (endHandle == selectedHandle));
        }

        // Set by findTool when a tap lands inside the bounds but on neither handle.
        if (highlighted) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, paint);
        }

        //..Draw the marker.
        Bitmap baseBitmap = USMarkView.getMarkerBitmap(markerType, false);

        //..Scale the marker bitmap.
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(Shape.defaultSize / width / 2f, Shape.defaultSize / height / 2f);
        Bitmap sampledBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, width, height, scaleMatrix, true);//..Adjust to Canvas view size ratio.
        canvas.drawBitmap(sampledBitmap, this.bounds.x, this.bounds.y, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setTextSize(this.textSize);
        DecimalFormat df = new DecimalFormat("##0.00");
        StringBuilder labelBuilder = new StringBuilder().append(MyApplication.context.getString(R.string.human_length));
        float value;
        // Euclidean pixel distance times scale. Example: handles at (0,0) and (30,40) give 50 px;
        // with scale 0.2 the label reads 10.00 mm.
        if (startHandle != null && endHandle != null) {
            float diffX = startHandle.x - endHandle.x;
            float diffY = startHandle.y - endHandle.y;
            value = (float) Math.sqrt(diffX * diffX + diffY * diffY) * scale;
        } else {
            value = 0;
        }

        String str = df.format(value);
        labelBuilder.append(": ").append(str).append("mm");
        // The label sits half a default size to the right of the marker, one radius below the top
        // of the bounds.
        canvas.drawText(labelBuilder.toString(), this.bounds.x + Shape.defaultSize / 2, this.bounds.y + this.radius, paint);
    }

    @Override
    public void onBitmapsChanged(Bitmap oldBitmap, Bitmap newBitmap) {

    }

    @Override
    public void reset() {
        // Only interaction state is cleared; the handles and the measured value remain.
        selectedHandle = null;
        highlighted = false;
    }

    @Override
    public void addPoint(Point point) {
        // The first point becomes the start and the second the end; any later point is ignored and
        // leaves the selection as it was.
        if (startHandle == null) {
            startHandle = new Coordinate(point.x, point.y, markerType);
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
        // The end handle is tested first, so it wins where the two handles overlap.
        if (endHandle != null) {
            selectedHandle = endHandle.hitTest(point);
            if (selectedHandle != null)
                return this;
        }

        if (startHandle != null) {
            selectedHandle = startHandle.hitTest(point);
            if (selectedHandle != null)
                return this;
        }

        // A tap on the overlay's bounds but off both handles highlights the whole measurement.
        if (super.contains(point)) {
            highlighted = true;
            return this;
        }

        // A miss clears highlight and selection, and null reports that this overlay was not hit.
        highlighted = false;
        selectedHandle = null;
        highlighted = false;
        return null;
    }

    @Override
    public boolean isComplete() {
        // Complete once both handles are placed.
        return startHandle != null && endHandle != null;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    // Hold the start and end handles for the measurement.
    public Coordinate startHandle = null;
    public Coordinate endHandle = null;

    // The currently selected handle.
    public Coordinate selectedHandle = null;
}
