package app.annotation;

/**
 * Moves the selected marker to the touch-down point after 300 ms, unless longPressPending was cleared in
 * the meantime. It runs off the UI thread, hence postInvalidate.
 */
public class PositionUpdateThread extends Thread {
    public final GeneralViewer viewer;
    public final float downX, downY;
    public PositionUpdateThread(GeneralViewer v, float downX, float downY) {
        viewer = v;
        this.downX = downX;
        this.downY = downY;
    }

    @Override
    public void run() {
        super.run();
        try {
            sleep(300);
        } catch (InterruptedException e) {
            // An interrupt only cuts the wait short; the update below still runs.
            e.printStackTrace();
        }

        if (viewer.longPressPending) {
            if (viewer.markView.endMarker != null) {
                if (viewer.markView.endMarker.getPosition() != null) {
                    viewer.markView.endMarker.getPosition().x = (float) (downX - GeneralViewer.tenMillimetersPx * 0.7);
                    viewer.markView.endMarker.getPosition().y = (float) (downY - GeneralViewer.tenMillimetersPx * 0.7);
                    viewer.markView.postInvalidate();
                }
            }
        }
    }
}
