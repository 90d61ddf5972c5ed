package app.frame.process;

/**
 * Where the beam lines of an image lie, in image pixels: lines fan out over angleRange radians
 * from a centre origin, starting probeRadius from it (negative for an upside-down fan), a sample
 * being sampleSpacing long; pixelSize converts a pixel to the same length unit.
 */
public class ScanGeometry {
    public BitmapCache.Point origin;
    public double pixelSize;
    public double probeRadius;
    public double sampleSpacing;
    public double angleRange;
    public int lineCount;
}
