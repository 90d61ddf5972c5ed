package app.frame.process;

/**
 * PW spectrum frame (type 7) from ParamCodec, drawn by PwViewer.
 */
public class BeamData extends EmptyFrame {
    public BlockFrameData pwParams;

    @Override
    public boolean isBeamFrame() {
        return true;
    }

    public static class BlockFrameData {
        // the non-empty 512-byte spectral segments
        public byte[] curveData;
        public int lineFrequency;
        public float[] values;
        // gate start sample, its length in samples and its end
        public int startX;
        public int width;
        public int endX;
        public int level;
        // steer angle in degrees
        public int sign;
        public int upper;
        public int lower;
        // depth index of the gate
        public int index;
        public int gain;
        public int angle;
    }
}
