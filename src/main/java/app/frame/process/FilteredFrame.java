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
        // power gain, 0..100
        public int sensitivity;
        public int firstLine;
        public int lastLine;
        // wall filter
        public Object filter;
        public int speedIndex;
        public byte[] image;
        // steer angle of the colour box, degrees
        public int steer;
        // pulse repetition frequency, Hz
        public float prf;
        // centre sample of the colour box, marked on the depth ruler
        public float scaleRange;
    }
}
