package app.frame.process;

import java.util.ArrayList;
import java.util.List;

/**
 * How FrameProcessor filters colour and power lines, and the history it keeps between frames.
 * Rows of the line data are 256 samples, one row per beam line (every second line when interlaced).
 */
public class FilterConfig {
    public boolean interlaced;
    /** 0: one 3x3 median pass, 1: two 3x3 passes, 2: one 5x5 pass. */
    public int medianMode;
    /** Number of 3x3 mean passes (0..2). */
    public int smoothMode;
    /** Tissue priority: colour is dropped where the grey echo is brighter than correctionParam. */
    public boolean correctionEnabled;
    public int correctionParam = 200;
    public List<byte[]> signedHistory = new ArrayList<>();
    public List<byte[]> unsignedHistory = new ArrayList<>();
    public byte[] signedPrevious;
    public byte[] unsignedPrevious;
    /** Frames over which a fading value decays. */
    public int decay = 4;

    /**
     * Clears the colour samples of beam lines first..last where the grey image (512 samples per
     * line, twice the colour rows) is brighter than threshold; colour sample x lies on grey sample 2x.
     */
    public void applyCorrection(byte[] lines, byte[] image, int first, int last, int threshold) {
        int rows = interlaced ? last / 2 - first / 2 + 1 : last - first + 1;
        for (int y = 0; y < rows; y++) {
            int line = interlaced ? (first / 2 + y) * 2 : first + y;
            for (int x = 0; x < 256; x++) {
                if ((image[line * 512 + x * 2] & 255) > threshold) {
                    lines[y * 256 + x] = 0;
                }
            }
        }
    }
}
