package app.frame.process;

/**
 * Power (PDI) frame (type 6, unsigned) from FrameProcessor.filterFrame, drawn by ColorExamViewer
 * with the unsigned curve pass.
 */
public class FilteredFrame extends ImageFrame {
    public FilteredFrameData data;

    @Override
    public boolean isColorExamPower() {
        return true;
    }

    /**
     * LiveFrame.LiveFrameData's layout: one 512-byte row per beam line firstLine..lastLine, unsigned power
     * values; sensitivity is the power gain (overlay and frequency stay unset).
     */
    public static class FilteredFrameData extends LiveFrame.LiveFrameData {
    }
}
