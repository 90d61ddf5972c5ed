package app.frame.process;

/** An image a scan made from one frame. */
public class FrameImage extends ImageBase {

    /** The frame's bounds are its region. */
    public Object computeBounds() {
        return region;
    }
}
