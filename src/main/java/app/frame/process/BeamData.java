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
        public int steer;
        public int upper;
        // depth index of the gate
        public int index;
        // PW gain: the 'Y' packet's byte 10 (block.lower), where FrameProcessor sends its contrast
        public int gain;
        // flow angle, degrees, from the probe's 'pw_flow_angle'
        public int angle;
    }
}
