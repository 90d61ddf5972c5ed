/*
 * Touch handling of the motion view's two calipers, active only while the view is. Each touch is
 * clamped to the view: the first tap places the start point, the second places the end point and
 * turns the grid on. After that, a touch near a point's x selects it for dragging and lifting
 * drops the selection. Placing the end point or dragging recomputes the bpm, and every event
 * returns false.
 */
package app.annotation;

import android.view.MotionEvent;
import android.view.View;

import app.frame.process.BitmapCache;

import com.mimero.dumanscanner_android.USMotionView;

public class MotionTouchListener implements View.OnTouchListener {
    public final USMotionView motionView;
    public MotionTouchListener(USMotionView view) { motionView = view; }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!motionView.active) return false;
        float x = event.getX(), y = event.getY();
        if (x > motionView.getWidth()) x = motionView.getWidth(); else
            if (x < 0) x = 0;
        if (y < 0) y = 0; else
            if (y > motionView.getHeight()) y = motionView.getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                motionView.showMarks = false;
                motionView.showCursor = false;
                return false;
            case MotionEvent.ACTION_DOWN:
                if (!motionView.showGrid) {
                    // The first tap only sets the start point and returns before updateBpm, so
                    // there is no rate until both points exist.
                    if (motionView.startPoint == null) {
                        motionView.startPoint = new BitmapCache.Point(x, y);
                        motionView.invalidate();
                        return false;
                    }
                    motionView.showGrid = true;
                    motionView.endPoint = new BitmapCache.Point(x, y);
                    motionView.showMarks = false;
                    motionView.showCursor = true;
                    motionView.invalidate();
                } else {
                    motionView.showMarks = false;
                    motionView.showCursor = false;
                    if (motionView.startPoint != null) {
                        // The start point wins when both are in reach; with margin 4 a touch
                        // within 20 pixels of its x selects it.
                        if (x >= motionView.startPoint.x - motionView.margin * 5 && x <= motionView.margin * 5 + motionView.startPoint.x) {
                            motionView.showMarks = true;
                        } else if (x >= motionView.endPoint.x - motionView.margin * 5 && x <= motionView.margin * 5 + motionView.endPoint.x) {
                            motionView.showCursor = true;
                        }
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionView.showMarks) {
                    motionView.startPoint.x = x;
                    motionView.startPoint.y = y;
                } else if (motionView.showCursor) {
                    motionView.endPoint.x = x;
                    motionView.endPoint.y = y;
                } else return false;
                motionView.invalidate();
                break;
            default:
                return false;
        }
        motionView.updateBpm();
        return false;
    }
}
