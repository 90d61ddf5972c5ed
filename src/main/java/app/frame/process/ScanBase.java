/*
 * Sets out what a concrete scan source must supply: image creation, the scan's region, settings,
 * calibration and probe, and a large set of int and float parameters read or written by value or
 * by index. Only two pieces of state live here, a per-instance Config holding the scan depth and
 * an optional section id. Every other member is abstract, so each subclass keeps its own storage
 * and decides its own ranges and call order.
 */
package app.frame.process;

/**
 * A scan source as ScanDelegate sees it: it makes images and exposes its scan parameters. Every
 * member is answered by the concrete source (ScanDelegate forwards each to the scan it wraps).
 */
public abstract class ScanBase {

    /**
     * Each instance gets its own Config, and the field is public and mutable, so callers change
     * the depth in place rather than through a setter.
     */
    public Config config = new Config();
    /**
     * Stays null when the no-argument constructor is used, so readers must allow for a missing id.
     */
    public String sectionId;

    /**
     * Leaves sectionId null and config at its default depth of 0.
     */
    public ScanBase() {
    }

    /**
     * Stores the id as given, with no check for null or empty.
     */
    public ScanBase(String sectionId) {
        this.sectionId = sectionId;
    }

    public abstract ImageBase createImage();
    public abstract float getScale();
    public abstract ImageContext getRegion();
    public abstract ScanSettings getSettings();
    public abstract ScanCalibration getCalibration();
    public abstract ScanProbe getProbe();
    public abstract boolean isReady();
    public abstract void setEnabled(boolean enabled);
    public abstract void setMode(int value);
    public abstract void setGain(int value);
    public abstract void setZoom(int value);
    public abstract void setFocus(int value);
    public abstract void setRange(int value);
    public abstract void setFrozen(boolean frozen);
    public abstract void setOffset(int value);
    public abstract int getWidth();
    public abstract void setWidth(int value);
    public abstract int getHeight();
    public abstract void setHeight(int value);
    public abstract int getFrameRate();
    public abstract void setFrameRate(int value);
    public abstract int getLineCount();
    public abstract void setLineCount(int value);
    public abstract int getLineIndex();
    public abstract void setLineIndex(int value);
    public abstract int getChannel();
    public abstract void setChannel(int value);
    public abstract int getPriority();
    public abstract void setPriority(int value);
    public abstract int getDelay();
    public abstract void setDelay(int value);
    public abstract int getStatus();
    public abstract void setStatus(int value);
    public abstract int getCount();
    public abstract void setCount(int value);
    public abstract int getTimingMode();
    public abstract void setTiming(int value);
    public abstract int getStartIndex();
    public abstract void setStartIndex(int value);
    public abstract int getEndIndex();
    public abstract void setEndIndex(int value);
    public abstract int getAperture();
    public abstract void setAperture(int value);
    /**
     * The beam count, sample rate, line spacing and sample count are read-only here, since no
     * matching setters are declared.
     */
    public abstract int getBeamCount();
    public abstract int getSampleRate();
    public abstract int getLineSpacing();
    public abstract int getSampleCount();
    /**
     * The index is a Java byte and therefore signed (-128..127), so callers holding an int must
     * cast it, and values above 127 wrap to negative.
     */
    public abstract int getIndexAt(byte index);
    public abstract boolean isValid();
    public abstract int getBitDepth();
    public abstract ImageSize getPoint(int index);
    public abstract int getThreshold();
    public abstract float getOffsetX();
    public abstract int getFlags();
    public abstract float getValueAt(int index);
    public abstract int getId();
    public abstract int getTimeout();
    public abstract int getLength();
    public abstract int getSlot(int index);
    public abstract int getBand(int index);
    public abstract int getPosition();
    public abstract float getRatio();
    public abstract int getCapacity();
    public abstract float getWeight(int index);
    public abstract boolean isActive();
    public abstract int getLevel(int index);
    public abstract int getSize();
    public abstract int getRowOffset(int row);
    public abstract int getColumn();
    public abstract int getRows();
    public abstract boolean isEnabledState();
    public abstract int getScaleAt(int index);
    public abstract int getMaxValue();
    public abstract float getFloatAt(int index);
    public abstract float getFactor();
    public abstract int getGainCode();
    public abstract int getIndexCode();
    public abstract float getBlend(int x, int y);

    /**
     * Static nested, so a Config can be built without a ScanBase; its depth is 0 until set.
     */
    public static class Config {
        /** Scan depth in samples. */
        public int depth;
    }
}
