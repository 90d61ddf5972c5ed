package app.frame.process;

/** An image made by a ScanBase: its 8-bit data, pixel format, scale and region. */
public class ImageBase {
    public byte[] data;
    public int format;
    public float scale;
    public ImageContext region;
}
