/*
 * Timer step that eases the loop view toward a target offset. Each run moves it by a tenth of the
 * remaining distance, at least 1, and sends 1000 to the view's handler. Once the distance reaches
 * zero it cancels the scroll and sends 3000. A start of 25 moves by 2 first.
 */
package app.annotation;

import com.mimero.dumanscanner_android.LoopView;

import java.util.TimerTask;

public final class LoopScrollTask extends TimerTask {
    public final LoopView loopView;
    public int startOffset;
    /**
     * MAX_VALUE marks "not started yet", so the first run loads startOffset.
     */
    public int remainingDistance = Integer.MAX_VALUE;
    public int stepSize = 0;

    public LoopScrollTask(LoopView loopView, int startOffset) {
        this.loopView = loopView;
        this.startOffset = startOffset;
    }

    @Override
    public final void run() {
        if (remainingDistance == Integer.MAX_VALUE) remainingDistance = startOffset;
        stepSize = (int) ((float) remainingDistance * 0.1F);
        if (stepSize == 0) stepSize = remainingDistance < 0 ? -1 : 1;

        if (Math.abs(remainingDistance) <= 0) {
            loopView.cancelScroll();
            loopView.handler.sendEmptyMessage(3000);
        } else {
            loopView.scrollOffset += stepSize;
            loopView.handler.sendEmptyMessage(1000);
            remainingDistance -= stepSize;
        }
    }
}
