package app.frame.process;

import java.util.Map;

/**
 * Scan state of a ParamCodec probe: its colour box ("curve": centre sample curveX, width in
 * samples, beam lines curveStart..curveEnd, steer sign, colour gain curveMode, depth index) and
 * its PW gate ("block": sample position blockX, width, beam line blockLevel, steer, PW gain
 * blockLower, blockUpper, colour map, depth index), which ParamCodec sends in its 'X' and 'Y'
 * packets. The gains sit where FrameProcessor sends its colour sensitivity ('X' byte 9) and its
 * PW contrast ('Y' byte 10).
 */
public class ImageStateImpl extends ProbeInfo {

    public PwParams pwParams = new PwParams();

    public int curveStart = 48, curveEnd = 79, curveSign, curveX = 256, curveWidth = 128, curveMode = 50, curveIndex = 2;
    public int blockX = 256, blockWidth = 32, blockLevel = 64, blockMode, blockLower = 50, blockUpper, blockColor, blockIndex = 2;

    @Override
    void fill(Map<String, String> hello) {
        super.fill(hello);
        pwParams.frequency = Float.parseFloat(hello.getOrDefault("doppler", "5.0"));
    }

    public void setBlockColor(int color) {
        blockColor = color;
    }

    public static class PwParams {
        /** Doppler transmit frequency, MHz. */
        public float frequency;
    }
}
