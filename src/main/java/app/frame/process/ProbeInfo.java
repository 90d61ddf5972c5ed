package app.frame.process;

import android.graphics.Color;

/** Scan state with the probe's grey maps and depth scale. */
public class ProbeInfo extends ImageState {

    /** Grey-map curves selectable by index: the exponent applied to the echo amplitude. */
    static final float[] GAMMAS = {1.0f, 0.8f, 1.25f, 0.6f};

    /**
     * The 256 colours the echo amplitudes are shown with: grey through the curve scaleIndex, warmed
     * slightly at the harmonic frequency so the two are told apart.
     */
    public int[] getPalette(boolean highFreq, int scaleIndex) {
        float gamma = GAMMAS[Math.abs(scaleIndex) % GAMMAS.length];
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) {
            int v = Math.round(255f * (float) Math.pow(i / 255f, gamma));
            palette[i] = highFreq ? Color.rgb(v, v, v * 7 / 8) : Color.rgb(v, v, v);
        }
        return palette;
    }

    /** Depth shown by the scale, mm, for a depth preset. */
    public float getScaleRange(boolean highFreq, int depthIndex) {
        return settings.depths[Math.max(0, Math.min(depthIndex, settings.depthCount - 1))];
    }
}
