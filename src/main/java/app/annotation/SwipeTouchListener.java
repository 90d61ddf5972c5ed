/*
 * Turns a horizontal swipe into a message for the viewer's handler. The down event stores the
 * start x on the viewer. On the up event, a move right sends 8194 and a move left sends 8193.
 * Moves of 50 pixels or less send nothing, and the listener always returns false.
 */
package app.annotation;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    public final PwViewer viewer;

    public SwipeTouchListener(PwViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                viewer.swipeStartX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float offset = event.getX() - viewer.swipeStartX;
                if (Math.abs(offset) > 50) {
                    if (offset > 0) {
                        Message msg = new Message();
                        msg.what = 8194;
                        viewer.handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 8193;
                        viewer.handler.sendMessage(msg);
                    }
                }
                break;
            default:
        }
        return false;
    }
}
