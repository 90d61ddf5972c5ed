package app.frame.process;

/**
 * PW spectrum frame (type 7) from FrameProcessor.decodeCompressedFrame, drawn by PwExViewer.
 */
public class PwFrame extends ImageFrame {
    public LineData line;

    @Override
    public boolean isPwFrame() {
        return true;
    }

    public static class LineData {
        // spectral columns of 128 samples each
        public byte[] samples;
        public int depth;
        public int thickness;
        public int channel;
        public Object mode;
        public int interval;
        public int contrast;
        public int toneIndex;
        public Object range;
        // spectrum columns per second
        public float timeBase;
        public Object solverRange;
        // pulse repetition frequency in Hz
        public int prf;
        public float[] curve;
        public int index;
        public int angle;
        // transmit frequency in MHz
        public float wavelength;
        public float pixelsPerSample;
        public int gain;
        public int steer;
        public float volume;
        // RGB triples, one per grey level; grey unless the frame sets its own
        public int[] palette = greyPalette();
        public int originX;
        public int originY;
        public int length;

        private static int[] greyPalette() {
            int[] p = new int[256 * 3];
            for (int i = 0; i < 256; i++) {
                p[i * 3] = i;
                p[i * 3 + 1] = i;
                p[i * 3 + 2] = i;
            }
            return p;
        }
    }
}
