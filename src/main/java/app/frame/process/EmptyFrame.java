package app.frame.process;

/**
 * Base of the frames ParamCodec builds, and through BaseFrame of FrameProcessor's too, so every
 * viewer that casts to it (EnhanceViewer and the colour viewers built on it) gets one.
 * ParamCodec's types 0 and 1 come out as a plain EmptyFrame; type 1 then becomes a B/M frame.
 */
public class EmptyFrame extends FrameInfo {
    public int mipiCount;
    public int redBoxPosition;
    public int yellowLinePosition;
    public int previewCount;
    // enhancement level the frame was made with; 0 means none
    public int enhance;
    public int dynamicRange;
    // harmonic (high-frequency) imaging
    public boolean highFreq;

    /**
     * A B-mode frame made with enhancement on is drawn by EnhanceViewer, which shows the level.
     */
    @Override
    public boolean isEnhance() {
        return enhance > 0;
    }
}
