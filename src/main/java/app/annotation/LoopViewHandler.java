/*
 * Maps LoopView messages to actions: 1000 redraws, 2000 starts a fling scroll, 3000 posts a
 * ChannelSelectTask after 200 ms.
 */
package app.annotation;

import android.os.Handler;
import android.os.Message;

import com.mimero.dumanscanner_android.LoopView;

public final class LoopViewHandler extends Handler {
    public final LoopView view;

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                this.view.invalidate();
                break;
            case 2000:
                this.view.startScroll(LoopView.ScrollMode.FLING);
                break;
            case 3000:
                LoopView _view = this.view;
                // Skipped without a listener, because ChannelSelectTask casts the listener to
                // reach the activity.
                if (_view.listener != null) {
                    _view.postDelayed(new ChannelSelectTask(_view), 200L);
                }
                break;
        }

    }

    public LoopViewHandler(LoopView view) {
        this.view = view;
    }
}
