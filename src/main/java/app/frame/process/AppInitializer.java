package app.frame.process;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The probe link. InitThread connects to the probe at the address in AppPrefs, accepts it when its
 * name starts with one of deviceNames, makes the codec and scan state for the kind of probe it is,
 * and then reads what the probe sends until the link drops, when it tries again.
 *
 * Framing, both ways: a message is one kind byte, a 4-byte big-endian length and the payload.
 * Probe to app: 'H' hello (UTF-8 key=value lines: name, kind, serial, channel, enhance, level,
 * lines, samples, depths, frequency, harmonic, doppler, steer, spacing), 'Z' status (CodecBase),
 * 'F' frame block (CodecBase.PacketParser), 'J' JSON text. App to probe: 'T' the header of a step
 * (CodecBase.getFrameWithHeaders: base header and any 'X' 0x85 / 'Y' 0x95 blocks), 'K' command
 * (CodecUtil). Kind 1 probes are decoded by FrameProcessor, kind 2 probes by ParamCodec.
 */
public class AppInitializer {

    static final int CONNECT_TIMEOUT_MS = 2000;
    static final int RETRY_MS = 2000;

    static AppInitializer instance;

    public List<ProbeCallback> listeners = new CopyOnWriteArrayList<>();
    /** Names of the probes the app works with; a probe is accepted when its name starts with one. */
    public String[] deviceNames = new String[0];
    public InitThread initThread;
    public CodecUtil codec;
    public ImageState imageState;

    AppInitializer(Context context) {
        AppPrefs.getInstance(context);
    }

