/*
 * Timer step that posts message 100001 to the overlay's time handler, which refreshes the clock
 * label on the handler's thread.
 */
package app.annotation;

import android.os.Message;

import java.util.TimerTask;

public class TimeUpdateTask extends TimerTask {
    public final TimeInfoOverlay owner;

    public TimeUpdateTask(TimeInfoOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Message message = new Message();
        message.what = 100001;
        owner.timeHandler.sendMessage(message);
    }
}
