package app.annotation;

public class DelayedPositionUpdater extends Thread {

    public final PwViewer owner;
    public final float targetX;
    public final float targetY;

    public DelayedPositionUpdater(PwViewer owner, float targetX, float targetY) {
        this.owner = owner;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    @Override
    public void run() {
        super.run();

        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 延时后按边距偏移更新标记坐标
        if (owner.longPressPending && owner.markView.endMarker != null && owner.markView.endMarker.getPosition() != null) {
            // Runs 300 ms late, even if interrupted, and only while the press has not yet moved. The
            // marker lands 0.7 × marginPx up and left of the target, e.g. target 100 with marginPx
            // 20 gives 86.
            owner.markView.endMarker.getPosition().x = (float)((double)targetX - (double)owner.marginPx * 0.7);
            owner.markView.endMarker.getPosition().y = (float)((double)targetY - (double)owner.marginPx * 0.7);
            // postInvalidate is used because this runs off the UI thread.
            owner.markView.postInvalidate();
        }

    }

}
