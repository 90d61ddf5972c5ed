/*
 * Draws and measures an ellipse overlay from three points tapped in order: two handles that span
 * one axis, and a third that sets the other semi-axis. draw computes the ellipse from the current
 * handle positions and traces it as a dashed path. It then snaps the third handle onto the curve
 * and prints area and circumference labels beside the marker, inside the bounds set by the owning
 * group. findTool decides which handle, if any, is selected, and draw reads that selection to
 * highlight it. reset clears selection and highlight but keeps the points.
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
 * EllipseMeasure is ellipse shape drawing.
 */
public class EllipseMeasure extends BaseOverlay implements Serializable {
    /**
     * Constructor.
     */
    public EllipseMeasure() {
        handleA = null;
        handleB = null;
        arcHandle = null;
        selected = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // The curve needs all three handles; with fewer, only the placed handles, the marker and
        // zero-valued labels are drawn.
        if (handleA != null && handleB != null && arcHandle != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2f);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 1));

            Point p1 = new Point(handleA.x, handleA.y);
            Point p2 = new Point(handleB.x, handleB.y);
            float cx = arcHandle.x;
            float cy = arcHandle.y;

            Path path = new Path();

            // r is half the distance between the two handles, the semi-axis along them.
            float r = (float) Math.sqrt( (p2.x - p1.x)*(p2.x - p1.x) + (p2.y - p1.y)*(p2.y - p1.y))/2 ;

            // Distance of the arc handle from the line through both handles.
            float z ;

            // A vertical axis has no finite slope, so the distance is just the horizontal gap.
            if(p1.x == p2.x){
                z = Math.abs(cx-p1.x);
            }else {
                // Otherwise the line is y = k·x + b2 and z is the point-to-line distance |k·cx −
                // cy + b2| / √(k²+1). Example: A (0,0), B (100,0) and third point (50,30) give k
                // 0, b2 0, z 30.
                float k = (p2.y - p1.y) / (p2.x - p1.x);
                float b2 = (p2.y * p1.x - p1.y * p2.x) / (p1.x - p2.x);
                z = (float) Math.abs((k * cx - cy + b2) / Math.sqrt(k * k + 1));
            }
            float xOffset = (p1.x + p2.x)/2;
            float yOffset = (p1.y + p2.y)/2;
            // Tilt of the axis; for a vertical axis the float division yields an infinity and atan
            // returns ±π/2.
            float angleOffset = (float) Math.atan((p2.y-p1.y)/(p2.x-p1.x));
            center = new Point();
            // center is the ellipse point at parameter −π/2, which is (xOffset + z·sinθ, yOffset −
            // z·cosθ). In the example above it lands at (50,−30), and the third handle is moved
            // there below.
            double x1 = (r* Math.cos(-Math.PI/2))*Math.cos(angleOffset) - (z* Math.sin(-Math.PI/2))* Math.sin(angleOffset) + xOffset;
            center.x = (float) x1;

            center.y = (float) ((r* Math.cos(-Math.PI/2))* Math.sin(angleOffset) + (z* Math.sin(-Math.PI/2))* Math.cos(angleOffset) + yOffset);

            Point point1;
            // The point at parameter 0 is xOffset + r·cosθ, and cosθ > 0 for a non-vertical axis,
            // so it is the handle with the larger x; the path therefore starts at the loop's first
            // vertex.
            if(p2.x>p1.x){
                point1 = new Point(p2.x, p2.y);
            }else {
                point1 = new Point(p1.x,p1.y);
            }
            path.moveTo(point1.x, point1.y);
            // Samples the rotated ellipse x = r·cos i, y = z·sin i in steps of 0.01π, about 200
            // segments.
            for (float i = 0; i < 2 * Math.PI; i += Math.PI * 0.01) {
                float a1 = (float) (xOffset + (r * Math.cos(i) * Math.cos(angleOffset) - z * Math.sin(i) * Math.sin(angleOffset)));
                float b1 = (float) (yOffset + (r * Math.cos(i) * Math.sin(angleOffset) + z * Math.sin(i) * Math.cos(angleOffset)));
                path.lineTo(a1,b1);
            }
            path.close();
            canvas.drawPath(path, paint);
        }

        if (handleA != null) {
            handleA.draw(canvas, (handleA == selected));
        }
        if (handleB != null){
            handleB.draw(canvas, (handleB == selected));
        }
        if (arcHandle != null) {
            // arcHandle is only set after both other handles (see addPoint), so center has been
            // computed above. The handle is pinned to the curve on every frame, and that position
            // feeds the area below.
            arcHandle.x = center.x;
            arcHandle.y = center.y;
            arcHandle.draw(canvas, (arcHandle == selected));
        }

        // Set by findTool when a tap falls inside the bounds but on no handle; shown as a
        // translucent green fill.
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
        // The marker sits at the top-left of the bounds; both labels are drawn half a default size
        // to its right, on rows radius and 2·radius down.
        canvas.drawBitmap(sampledBitmap, this.bounds.x, this.bounds.y, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setTextSize(this.textSize);

        float area;
        if(handleA != null &&handleB != null && arcHandle!=null){
            DecimalFormat df = new DecimalFormat("##0.00");
            float x1 = handleA.x;
            float x2 = handleB.x;
            float y1 = handleA.y;
            float y2 = handleB.y;
            float r = (float) Math.sqrt( (x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2))/2 ;
            float offCenterX = (x1+x2)/2;
            float offCenterY = (y1+y2)/2;
            // cr is the distance from the axis midpoint to the third handle, which after the snap
            // above equals z.
            float cr =(float) Math.sqrt( (arcHandle.x - offCenterX)*(arcHandle.x - offCenterX) + (arcHandle.y - offCenterY)*(arcHandle.y - offCenterY));
            // π·r·cr is the ellipse area in pixels; scale is applied squared, and the division by
            // 100 goes with the cm² label. Example: r 50 and cr 30 give about 4712 before scaling.
            area = (float) (cr * Math.PI * r * scale * scale / 100);
        }else{
            area = 0;
        }
        float circumference;
        if(handleA != null &&handleB != null && arcHandle!=null){
            float circumRatio;
            DecimalFormat df = new DecimalFormat("##0.00");
            float x1 = handleA.x;
            float x2 = handleB.x;
            float y1 = handleA.y;
            float y2 = handleB.y;
            float r = (float) Math.sqrt( (x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2))/2 ;
            float offCenterX = (x1+x2)/2;
            float offCenterY = (y1+y2)/2;
            float cr =(float) Math.sqrt( (arcHandle.x - offCenterX)*(arcHandle.x - offCenterX) + (arcHandle.y - offCenterY)*(arcHandle.y - offCenterY));
            // The circumference is estimated as a circle of the smaller semi-axis plus four times
            // the difference of the semi-axes, scaled once and labelled mm. Example: r 50 and cr
            // 30 give 2π·30 + 80 ≈ 268.5; equal semi-axes give exactly 2πr.
            if (cr < r){
                circumRatio = cr;
            }else{
                circumRatio = r;
            }
            circumference = (float) ((2 * Math.PI * circumRatio + Math.abs(r - cr) * 4) * scale);
        }else{
            circumference = 0;
        }

        DecimalFormat df = new DecimalFormat("##0.00");
        // ##0.00 prints two decimals and at least one integer digit, so an incomplete shape shows
        // 0.00.
        String strArea = df.format(area);
        String strCircumference = df.format(circumference);
        StringBuilder labelArea = new StringBuilder().append(MyApplication.context.getString(R.string.human_area1));
        labelArea.append(": ").append(strArea).append("cm").append("\u00B2");
        canvas.drawText(labelArea.toString(), this.bounds.x + Shape.defaultSize / 2, this.bounds.y + this.radius, paint);
        StringBuilder labelCircumference = new StringBuilder().append(MyApplication.context.getString(R.string.human_circumference));
        labelCircumference.append(": ").append(strCircumference).append("mm");
        canvas.drawText(labelCircumference.toString(), this.bounds.x + Shape.defaultSize / 2, this.bounds.y + this.radius * 2, paint);
    }

    @Override
    public void onBitmapsChanged(Bitmap oldBitmap, Bitmap newBitmap) {

    }

    @Override
    public void reset() {
        // Clears only the interaction state; the three points stay.
        selected = null;
        highlighted = false;
    }

    @Override
    public void addPoint(Point point) {
        // Points fill handleA, then handleB, then arcHandle; any further point is ignored and
        // leaves the selection alone.
        if (handleA == null) {
            handleA = new Coordinate(point.x, point.y, markerType);
        } else if (handleB == null) {
            handleB = new Coordinate(point.x, point.y, markerType);
        } else if (arcHandle == null) {
            arcHandle = new Coordinate(point.x, point.y, markerType);
        } else {
            return;
        }
        selected = null;
    }

    @Override
    public Coordinate getSelected() {
        return selected;
    }

    @Override
    public Shape findTool(Point point) {

        // Handles are tested last-placed first, so the third handle wins where it overlaps the
        // others; the hit handle becomes selected, and draw renders it that way.
        if (arcHandle != null) {
            selected = arcHandle.hitTest(point);
            if (selected != null)
                return this;
        }

        if (handleB != null) {
            selected = handleB.hitTest(point);
            if (selected != null)
                return this;
        }

        if (handleA != null) {
            selected = handleA.hitTest(point);
            if (selected != null)
                return this;
        }

        // A tap inside the bounds but off the handles highlights the overlay without selecting a
        // handle.
        if (super.contains(point)) {
            highlighted = true;
            return this;
        }

        // A miss clears both selection and highlight, and null tells the caller this overlay was
        // not hit.
        selected = null;
        highlighted = false;
        return null;
    }

    @Override
    public boolean isComplete() {
        // Complete once all three points are placed, the same condition draw uses for the curve.
        return handleA != null && handleB != null && arcHandle != null;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    // Points of the measurement.
    public Coordinate handleA = null;
    public Coordinate handleB = null;
    /**
     * Its stored position is overwritten by draw with the computed curve point.
     */
    public Coordinate arcHandle = null;

    // Currently selected point.
    public Coordinate selected = null;

    /**
     * Computed in draw; null until the first draw with all three handles.
     */
    public Point center;
}
