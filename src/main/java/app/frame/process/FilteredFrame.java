package app.frame.process;

/**
 * Power (PDI) frame (type 6, unsigned) from FrameProcessor.filterFrame, drawn by ColorExamViewer
 * with the unsigned curve pass.
 */
public class FilteredFrame extends ImageFrame {
    public FilteredFrameData data;

    @Override
    public boolean isResistance() {
        return true;
    }

    /**
     * Same layout as LiveFrame.LiveFrameData: one 512-byte row per beam line firstLine..lastLine.
     */
    public static class FilteredFrameData {
        public byte[] raw;
        public int rangeStart;
        public int rangeEnd;
        public Object palette;
        // power gain, 0..100
        public int sensitivity;
        public int firstLine;
        public int lastLine;
        // wall filter
        public Object filter;
        public int speedIndex;
        public byte[] image;
        public int steer;
        public float prf;
        public float scaleRange;
    }
}
