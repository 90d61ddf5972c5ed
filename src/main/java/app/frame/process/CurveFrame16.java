package app.frame.process;

/**
 * Power (PDI) frame (type 6, unsigned) from ParamCodec, drawn by ColorFragment.
 */
public class CurveFrame16 extends EmptyFrame {
    public CurveFrame16Data data;

    @Override
    public boolean isColorFragmentVariant() {
        return true;
    }

    /**
     * Same layout as ColorFrameInfo.ColorFrameData, with unsigned power values.
     */
    public static class CurveFrame16Data {
        public int startX;
        public int endX;
        // steer angle in degrees
        public int sign;
        public int[] points;
        // depth preset nearest the colour box
        public int index;
        public int firstPoint;
        public int lastPoint;
        public byte[] data;
        // power gain: the 'X' packet's byte 9 (curve.mode), where FrameProcessor sends its sensitivity
        public int gain;
    }
}
