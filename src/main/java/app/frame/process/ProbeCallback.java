package app.frame.process;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receiver of what the probe link reports. The link thread posts each report to this handler, so
 * every callback runs on the main thread. A frame that is still waiting when the next one comes is
 * replaced by it, so a slow screen shows the newest frame instead of falling behind.
 */
public abstract class ProbeCallback extends Handler {

    static final int FRAME = 1, CONNECTION = 2, FREEZE = 3, DATA = 4, INFO = 5, RESET = 6;

    public ProbeCallback() {
        super(Looper.getMainLooper());
    }

    /** A decoded frame. */
    public abstract void onFrameReceived(FrameInfo frame);

    /** The probe was accepted (true), or the link was refused or lost (false). */
    public abstract void onConnectionChanged(boolean connected);

    /** true: the probe is scanning; false: it is frozen. */
    public abstract void onFreezeChanged(boolean live);

    /** A JSON text from the probe. */
    public abstract void onProbeData(String json);

    /** The scan state built from the probe's hello, before the connection is reported. */
    public abstract void onProbeInfo(ImageState imageState);

    /** The probe's session ended; its state no longer follows the probe. */
    public abstract void onProbeReset();

    /** Remaps a frame's image before it is decoded; the image is kept as it is. */
    public byte[] mapImage(byte[] image) {
        return image;
    }

    /** Remaps a colour frame's lines firstLine..lastLine before they are decoded; kept as they are. */
    public byte[] applyMapping(byte[] lines, int firstLine, int lastLine) {
        return lines;
    }

    void deliver(int what, Object value) {
        if (what == FRAME) {
            removeMessages(FRAME);
        }
        obtainMessage(what, value).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case FRAME:
                onFrameReceived((FrameInfo) msg.obj);
                break;
            case CONNECTION:
                onConnectionChanged((Boolean) msg.obj);
                break;
            case FREEZE:
                onFreezeChanged((Boolean) msg.obj);
                break;
            case DATA:
                onProbeData((String) msg.obj);
                break;
            case INFO:
                onProbeInfo((ImageState) msg.obj);
                break;
            case RESET:
                onProbeReset();
                break;
        }
    }
}
