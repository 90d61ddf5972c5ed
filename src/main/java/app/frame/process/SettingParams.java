package app.frame.process;

/** Payload of FrameProcessor's 'Y' 0x95 settings block; dirty until the block is built. */
public class SettingParams {
    public boolean dirty;
    /** The probe is held upside down: channels are sent reflected. */
    public boolean mirrored;
    public int channelCount;
    public byte channel;
    public byte modeIndex;
    public byte halfDepth;
    public byte thickness;
    public byte delay;
    public byte toneIndex;
    public byte contrast;
    public byte rangeIndex;
    /** Kept whole; not part of the block. */
    public int interval;
}
