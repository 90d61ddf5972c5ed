package app.frame.process;

import java.util.Date;

/**
 * Root of every frame the codecs build. It carries what all viewers read: the time it was made,
 * the scan state it belongs to, its gain and depth index, and the grey image after the curve fit.
 * The predicates tell MainActivity.showRecord which viewer draws the frame; all are false here and
 * each frame class answers true for its own kind.
 */
public class FrameInfo {

    // Set when the frame is built; the codecs never set it themselves.
    public Date timestamp = new Date();
    public ImageState imageState;
    public int gain;
    public int depthIndex;
    // Beam lines one after another, each the state's samples-per-line bytes long.
    public byte[] imageData;
    public Header header = new Header();
    public Geometry geometry = new Geometry();
    public Object blackBody;
    public Object ispParams;

    public boolean isBmFrame() {
        return false;
    }

    public boolean isPwFrame() {
        return false;
    }

    public boolean isBeamFrame() {
        return false;
    }

    public boolean isColorExam() {
        return false;
    }

    public boolean isColorExamPower() {
        return false;
    }

    public boolean isColorFragment() {
        return false;
    }

    public boolean isColorFragmentPower() {
        return false;
    }

    public boolean isEnhance() {
        return false;
    }

    /**
     * Image geometry in scan units (x = beam line, y = sample): the top edge of the region and the
     * number of lines across.
     */
    public class Geometry {
        public Region region = new Region();

        public int getImageWidth() {
            return imageState == null ? 0 : imageState.dimensions.width;
        }
    }

    public static class Region {
        public int top;
    }

    /**
     * Where the frame came from and the size of its image when it was made, so a frame recalled
     * from the history keeps its own size.
     */
    public static class Header {
        public Object source;
        public Size imageSize = new Size();
    }

    public static class Size {
        // samples per line
        public int height;
    }
}
