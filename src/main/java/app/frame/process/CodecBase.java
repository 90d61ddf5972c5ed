package app.frame.process;

import java.nio.ByteBuffer;

/**
 * Base of the two probe codecs (FrameProcessor and ParamCodec). It keeps what both read: the frame
 * reassembler, the frame sink, the probe's status, the requested mode and level, and the fields of
 * the 'X' 0x85 block that FrameProcessor fills through its headerParams.
 *
 * The link (AppInitializer) hands each probe status to onHeaderReceived, each frame block to
 * onFrameReceived, and sends getFrameWithHeaders(step) back after every status.
 *
 * Probe status ('Z' 0xA5), 8 bytes: [2] bit 0 scanning, bit 1 high frequency, bits 4-7 frame type;
 * [3] level (low 7 bits); [4] gain in dB; [5] depth index; [6] dynamic range in dB; [7] offset.
 * Base header to the probe ('W' 0x75), 4 bytes: [2] bits 0-1 mode; [3] level (low 7 bits).
 */
public abstract class CodecBase extends CodecUtil implements ScanCodec {

    // 'X' 0x85 block payload, filled by FrameProcessor through headerParams
    public byte rangeStart;
    public byte rangeLength;
    public byte depthIndex;
    public byte paletteIndex;
    public byte option;
    public byte sensitivity;
    public byte filterIndex;
    public byte speedIndex;
    public byte firstLine;
    public byte lastLine;
    public byte lineCount;
    public boolean mirrored;
    public boolean dirty;

    public int enhanceLevel;

    public PacketParser packetParser = new PacketParser();
    /** Optional per-channel line processing of the image; none is installed by default. */
    public LineProcessor lineProcessor;
    public RowSelector rowSelector = new RowSelector();
    public FrameListener frameListener;

    /** Requested level; also the level the image curve is fitted with. */
    public int curveLevel;
    /** Frame type the probe sends: 0 B, 1 B/M, 5 colour, 6 power, 7 PW (from the status). */
    public int frameType;
    /** Depth preset the probe runs (from the status). */
    public int probeDepthIndex;
    /** The header last sent to the probe: the settings the next frames are made with. */
    public Object ispParams;
    /** Frame blocks received so far. */
    public Counter mipiCounter = new Counter();
    /** Frames handed to the app so far. */
    public int previewCount;
    /** Step of the last header built. */
    public int counterValue;

    int mode;

    public abstract void onFrameReceived(byte[] b);

    /** Takes the probe's status: scanning, frame type, gain, depth and dynamic range. */
    public void onHeaderReceived(byte[] b) {
        if (b.length >= 8 && b[0] == 'Z' && b[1] == (byte) 0xA5) {
            packetParser.blackBody = b;
            state.live = (b[2] & 1) != 0;
            state.harmonic = (b[2] & 2) != 0;
            frameType = (b[2] >> 4) & 15;
            state.gain = b[4] & 255;
            probeDepthIndex = b[5] & 255;
            state.dynamicRange = b[6] & 255;
            state.offset = b[7] & 255;
        }
    }

    public void setMode(int n) {
        mode = n;
    }

    public int getMode() {
        return mode;
    }

    public void setLevel(int level) {
        curveLevel = level;
    }

    public int getRawLevel() {
        return curveLevel;
    }

    public void setEnhanceLevel(int level) {
        enhanceLevel = level;
        sendCommand(OP_ENHANCE, level);
    }

    /** Sends what the base owns of the settings: the M-line index. */
    public void syncSettings(boolean global) {
        if (global && markerIndex >= 0) {
            sendCommand(OP_INDEX, markerIndex);
        }
    }

    /** The 4-byte base header: mode in byte 2, level in byte 3. */
    public byte[] applyHeaderBits(int mode) {
        return new byte[]{'W', 0x75, (byte) (mode & 3), (byte) (curveLevel & 127)};
    }

    public byte[] getFrameWithHeaders(int step) {
        counterValue = step;
        return applyHeaderBits(getMode());
    }

    /** A session starts (true) or ends (false); an ended session is neither scanning nor counting. */
    public void onSessionState(boolean active) {
        if (!active) {
            state.live = false;
            mipiCounter.count = 0;
            previewCount = 0;
        }
    }

    /** Frames that arrive while the probe reports it is frozen are dropped. */
    public boolean isPaused() {
        return !isReady();
    }

    public int getFrameGain() {
        return state.gain;
    }

    public int getFrameOffset() {
        return state.offset;
    }

    /** Scale of the image curve fit; the app sets no scaling of its own. */
    public float getCurveScale() {
        return 1.0f;
    }

    /** First beam line of the colour box. */
    public int getRedBoxPosition() {
        return firstLine & 255;
    }

    /** Beam line of the M or PW line. */
    public int getYellowLinePosition() {
        return markerIndex;
    }

    /**
     * Reassembles one frame block: [flags][sequence:4][image length:4][image][extra length:4][extra].
     * parse returns 2 for an image-only frame, 3 for an image with extra data (colour or power
     * lines, PW spectrum), 0 for a block too short to hold what it announces.
     */
    public static class PacketParser {
        public byte flags;
        public int sequence;
        /** The probe status the frame came under. */
        public Object blackBody;
        byte[] image;
        byte[] lineData;

        public int parse(byte[] b) {
            image = null;
            lineData = null;
            if (b.length < 13) {
                return 0;
            }
            ByteBuffer in = ByteBuffer.wrap(b);
            flags = in.get();
            sequence = in.getInt();
            int imageLength = in.getInt();
            if (imageLength < 0 || imageLength > in.remaining() - 4) {
                return 0;
            }
            image = new byte[imageLength];
            in.get(image);
            int extraLength = in.getInt();
            if (extraLength < 0 || extraLength > in.remaining()) {
                return 0;
            }
            if (extraLength == 0) {
                return 2;
            }
            lineData = new byte[extraLength];
            in.get(lineData);
            return 3;
        }

        public byte[] getImageData() {
            return image;
        }

        /** The extra data of the frame; null for an image-only frame. */
        public byte[] getLineData() {
            return lineData;
        }
    }

    public interface LineProcessor {
        byte[] process(byte[] image, int direction, int mode);
    }

    /** The focus row chosen for the range in use. */
    public static class RowSelector {
        public int row;

        public void select(byte index) {
            row = index & 255;
        }
    }

    public static class Counter {
        public int count;
    }

    public interface FrameListener {
        void onFrame(FrameInfo frame);
    }
}
