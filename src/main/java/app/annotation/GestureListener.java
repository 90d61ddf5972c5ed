package app.annotation;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mimero.dumanscanner_android.LoopView;

/**
 * Gesture listener of a LoopView. A fling asks the view's handler to snap the wheel to the nearest
 * row (message 2000) and is reported as consumed, so the release is not also taken as a tap.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final LoopView loopView;

    public GestureListener(LoopView loopView) {
        this.loopView = loopView;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        loopView.handler.sendEmptyMessage(2000);
        return true;
    }
}
