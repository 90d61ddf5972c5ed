package app.frame.process;

/**
 * B/M frame made from B image data, which also shows its enhancement, dynamic range and
 * frequency.
 */
public class ImageData extends FrameState {
    public int scaleIndex;

    @Override
    public boolean isImageData() {
        return true;
    }
}
