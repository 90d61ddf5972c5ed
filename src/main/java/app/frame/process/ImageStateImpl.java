package app.frame.process;

import java.util.Map;

/**
 * Scan state of a ParamCodec probe: its colour box ("curve": centre sample curveX, width in
 * samples, beam lines curveStart..curveEnd, steer sign, mode, depth index) and its PW gate
 * ("block": sample position blockX, width, beam line blockLevel, steer, wall filter bounds,
 * colour map, depth index), which ParamCodec sends in its 'X' and 'Y' packets.
 */
public class ImageStateImpl extends ProbeInfo {

    public PwParams pwParams = new PwParams();

    public int curveStart = 48, curveEnd = 79, curveSign, curveX = 256, curveWidth = 128, curveMode, curveIndex = 2;
    public int blockX = 256, blockWidth = 32, blockLevel = 64, blockMode, blockLower, blockUpper, blockColor, blockIndex = 2;

    @Override
    void fill(Map<String, String> hello) {
        super.fill(hello);
        pwParams.frequency = Float.parseFloat(hello.getOrDefault("doppler", "5.0"));
    }

    public void setBlockColor(int color) {
        blockColor = color;
    }

    public static class PwParams {
        /** Pulse repetition frequencies of the velocity scales, Hz. */
        public float[] prfValues = {1000, 2000, 3000, 4000, 5000, 6000, 8000, 10000};
        /** Steer angle, degrees, of each steer code (0 left, 1 right, 2 straight). */
        public float[] steerValues = {-7, 7, 0};
        /** Doppler transmit frequency, MHz. */
        public float frequency;
    }
}
