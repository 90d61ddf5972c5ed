package app.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.frame.process.BitmapCache.Point;

import com.mimero.dumanscanner_android.USMarkView;

import java.io.Serializable;

/**
 * Base of the measuring tools (markers, type 1). A tool collects touched points into its handles,
 * draws them and its value label inside bounds, and reports which handle is selected.
 * MeasureGroup gives each tool new bounds before it draws.
 */
public class BaseOverlay extends Shape implements Serializable {

    /**
     * The label box. It starts empty, so nothing hits it before MeasureGroup lays it out.
     */
    public Bounds bounds = new Bounds(0, 0, 0, 0);
    /**
     * The whole tool is selected (its label box was hit): the box is drawn green and the clean
     * button may remove the tool.
     */
    public boolean highlighted = false;
    /**
     * Marker bitmap id for USMarkView.getMarkerBitmap (1 to 4; anything else is the cross).
     */
    public int markerType = 0;
    /**
     * Slot 0..3 given by ShapeContainer.add, -1 when none was free.
     */
    public int slot = -1;
    /**
     * Value per pixel: millimetres per pixel for the B-mode tools, cm/s per pixel for the PW ones.
     */
    public float scale;
    /**
     * Horizontal time scale of the PW spectrum in pixels per millisecond.
     */
    public float pixelsPerMs;
    /**
     * Baseline of the PW spectrum in quarters of its height, the motion view's baseline index.
     */
    public float baseLineIndex;

    public BaseOverlay() {
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Clearing a tool drops its selection.
     */
    @Override
    public void clear() {
        reset();
    }

    public void reset() {
    }

    public void onBitmapsChanged(Bitmap bitmap1, Bitmap bitmap2) {
    }

    public void addPoint(Point point) {
    }

    /**
     * Returns this tool when the point falls on it, otherwise null. Here only the label box counts.
     */
    public Shape findTool(Point point) {
        return contains(point) ? this : null;
    }

    public boolean contains(Point point) {
        return bounds.contains(point.x, point.y);
    }

    public boolean isComplete() {
        return true;
    }

    /**
     * True for the free-hand area tool (AreaOverlay), which is drawn with one finger and closes on
     * lift.
     */
    public boolean isAreaMeasurable() {
        return false;
    }

    public boolean isMovable() {
        return isAreaMeasurable();
    }

    public boolean isDirectDraw() {
        return isAreaMeasurable();
    }

    public boolean isHit() {
        return highlighted;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The handle being moved, or null when none is selected.
     */
    public Coordinate getSelected() {
        return null;
    }

    public Coordinate getSelectedPoint() {
        return getSelected();
    }

    public Coordinate getActivePoint() {
        return getSelected();
    }

    public Coordinate getPosition() {
        return getSelected();
    }

    /**
     * A rectangle given by its top-left corner and size.
     */
    public static class Bounds implements Serializable {
        public float x;
        public float y;
        public float width;
        public float height;

        public Bounds(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public boolean contains(float px, float py) {
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }

    /**
     * A draggable handle: a point drawn as its marker bitmap centred on x, y.
     */
    public static class Coordinate implements Serializable {
        public float x;
        public float y;
        public int markerType;

        public Coordinate(float x, float y, int markerType) {
            this.x = x;
            this.y = y;
            this.markerType = markerType;
        }

        public void draw(Canvas canvas, boolean selected) {
            Bitmap bitmap = USMarkView.getMarkerBitmap(markerType, selected);
            float size = Shape.defaultSize;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) size, (int) size, true);
            canvas.drawBitmap(scaled, x - size / 2, y - size / 2, null);
        }

        /**
         * Returns this handle when the point lies within Shape.defaultSize of it, otherwise null.
         */
        public Coordinate hitTest(Point point) {
            float dx = point.x - x;
            float dy = point.y - y;
            return dx * dx + dy * dy <= Shape.defaultSize * Shape.defaultSize ? this : null;
        }
    }
}
