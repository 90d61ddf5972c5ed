/*
 * Draws a polygon annotation from tapped points and labels it with an estimated enclosed area.
 * addPoint appends points in order, and once closed is set the next point discards the old polygon
 * and starts a new one. draw rebuilds a closed path from the points and strokes it dashed. It then
 * fills the bounds box when highlighted and adds the marker bitmap and area label. findTool sets
 * highlighted from the base bounds test, and draw and isHit both read that flag.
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
import android.graphics.RectF;
import android.graphics.Region;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USMarkView;

import app.frame.process.BitmapCache;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AreaOverlay extends BaseOverlay implements Serializable {
    /**
     * Vertices in tap order; buildPath joins them in this order and closes back to the first.
     */
    public ArrayList<BitmapCache.Point> points = new ArrayList<>();
    public boolean closed = false;

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2F);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        PathEffect pathEffect = new DashPathEffect(new float[] { 10, 10, 10, 10 }, 2);
        paint.setPathEffect(pathEffect);

        Path path = buildPath();
        if (path != null) {
            canvas.drawPath(path, paint);
        } else {
            // With no points nothing is drawn, not even the marker or the label.
            return;
        }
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
        // Scales the marker to half of Shape.defaultSize on each axis. For example, with
        // defaultSize 100, a 200x100 bitmap gets scales 0.25 and 0.5 and becomes 50x50.
        float scaleWidth = Shape.defaultSize / width / 2;
        float scaleHeight = Shape.defaultSize / height / 2;
        matrix.setScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
        canvas.drawBitmap(bitmap, bounds.x, bounds.y, null);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);
        float area = 0;

        Path _path = buildPath();
        if (_path != null) {
            // Scale factor read from a cached bitmap entry; it is squared below to turn counted
            // pixels into area.
            double preScale = BitmapCache.get("GENERAL_VIEW_DSCOR").getScale();
            RectF r = new RectF();
            _path.computeBounds(r, true);
            Region re = new Region();
            re.setPath(_path, new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
            // sample the enclosed region on a 10px grid
            int count = 0;
            // Only canvas coordinates from 0 up to the width and height are sampled, and integer
            // division drops a partial last cell; each hit stands for one 10x10 px cell.
            for (int x = 0; x < canvas.getWidth() / 10; x++) {
                for (int y = 0; y < canvas.getHeight() / 10; y++) {
                    if (re.contains(x * 10, y * 10))
                        count++;
                }
            }
            // count * 100 px² per cell * preScale² / 100 reduces to count * preScale². For
            // example, 400 hits at preScale 0.05 give 1.00. No hits leave area at 0.
            if (count != 0)
                area = (float) (count * 100 * preScale * preScale / 100);
        }

        DecimalFormat df = new DecimalFormat("##0.00");
        String str = MyApplication.context.getString(R.string.human_area1) + ": " + df.format(area) + "cm\u00b2";
        canvas.drawText(str, bounds.x + Shape.defaultSize / 2F, bounds.y + radius, paint);
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    @Override
    public void onBitmapsChanged(Bitmap bitmap1, Bitmap bitmap2) {

    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void reset() {
        highlighted = false;
    }

    @Override
    public void addPoint(BitmapCache.Point point) {
        // A closed polygon is replaced rather than extended, so tapping after closing starts over
        // with this point.
        if (closed) {
            points.clear();
            closed = false;
        }
        points.add(point);
    }

    @Override
    public boolean isComplete() {
        // Complete only when closed and holding at least one point.
        if (points.size() > 0 && closed)
            return true;
        return false;
    }

    @Override
    public boolean isHit() {
        return highlighted;
    }

    public Path buildPath() {
        if (points.size() <= 0)
            return null;
        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++)
            path.lineTo(points.get(i).x, points.get(i).y);
        path.close();
        return path;
    }

    @Override
    public Shape findTool(BitmapCache.Point point) {
        // Only the base bounds test is used; highlighted is set on a hit and cleared on a miss.
        if (super.contains(point)) {
            highlighted = true;
            return this;
        }
        highlighted = false;
        return null;
    }

    @Override
    public boolean isAreaMeasurable() {
        return true;
    }
}
