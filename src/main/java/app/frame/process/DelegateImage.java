package app.frame.process;

/** An image a ScanDelegate hands on from the scan it wraps, linked to the delegate and its depth. */
public class DelegateImage extends ImageBase {
    public Object bounds;
    public ScanBase source;
    public int depth;

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
