package app.frame.process;

/**
 * Colour-flow frame (type 5, signed velocities) from FrameProcessor.decodeMedianFrame, drawn by
 * ColorExamViewer with the signed LUT pass.
 */
public class LiveFrame extends ImageFrame {
    public LiveFrameData data;

    @Override
    public boolean isColorExam() {
        return true;
    }

    /**
     * image holds one 512-byte row per beam line firstLine..lastLine, with the samples
     * rangeStart..rangeEnd filled in.
     */
    public static class LiveFrameData {
        public byte[] raw;
        public int rangeStart;
        public int rangeEnd;
        // colour gain, 0..100
        public int sensitivity;
        public int firstLine;
        public int lastLine;
        // wall filter
        public Object filter;
        public int speedIndex;
        public Object overlay;
        public byte[] image;
        // steer angle of the colour box, degrees
        public int steer;
        // pulse repetition frequency, Hz, and Doppler transmit frequency, MHz
        public float prf;
        public float frequency;
        // centre sample of the colour box, marked on the depth ruler
        public float scaleRange;
    }
}