    /** Makes the link's owner at application start (with the application context). */
    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized AppInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new AppInitializer(context);
        }
        return instance;
    }

    void report(int what, Object value) {
        for (ProbeCallback listener : listeners) {
            listener.deliver(what, value);
        }
    }

    boolean isAccepted(String name) {
        for (String deviceName : deviceNames) {
            if (name != null && name.startsWith(deviceName)) {
                return true;
            }
        }
        return false;
    }

    static byte[] readPayload(DataInputStream in) throws IOException {
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return payload;
    }

    static Map<String, String> parseHello(byte[] payload) {
        Map<String, String> hello = new HashMap<>();
        for (String line : new String(payload, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                hello.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return hello;
    }

    /** Sends the header of one step and keeps it as the settings the next frames are made with. */
    static void sendHeader(CodecBase codec, int step) {
        byte[] header = codec.getFrameWithHeaders(step);
        codec.ispParams = header;
        codec.send('T', header);
    }

    /**
     * An upside-down probe: the image is shown mirrored (the viewers take the text themselves), and
     * FrameProcessor sends lines and channels reflected.
     */
    static void followMirror(CodecBase codec, String text) {
        if (!text.contains("'duman_upsidedown':")) {
            return;
        }
        try {
            boolean flipped = new JSONObject(text).getBoolean("duman_upsidedown");
            if (codec instanceof FrameProcessor) {
                FrameProcessor processor = (FrameProcessor) codec;
                processor.headerParams.mirrored = flipped;
                processor.headerParams.dirty = true;
                processor.settingParams.mirrored = flipped;
                processor.settingParams.dirty = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The flow angle the probe measured at the PW gate: the PW frames made from now on carry it. */
    static void followAngle(CodecBase codec, String text) {
        if (!text.contains("'pw_flow_angle':")) {
            return;
        }
        try {
            codec.state.flowAngle = new JSONObject(text).getJSONObject("pw_flow_angle").getInt("angle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class InitThread extends Thread {

        volatile Socket socket;

        public InitThread() {
            super("probe-link");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    session();
                } catch (IOException e) {
                    // no probe at the address, or the link dropped: try again
                }
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Stops the link: the thread ends and the socket is closed. */
        @Override
        public void interrupt() {
            super.interrupt();
            closeSocket();
        }

        void closeSocket() {
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        void session() throws IOException {
            AppPrefs prefs = AppPrefs.getInstance(null);
            Socket s = new Socket();
            socket = s;
            CodecBase session = null;
            Thread writer = null;
            try {
                s.connect(new InetSocketAddress(prefs.getProbeHost(), prefs.getProbePort()), CONNECT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                OutputStream out = new BufferedOutputStream(s.getOutputStream());

                if (in.read() != 'H') {
                    return;
                }
                Map<String, String> hello = parseHello(readPayload(in));
                String kind = hello.get("kind");
                if (!isAccepted(hello.get("name")) || !("1".equals(kind) || "2".equals(kind))) {
                    report(ProbeCallback.CONNECTION, false);
                    return;
                }

                ImageState state;
                CodecBase c;
                if ("1".equals(kind)) {
                    state = new ScanData();
                    FrameProcessor processor = new FrameProcessor();
                    processor.filterConfig = new FilterConfig();
                    c = processor;
                } else {
                    state = new ImageStateImpl();
                    c = new ParamCodec();
                }
                state.fill(hello);
                c.state = state;
                c.enhanceLevel = Integer.parseInt(hello.getOrDefault("enhance", "0"));
                c.curveLevel = Integer.parseInt(hello.getOrDefault("level", "60"));
                c.markerIndex = state.dimensions.width / 2;
                if (c instanceof FrameProcessor) {
                    FrameProcessor processor = (FrameProcessor) c;
                    processor.settingParams.channelCount = state.getChannelCount();
                    processor.headerParams.lineCount = (byte) state.dimensions.width;
                }
                c.frameListener = frame -> {
                    c.previewCount++;
                    state.updating = true;
                    // What the frame was made with: its labels show these, and frames made with
                    // enhancement on go to EnhanceViewer (EmptyFrame.isEnhance).
                    frame.gain = c.getFrameGain();
                    if (frame instanceof EmptyFrame) {
                        EmptyFrame made = (EmptyFrame) frame;
                        made.enhance = c.enhanceLevel;
                        made.highFreq = state.harmonic;
                        made.dynamicRange = state.dynamicRange;
                    }
                    report(ProbeCallback.FRAME, frame);
                };

                BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
                writer = new Thread("probe-link-writer") {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                out.write(outbox.take());
                                if (outbox.isEmpty()) {
                                    out.flush();
                                }
                            }
                        } catch (InterruptedException | IOException e) {
                            closeSocket();
                        }
                    }
                };
                writer.setDaemon(true);
                writer.start();
                c.outbox = outbox;

                codec = c;
                imageState = state;
                session = c;
                c.onSessionState(true);
                c.syncSettings(true);
                report(ProbeCallback.INFO, state);
                report(ProbeCallback.CONNECTION, true);

                int step = 0;
                boolean reported = false;
                boolean live = false;
                sendHeader(c, step++);
                while (true) {
                    int messageKind = in.read();
                    if (messageKind < 0) {
                        return;
                    }
                    byte[] payload = readPayload(in);
                    switch (messageKind) {
                        case 'Z':
                            c.onHeaderReceived(payload);
                            if (!reported || state.live != live) {
                                reported = true;
                                live = state.live;
                                report(ProbeCallback.FREEZE, live);
                            }
                            sendHeader(c, step++);
                            break;
                        case 'F':
                            c.mipiCounter.count++;
                            c.onFrameReceived(payload);
                            break;
                        case 'J':
                            String text = new String(payload, StandardCharsets.UTF_8);
                            followMirror(c, text);
                            followAngle(c, text);
                            report(ProbeCallback.DATA, text);
                            break;
                    }
                }
            } finally {
                if (session != null) {
                    session.outbox = null;
                    session.onSessionState(false);
                }
                if (writer != null) {
                    writer.interrupt();
                }
                s.close();
                socket = null;
                if (session != null) {
                    report(ProbeCallback.RESET, null);
                    report(ProbeCallback.CONNECTION, false);
                }
            }
        }
    }
}
