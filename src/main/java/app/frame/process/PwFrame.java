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
        public int channel;
        public int interval;
        public Object range;
        // spectrum columns per second
        public float timeBase;
        public Object solverRange;
        // pulse repetition frequency in Hz
        public int prf;
        public float[] curve;
        // the tone index: the gate depth step nearest the gate (ScanData.params.scaleTable)
        public int index;
        // flow angle, degrees, from the probe's 'pw_flow_angle'
        public int angle;
        // Doppler transmit frequency in MHz
        public float frequency;
        // PW gain, 0..100
        public int gain;
        // steer angle of the PW line, degrees
        public int steer;
        // RGB triples, one per grey level; grey unless the frame sets its own
        public int[] palette = greyPalette();
        // the gate: its beam line, its first sample and its length (the sample volume) in samples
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
