package app.frame.process;

import java.util.Map;

/**
 * The scan state of the connected probe, built from its hello and kept up to date from its status
 * headers. Images are beam lines x samples: dimensions.width lines of dimensions.height samples.
 * Depths are in millimetres; a sample is depth / height millimetres deep at the probe's sampling,
 * so its sampling rate is (speed of sound / 2) / that spacing.
 */
public class ImageState {

    /** Half the speed of sound in tissue, mm/s (1560 m/s). */
    static final float HALF_SOUND_SPEED = 780000f;

    /** Acoustic output at the probe's start level and the low frequency: MI and TIS per imaging mode (B, B/M, colour, power, PW). */
    static final float[][] OUTPUT = {{0.8f, 0.4f}, {0.52f, 0.19f}, {0.52f, 0.19f}, {0.52f, 0.19f}, {0.68f, 1.2f}};

    public Dimensions dimensions = new Dimensions();
    public Settings settings = new Settings();
    public Probe probe = new Probe();

    public String serialNumber = "";
    /** The Wi-Fi channel the probe uses. */
    public int channel;

    // from the probe's status
    public volatile boolean live;
    public boolean harmonic;
    public int gain;
    public int dynamicRange;
    public int offset;
    /** Output level the probe runs at, and the one it started with. */
    public int level = 60;
    int startLevel = 60;
    public int mode;
    /** Flow angle at the PW gate, degrees, from the probe's 'pw_flow_angle' text. */
    public int flowAngle;

    public Frequencies frequencies = new Frequencies();

    /** Set when a frame is handed to the screen, cleared when a viewer has drawn it. */
    volatile boolean updating;

    /** Fills the state from the probe's hello (key=value lines). */
    void fill(Map<String, String> hello) {
        serialNumber = hello.getOrDefault("serial", "");
        channel = Integer.parseInt(hello.getOrDefault("channel", "0"));
        startLevel = level = Integer.parseInt(hello.getOrDefault("level", "60"));
        frequencies.low = Float.parseFloat(hello.getOrDefault("frequency", "7.0"));
        frequencies.high = Float.parseFloat(hello.getOrDefault("harmonic", "10.0"));
        dimensions.width = Integer.parseInt(hello.getOrDefault("lines", "128"));
        dimensions.height = Integer.parseInt(hello.getOrDefault("samples", "512"));
        dimensions.lineSpacing = Float.parseFloat(hello.getOrDefault("spacing", "0.3"));
        // The lines are straight and parallel, so the colour box has straight edges all round.
        settings.fourPointMode = true;
        String[] list = hello.getOrDefault("depths", "20,30,40,50,60,80").split(",");
        int n = list.length;
        settings.depths = new float[n];
        settings.depthCount = n;
        dimensions.blockSizes = new int[Math.max(n, 4)];
        probe.depthLabels = new String[n];
        probe.lineFrequencies = new int[n];
        for (int i = 0; i < n; i++) {
            settings.depths[i] = Float.parseFloat(list[i].trim());
            probe.depthLabels[i] = list[i].trim();
            // the highest pulse repetition that still hears the echo from the full depth
            probe.lineFrequencies[i] = (int) (HALF_SOUND_SPEED / settings.depths[i]);
        }
        for (int i = 0; i < dimensions.blockSizes.length; i++) {
            // the probe sends colour and PW data at every second sample
            dimensions.blockSizes[i] = 2;
        }
        probe.signSupported = Boolean.parseBoolean(hello.getOrDefault("steer", "true"));
    }

    /**
     * Mechanical and thermal index for an imaging mode (0 B, 1 B/M, 2 colour, 3 power, 4 PW). The
     * pressure goes with the output level, so MI = MI0 * p and TIS = TIS0 * p^2 with p the level over
     * the start level; at the high frequency the same pressure gives MI * sqrt(low / high) and
     * TIS * high / low.
     */
    public MeasureResult measure(int mode, boolean highFreq) {
        float[] out = OUTPUT[Math.max(0, Math.min(mode, OUTPUT.length - 1))];
        float p = (float) level / startLevel;
        float mi = out[0] * p;
        float tis = out[1] * p * p;
        if (highFreq) {
            mi *= (float) Math.sqrt(frequencies.low / frequencies.high);
            tis *= frequencies.high / frequencies.low;
        }
        MeasureResult result = new MeasureResult();
        result.mi = Math.round(mi * 100) / 100f;
        result.tis = Math.round(tis * 100) / 100f;
        return result;
    }

    /** A viewer has drawn the frame it was given. */
    public void finishUpdate() {
        updating = false;
    }

    /** Millimetres per sample in a mode; modes run the first depth presets. */
    public float getLinePitch(int mode) {
        int i = Math.max(0, Math.min(mode, settings.depthCount - 1));
        return settings.depths[i] / dimensions.height;
    }

    /** Imaging channels: the three steering directions left, straight, right. */
    public int getChannelCount() {
        return 3;
    }

    public void onLevelChanged(int level) {
        this.level = level;
    }

    public void onModeChanged(int mode) {
        this.mode = mode;
    }

    /** Channels above 14 are 5 GHz ones. */
    public boolean is5g() {
        return channel > 14;
    }

    /** The probe reached the app over Wi-Fi (it reported its channel). */
    public boolean isWireless() {
        return channel > 0;
    }

    public boolean isProbeActive() {
        return live;
    }

    /** The probe's image is already 8-bit beam lines x samples; it is used as it comes. */
    public byte[] processFrame(byte[] raw) {
        return raw;
    }

    public static class Dimensions {
        /** Beam lines. */
        public int width;
        /** Samples per line. */
        public int height;
        /** Millimetres between neighbouring beam lines (the probe's lines are straight and parallel). */
        public float lineSpacing;
        /** Per preset: image samples per sample of colour and PW data. */
        public int[] blockSizes;
    }

    public static class Settings {
        /** Depth of each preset, mm. */
        public float[] depths;
        public int depthCount;
        /** The colour box's four corners are placed by the view itself (setPoints). */
        public boolean fourPointMode;
    }

    public class Probe {
        public String[] depthLabels;
        /** Pulse repetition frequency of the Doppler modes per depth preset, Hz: the highest that still hears the full depth. */
        public int[] lineFrequencies;
        /** The probe can steer colour boxes and PW lines. */
        public boolean signSupported;

        /** Samples per second of the image samples at a preset. */
        public float sampleRate(int index) {
            return HALF_SOUND_SPEED * dimensions.height / settings.depths[index];
        }
    }

    /** Centre frequencies, MHz: fundamental (low) and harmonic (high). */
    public static class Frequencies {
        public float high;
        public float low;
    }

    public static class MeasureResult {
        public float mi;
        public float tis;
    }
}
