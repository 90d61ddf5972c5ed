/*
 * Wraps another ScanBase so that nearly every getter and setter call goes straight to the object
 * held in delegate, while image creation and two locally kept settings are handled here. Both
 * constructors leave delegate null, so callers must assign it before calling any overridden
 * method, because each one dereferences it. createImage is the one override that does more than
 * forward: it asks the wrapped scan for its image, carries that image's content into a
 * DelegateImage that points back at this wrapper, and sets the depth to half the wrapped scan's
 * configured depth.
 */
package app.frame.process;

// ScanDelegate - wraps another ScanBase and forwards calls to it
public class ScanDelegate extends ScanBase
{
    /**
     * The wrapped scan. Every override below reads it without a null check, so it must be set
     * after construction and before first use, or the call throws NullPointerException.
     */
    public ScanBase delegate;
    /**
     * Kept on the wrapper and written only through setOptions. None of the forwarded calls pass it
     * on to the wrapped scan.
     */
    public int option;
    public boolean flag;

    // Builds an image from the wrapped scan's image, linked back to this wrapper
    @Override
    public ImageBase createImage()
    {
        DelegateImage image = new DelegateImage();
        // The wrapped scan's image is cast to FrameImage, so the wrapped scan must produce that
        // type or the cast throws ClassCastException.
        FrameImage frame = (FrameImage) delegate.createImage();
        image.data = frame.data;
        image.format = frame.format;
        image.scale = frame.scale;
        image.region = frame.region;
        // Bounds are recomputed from the frame at this moment rather than read from a stored
        // field, so they reflect the frame's state when the wrapper image is built.
        image.bounds = frame.computeBounds();
        // Links the new image to this wrapper rather than to the wrapped scan, so anything that
        // follows source reaches the wrapper's overrides and its option and flag.
        image.source = this;
        // Depth is read from the wrapped scan's config, not from this wrapper's own inherited
        // state, and the image gets half of that value.
        image.setDepth(delegate.config.depth / 2);
        return image;
    }

    public ScanDelegate()
    {
        // Both constructors reset the same three fields, and the wrapper cannot serve calls until
        // delegate is assigned.
        this.delegate = null;
        this.option = 0;
        this.flag = false;
    }

    public ScanDelegate(String sectionId)
    {
        // Passes the section id to ScanBase. The rest matches the no-argument constructor.
        super(sectionId);
        this.delegate = null;
        this.option = 0;
        this.flag = false;
    }

    // Delegate method wrappers
    @Override public float getScale() { return delegate.getScale(); }
    @Override public ImageContext getRegion() { return delegate.getRegion(); }
    @Override public ScanSettings getSettings() { return delegate.getSettings(); }
    @Override public ScanCalibration getCalibration() { return delegate.getCalibration(); }
    @Override public ScanProbe getProbe() { return delegate.getProbe(); }
    @Override public boolean isReady() { return delegate.isReady(); }
    @Override public void setEnabled(boolean enabled) { delegate.setEnabled(enabled); }
    @Override public void setMode(int value) { delegate.setMode(value); }
    @Override public void setGain(int value) { delegate.setGain(value); }
    @Override public void setZoom(int value) { delegate.setZoom(value); }
    @Override public void setFocus(int value) { delegate.setFocus(value); }
    @Override public void setRange(int value) { delegate.setRange(value); }
    @Override public void setFrozen(boolean frozen) { delegate.setFrozen(frozen); }
    @Override public void setOffset(int value) { delegate.setOffset(value); }

    /**
     * Size, rate and index properties live only in the wrapped scan. Setting them here changes the
     * wrapped object, and the wrapper keeps no copy.
     */
    @Override public int getWidth() { return delegate.getWidth(); }
    @Override public void setWidth(int value) { delegate.setWidth(value); }
    @Override public int getHeight() { return delegate.getHeight(); }
    @Override public void setHeight(int value) { delegate.setHeight(value); }
    @Override public int getFrameRate() { return delegate.getFrameRate(); }
    @Override public void setFrameRate(int value) { delegate.setFrameRate(value); }
    @Override public int getLineCount() { return delegate.getLineCount(); }
    @Override public void setLineCount(int value) { delegate.setLineCount(value); }
    @Override public int getLineIndex() { return delegate.getLineIndex(); }
    @Override public void setLineIndex(int value) { delegate.setLineIndex(value); }
    @Override public int getChannel() { return delegate.getChannel(); }
    @Override public void setChannel(int value) { delegate.setChannel(value); }
    @Override public int getPriority() { return delegate.getPriority(); }
    @Override public void setPriority(int value) { delegate.setPriority(value); }
    @Override public int getDelay() { return delegate.getDelay(); }
    @Override public void setDelay(int value) { delegate.setDelay(value); }
    @Override public int getStatus() { return delegate.getStatus(); }
    @Override public void setStatus(int value) { delegate.setStatus(value); }

