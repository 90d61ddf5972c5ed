package app.frame.process;

/**
 * FrameProcessor's frame for types 0 and 1, and the base of its decoded types.
 */
public class ImageFrame extends BaseFrame {
    public int row;
    public int offset;
    public int curveLevel;
}
