package app.frame.process;

import android.graphics.Color;

import java.util.Map;

/**
 * Scan state of a FrameProcessor probe: the settings FrameProcessor sends in its 'X' and 'Y'
 * blocks (colour box and its steer, colour gain (sensitivity), filters, PW gate depth, size and
 * steer, channel, PW gain (contrast), PRF) with the tables they are chosen from. Each setting
 * has one value; getSavedX reads what setX stored.
 * Rows and ranges are in samples, lines in beam lines, depths in mm.
 */
public class ScanData extends ProbeInfo {

    /** Pulse repetition frequencies of the PW range presets, Hz. */
    static final int[] PRF = {1000, 2000, 3000, 4000, 5000, 6000, 8000, 10000};
    /** PW gate sizes, in samples of the probe's data. */
    static final int[] THICKNESS = {8, 16, 32, 48};
    /** Wall filter cut-offs, Hz. */
    static final int[] WALL_FILTER = {50, 100, 200, 400};
    /**
     * Steer angle, degrees, of each steer code (0 left, 1 right, 2 straight), as ParamCodec's
     * signCode: the colour box's code goes in the 'X' block's byte 7 (paletteIndex), the PW line's
     * in the 'Y' block's byte 5 (modeIndex), where ParamCodec sends its curve and block steer codes.
     */
    static final int[] STEER = {-7, 7, 0};
    /** Focal depths of each transmit focus preset, mm. */
    static final float[][] FOCUS = {{10, 15}, {20, 25}, {30, 35}, {40, 50}};

    public Params params = new Params();
    public RangeTable rangeTable = new RangeTable();

    // colour box ('X' block)
    int rangeStart = 128, rangeLength = 128, firstLine = 48, lastLine = 79;
    int sensitivity = 50, paletteIndex = 2, depthIndex = 2, filterIndex = 1, speedIndex = 1;
    // PW and imaging settings ('Y' block)
    int depth = 256, thicknessIndex = 1, scanChannel = 1, modeIndex = 2, contrast = 50, interval = 10;
    int delay, toneIndex, rangeIndex = 2;

    @Override
    void fill(Map<String, String> hello) {
        super.fill(hello);
        params.frequency = Float.parseFloat(hello.getOrDefault("doppler", "5.0"));
        rangeTable.prfs = PRF.clone();
        rangeTable.divisor = 1;
    }

    /** The colour viewers' MI and TIS: the colour modes run at the fundamental frequency. */
    public MeasureResult setViewMode(int mode, int depthIndex) {
        return measure(mode, false);
    }

    /** A position in samples as millimetres at the colour box's depth preset (the frames' depth). */
    public float convertToScale(float samples) {
        return samples * getDepth(depthIndex) / dimensions.height;
    }

    /** The state frames are made with. */
    public ImageState getImageState() {
        return this;
    }

    /** The channel a frame was made with: the low 4 bits of its flags. */
    public int getChannelIndex(byte flags) {
        return (flags & 15) % getChannelCount();
    }

    /** Steering of a channel: -1 left, 0 straight, 1 right. */
    public int getDirection(int channel) {
        return channel - 1;
    }

    public int getSavedRangeStart() { return rangeStart; }
    public int getSavedRangeLength() { return rangeLength; }
    public int getSavedFirstLine() { return firstLine; }
    public int getSavedLastLine() { return lastLine; }
    public int getSavedSensitivity() { return sensitivity; }
    public int getSavedPaletteIndex() { return paletteIndex; }
    public int getSavedDepthIndex() { return depthIndex; }
    public int getSavedFilterIndex() { return filterIndex; }
    public int getSavedSpeedIndex() { return speedIndex; }
    public int getSavedDepth() { return depth; }
    public int getSavedThicknessIndex() { return thicknessIndex; }
    public int getSavedChannel() { return scanChannel; }
    public int getSavedModeIndex() { return modeIndex; }
    public int getSavedContrast() { return contrast; }
    public int getSavedInterval() { return interval; }
    public int getSavedDelay() { return delay; }
    public int getSavedToneIndex() { return toneIndex; }
    public int getSavedRangeIndex() { return rangeIndex; }