    @Override public int getCount() { return delegate.getCount(); }
    @Override public void setCount(int value) { delegate.setCount(value); }
    @Override public int getTimingMode() { return delegate.getTimingMode(); }
    @Override public void setTiming(int value) { delegate.setTiming(value); }
    @Override public int getStartIndex() { return delegate.getStartIndex(); }
    @Override public void setStartIndex(int value) { delegate.setStartIndex(value); }
    @Override public int getEndIndex() { return delegate.getEndIndex(); }
    @Override public void setEndIndex(int value) { delegate.setEndIndex(value); }
    @Override public int getAperture() { return delegate.getAperture(); }
    @Override public void setAperture(int value) { delegate.setAperture(value); }

    /**
     * These getters have no matching setters here, so the values can only be changed on the
     * wrapped scan itself.
     */
    @Override public int getBeamCount() { return delegate.getBeamCount(); }
    @Override public int getSampleRate() { return delegate.getSampleRate(); }
    @Override public int getLineSpacing() { return delegate.getLineSpacing(); }

    // Store option and flag
    public void setOptions(int option, boolean flag) { this.option = option; this.flag = flag; }

    /**
     * Indexed queries pass their arguments through unchanged, and range checking for index, row, x
     * and y is left to the wrapped scan.
     */
    @Override public int getSampleCount() { return delegate.getSampleCount(); }
    /**
     * The byte argument is handed on as is, with no widening or masking done here.
     */
    @Override public int getIndexAt(byte index) { return delegate.getIndexAt(index); }
    @Override public boolean isValid() { return delegate.isValid(); }
    @Override public int getBitDepth() { return delegate.getBitDepth(); }
    @Override public ImageSize getPoint(int index) { return delegate.getPoint(index); }
    @Override public int getThreshold() { return delegate.getThreshold(); }
    @Override public float getOffsetX() { return delegate.getOffsetX(); }
    @Override public int getFlags() { return delegate.getFlags(); }
    @Override public float getValueAt(int index) { return delegate.getValueAt(index); }

    @Override public int getId() { return delegate.getId(); }
    @Override public int getTimeout() { return delegate.getTimeout(); }
    @Override public int getLength() { return delegate.getLength(); }
    @Override public int getSlot(int index) { return delegate.getSlot(index); }
    @Override public int getBand(int index) { return delegate.getBand(index); }
    @Override public int getPosition() { return delegate.getPosition(); }
    @Override public float getRatio() { return delegate.getRatio(); }
    @Override public int getCapacity() { return delegate.getCapacity(); }
    @Override public float getWeight(int index) { return delegate.getWeight(index); }
    @Override public boolean isActive() { return delegate.isActive(); }
    @Override public int getLevel(int index) { return delegate.getLevel(index); }
    @Override public int getSize() { return delegate.getSize(); }
    @Override public int getRowOffset(int row) { return delegate.getRowOffset(row); }
    @Override public int getColumn() { return delegate.getColumn(); }
    @Override public int getRows() { return delegate.getRows(); }
    @Override public boolean isEnabledState() { return delegate.isEnabledState(); }
    @Override public int getScaleAt(int index) { return delegate.getScaleAt(index); }
    @Override public int getMaxValue() { return delegate.getMaxValue(); }
    @Override public float getFloatAt(int index) { return delegate.getFloatAt(index); }
    @Override public float getFactor() { return delegate.getFactor(); }
    @Override public int getGainCode() { return delegate.getGainCode(); }
    @Override public int getIndexCode() { return delegate.getIndexCode(); }
    @Override public float getBlend(int x, int y) { return delegate.getBlend(x, y); }
}
