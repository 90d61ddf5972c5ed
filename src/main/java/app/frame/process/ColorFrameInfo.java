package app.frame.process;

/**
 * Colour-flow frame (type 5, signed velocities) from ParamCodec, drawn by ColorFragment.
 */
public class ColorFrameInfo extends EmptyFrame {
    public ColorFrameData params;

    @Override
    public boolean isColorFragment() {
        return true;
    }

    /**
     * data holds one row of the image's samples-per-line bytes for each beam line
     * firstPoint..lastPoint, with the samples startX..endX filled in.
     */
    public static class ColorFrameData {
        public int startX;
        public int endX;
        // steer angle in degrees
        public int steer;
        public int[] points;
        // depth preset nearest the colour box
        public int index;
        public int firstPoint;
        public int lastPoint;
        public byte[] data;
        // colour gain: the 'X' packet's byte 9 (curve.mode), where FrameProcessor sends its sensitivity
        public int gain;
    }
}
