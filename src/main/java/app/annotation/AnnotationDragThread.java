/*
 * Waits 300 ms after a touch starts. If the owner is still being touched, it moves the end marker
 * to the start point, shifted up and left by 0.7 of the owner's offset, and requests a redraw with
 * postInvalidate from this background thread.
 */
package app.annotation;

public class AnnotationDragThread extends Thread {
    public final PwExViewer owner;
    public final float startX;
    public final float startY;

    public AnnotationDragThread(PwExViewer owner, float startX, float startY) {
        super();
        this.owner = owner;
        this.startX = startX;
        this.startY = startY;
    }

    @Override
    public void run() {
        super.run();
        try {
            sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (owner.touching) {
            if (owner.markView.endMarker == null || owner.markView.endMarker.getPosition() == null) {
                return;
            }
            // Example: an offsetPx of 40 puts the marker 28 pixels left of and above the touch.
            owner.markView.endMarker.getPosition().x = (float) (startX - owner.offsetPx * 0.7);
            owner.markView.endMarker.getPosition().y = (float) (startY - owner.offsetPx * 0.7);
            owner.markView.postInvalidate();
        }
    }
}
