package app.frame.process;

/**
 * Base of the frames FrameProcessor builds.
 */
public class BaseFrame extends EmptyFrame {
    public int sequence;
    public int mode;
    public int level;
}
