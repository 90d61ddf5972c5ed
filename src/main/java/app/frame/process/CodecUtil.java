package app.frame.process;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * What the app asks of any codec: the scan state it decodes against, the commands it sends to the
 * probe (freeze, Wi-Fi channel, M-line index) and the two touch gates the viewers check.
 *
 * Commands go out through the link's outbox as messages of the link framing (see AppInitializer):
 * kind 'K', then an op byte and a 4-byte value. Without a link (outbox null) they are dropped.
 */
public class CodecUtil {

    /** Command ops of a 'K' message. */
    public static final byte OP_FREEZE = 'F', OP_CHANNEL = 'W', OP_ENHANCE = 'E', OP_INDEX = 'I';

    public ImageState state;

    /** The M-line (B/M) or PW line index last set by the user, in beam lines. */
    public int markerIndex = -1;

    /** Messages waiting for the link's writer; null while no probe is connected. */
    volatile BlockingQueue<byte[]> outbox;

    /** a followed by b; a null part is left out. */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Toggles scanning: asks a live probe to freeze and a frozen one to scan again. The state
     * changes only when the probe reports it, so repeated calls before that ask for the same.
     */
    public void freeze() {
        sendCommand(OP_FREEZE, isReady() ? 1 : 0);
    }

    /** Asks the probe to use this Wi-Fi channel (it takes effect when the probe restarts). */
    public void setChannel(int channel) {
        sendCommand(OP_CHANNEL, channel);
    }

    /** True while the probe reports that it is scanning. */
    public boolean isReady() {
        return state != null && state.live;
    }

    /** Moves the M-line (B/M) or PW line to this beam line. */
    public void setIndex(int index) {
        markerIndex = index;
        sendCommand(OP_INDEX, index);
    }

    /** True while a delivered frame has not been drawn yet (see ImageState.finishUpdate). */
    public boolean isBusy() {
        return state != null && state.updating;
    }

    void sendCommand(byte op, int value) {
        send('K', ByteBuffer.allocate(5).put(op).putInt(value).array());
    }

    /** Queues one message: kind, 4-byte big-endian length, payload. */
    void send(int kind, byte[] payload) {
        BlockingQueue<byte[]> queue = outbox;
        if (queue == null || payload == null) {
            return;
        }
        queue.offer(ByteBuffer.allocate(5 + payload.length).put((byte) kind).putInt(payload.length).put(payload).array());
    }
}