    public void setRangeStart(int v) { rangeStart = v; }
    public void setRangeLength(int v) { rangeLength = v; }
    public void setFirstLine(int v) { firstLine = v; }
    public void setLastLine(int v) { lastLine = v; }
    public void setSensitivity(int v) { sensitivity = v; }
    public void setPaletteIndex(int v) { paletteIndex = v; }
    public void setDepthIndex(int v) { depthIndex = v; }
    public void setFilterIndex(int v) { filterIndex = v; }
    public void setSpeedIndex(int v) { speedIndex = v; }
    public void setDepth(int v) { depth = v; }
    public void setThicknessIndex(int v) { thicknessIndex = v; }
    public void setChannel(int v) { scanChannel = v; }
    public void setModeIndex(int v) { modeIndex = v; }
    public void setContrast(int v) { contrast = v; }
    public void setInterval(int v) { interval = v; }
    public void setDelay(int v) { delay = v; }
    public void setToneIndex(int v) { toneIndex = v; }
    public void setRangeIndex(int v) { rangeIndex = v; }

    /** Colour ranges start at least this deep (samples). */
    public int getMinRangeStart() { return 16; }
    public int getMinRangeLength() { return 32; }
    public int getMaxRangeLength() { return dimensions.height / 2; }

    public int getDepthCount() { return settings.depthCount; }
    public float getDepth(int index) { return settings.depths[index]; }

    public int getPaletteCount() { return STEER.length; }
    public int getThicknessCount() { return THICKNESS.length; }
    public int getThickness(int index) { return THICKNESS[index]; }
    public int getModeCount() { return STEER.length; }

    /** Transmit focus presets (rows) and their focal depths (columns), mm. */
    public int getRowCount() { return FOCUS.length; }
    public int getColumnCount() { return FOCUS[0].length; }
    public float getGridValue(int row, int col) { return FOCUS[row][col]; }

    public int getStepCount() { return params.scaleTable.length; }
    public float getStepPosition(int index) { return params.scaleTable[index]; }

    /** Steer angle, degrees, of the colour box's steer code. */
    public int getPalette(int index) {
        return STEER[Math.max(0, Math.min(index, STEER.length - 1))];
    }

    /** Wall filter cut-off, Hz. */
    public Object getFilter(int index) {
        return WALL_FILTER[Math.max(0, Math.min(index, WALL_FILTER.length - 1))];
    }

    /**
     * The colour map laid over the grey image, 256 colours for the signed values -128..127 (index
     * = value + 128): red toward the probe, blue away.
     */
    public Object getOverlay() {
        int[] colours = new int[256];
        for (int i = 0; i < 256; i++) {
            int v = i - 128;
            int toward = Math.max(0, v) * 2, away = Math.max(0, -v) * 2;
            colours[i] = Color.rgb(Math.min(toward, 255), away / 4, Math.min(away, 255));
        }
        return colours;
    }

    /** Steer angle, degrees, of the PW line's steer code. */
    public int getModeSetting(int index) {
        return STEER[Math.max(0, Math.min(index, STEER.length - 1))];
    }

    /** Velocity range of a PRF preset, cm/s: PRF * c / (4 f), at the Doppler frequency. */
    public Object getRange(int index) {
        return PRF[Math.max(0, Math.min(index, PRF.length - 1))] * 154000f / (params.frequency * 1e6f * 4f);
    }

    /** Spectral lines per second: a 128-point spectrum at the PRF in use. */
    public float getTimeBase() {
        return PRF[Math.max(0, Math.min(rangeIndex, PRF.length - 1))] / 128f;
    }

    public static class Params {
        /**
         * PW gate depth steps, mm: the tone index (PwFrame.LineData.index) is the step nearest the
         * gate, and PwExViewer marks that step on its depth ruler.
         */
        public float[] scaleTable = {10, 20, 30, 40, 50, 60};
        /** Doppler transmit frequency, MHz (the hello's doppler). */
        public float frequency;
    }

    public static class RangeTable {
        /** Pulse repetition frequency of each PRF preset, Hz (over divisor). */
        public int[] prfs;
        public int divisor;
    }
}
