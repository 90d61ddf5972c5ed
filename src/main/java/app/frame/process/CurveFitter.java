package app.frame.process;

/**
 * Fits each grey frame into the picture on screen: the frame, times the scale, is averaged with the
 * picture so far, which steadies the speckle from frame to frame. The codecs set the parameters
 * right before each fit (FrameProcessor the level and the scale, ParamCodec the frame and header
 * counts), and the averaging starts again whenever it would mix frames made differently: at a new
 * level, at the start of a session and when the header counter goes back.
 */
public class CurveFitter {

    public static CurveFitter instance;

    /**
     * Created lazily under the class lock; both codecs share the one instance.
     */
    public static synchronized CurveFitter getInstance() {
        if (instance == null) {
            instance = new CurveFitter();
        }
        return instance;
    }

    /** Frames averaged: the picture is the mean of the new frame and the last picture. */
    public static final int PERSISTENCE = 2;

    public int level = -1;
    /** Gain applied to each frame, 1 leaves it as it is. */
    public float scale = 1.0f;
    public int counter = 0;

    /** The picture so far, null when the averaging starts again. */
    public int[] picture;

    /** The output level the frames are made with; another level starts the averaging again. */
    public void setLevel(int level) {
        if (level != this.level) {
            picture = null;
        }
        this.level = level;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Frames handed over before this one; none means a new session. */
    public void setPreviewCount(int previewCount) {
        if (previewCount == 0) {
            picture = null;
        }
    }

    /** Step of the last header sent; a step lower than the last one means the link started over. */
    public void setCounter(int counter) {
        if (counter < this.counter) {
            picture = null;
        }
        this.counter = counter;
    }

    /**
     * Returns a new frame of the same size: each pixel is value * scale clamped to 0..255, averaged
     * as (picture * (PERSISTENCE - 1) + pixel) / PERSISTENCE with the picture so far. The first
     * frame, and a frame of another size, is taken as it is.
     */
    public synchronized byte[] fit(byte[] data, int width, int height) {
        int size = width * height;
        byte[] out = new byte[size];
        boolean start = picture == null || picture.length != size;
        if (start) {
            picture = new int[size];
        }
        for (int i = 0; i < size; i++) {
            int v = Math.min(255, (int) ((data[i] & 0xFF) * scale));
            picture[i] = start ? v : (picture[i] * (PERSISTENCE - 1) + v) / PERSISTENCE;
            out[i] = (byte) picture[i];
        }
        return out;
    }
}
