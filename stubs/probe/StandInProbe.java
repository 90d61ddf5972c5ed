/*
 * Stand-in for the DM-1L probe, the Wi-Fi ultrasound probe this app works with. The device is not
 * available here, so this plain Java program plays it on this machine's loopback address for the
 * app and its tests. It speaks the app's link framing (app.frame.process.AppInitializer): a message
 * is one kind byte, a 4-byte big-endian length and the payload.
 *
 * It sends its hello (name and kind, both settable), then a status header ('Z' 0xA5) every frame
 * period and, while scanning, a frame made from a picture (a PNG/JPEG file, or a built-in picture):
 * grey B-mode lines resampled from it, colour velocity (red minus blue) and power (colour
 * saturation) in the layout of the chosen kind, and in PW mode a Doppler spectrum of the picture
 * (picture columns as spectra) with the IQ echo ensembles that give that spectrum. It applies the
 * app's headers ('W' 0x75 mode and level, 'X' 0x85 colour box, 'Y' 0x95 settings; blocks whose
 * 16 bytes do not sum to 0 are rejected) and commands (freeze, Wi-Fi channel, enhance level, line
 * index), records them for tests, and can send the JSON texts 'pw_flow', 'pw_flow_angle' and
 * 'duman_upsidedown'. A kind 1 probe tells its flow angle ('pw_flow_angle') with its first PW
 * frame after it connects or switches to PW, and only a kind 1 probe sends 'pw_flow' (the app reads
 * both into the PW frame of FrameProcessor).
 *
 * Kind 1 probes are decoded by the app's FrameProcessor (colour as one 256-byte row per beam line),
 * kind 2 probes by its ParamCodec (colour as 16 sampled lines of the full sample width).
 *
 * Usage: java probe.StandInProbe [--port N] [--name NAME] [--kind 1|2] [--mode B|BM|COLOR|POWER|PW]
 *        [--picture FILE] [--serial S] [--channel N] [--fps N] [--harmonic] [--upside-down]
 *        [--flow-every N]
 */
package probe;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInProbe {

    public static final int DEFAULT_PORT = 7117;

    /** Frame types of the modes: B, B/M, colour, power, PW. */
    public static final int B = 0, BM = 1, COLOR = 5, POWER = 6, PW = 7;

    /** The device's PW pulse repetition frequencies, Hz, chosen by the 'Y' block's range index. */
    static final int[] PRF = {1000, 2000, 3000, 4000, 5000, 6000, 8000, 10000};
    static final String DEPTHS = "20,30,40,50,60,80";
    static final float[] DEPTH_MM = {20, 30, 40, 50, 60, 80};
    /** Doppler transmit frequency, MHz, and half the speed of sound, cm/s. */
    static final float DOPPLER_MHZ = 5.0f, HALF_SOUND_CM_S = 78000f;

    // what the device is
    public volatile String name;
    public volatile int kind;
    public volatile String serial = "DM1L-000001";
    public volatile int channel = 149;
    public volatile int lines = 128, samples = 512;
    public volatile int framesPerSecond = 20;
    public volatile boolean harmonic;

    // what it runs
    public volatile int mode = B;
    public volatile boolean live = true;
    public volatile int level = 60;
    public volatile int headerMode;
    public volatile int enhance;
    public volatile int gain = 60;
    public volatile int dynamicRange = 60;
    public volatile int depthIndex = 2;
    public volatile int lineIndex = 64;
    public volatile int flowEvery;
    public volatile int angle = 60;
    /** The flow angle goes out after the next PW frame (the app reads it into the PW frame on screen). */
    volatile boolean angleDue;
    /** Tell the app at each connection that the probe is upside down. */
    public volatile boolean upsideDownOnConnect;

    // kind 1 colour box and settings ('X', 'Y' blocks)
    volatile int rangeStart = 64, rangeLength = 64, firstLine = 48, lastLine = 79;
    volatile int scanChannel = 1, halfDepth = 128, thickness = 16, rangeIndex = 2;
    // kind 2 colour box and PW gate ('X', 'Y' packets)
    volatile int curveOffset = 126, curveWidth = 36;
    volatile int[] curvePoints = new int[16];
    volatile int blockLevel = 64, blockPosition = 128, blockWidth = 32;

    // what the app sent, for tests
    public final List<byte[]> headers = new CopyOnWriteArrayList<>();
    public final List<byte[]> xBlocks = new CopyOnWriteArrayList<>();
    public final List<byte[]> yBlocks = new CopyOnWriteArrayList<>();
    public final List<Integer> freezeRequests = new CopyOnWriteArrayList<>();
    public final List<Integer> channels = new CopyOnWriteArrayList<>();
    public final List<Integer> enhanceLevels = new CopyOnWriteArrayList<>();
    public final List<Integer> indexes = new CopyOnWriteArrayList<>();
    public volatile int rejectedBlocks;
    public volatile int framesSent;
    public volatile int connections;

    final int port;
    final BufferedImage picture;
    // the picture resampled to lines x samples
    byte[] grey;
    byte[] velocity;
    byte[] power;

    ServerSocket server;
    volatile Socket client;
    volatile DataOutputStream out;
    Thread acceptThread;
    volatile boolean running;
    volatile boolean headerSeen;
    int sequence;
    int spectrumColumn;
    int pwFrames;
    final Random random = new Random(1);

    /**
     * @param port    port on the loopback address; 0 takes a free one (see getPort)
     * @param name    the name the hello reports
     * @param kind    1 (FrameProcessor probe) or 2 (ParamCodec probe)
     * @param picture the picture frames are made from; null for the built-in one
     */
    public StandInProbe(int port, String name, int kind, BufferedImage picture) {
        this.port = port;
        this.name = name;
        this.kind = kind;
        this.picture = picture != null ? picture : builtInPicture();
        for (int i = 0; i < 16; i++) {
            curvePoints[i] = 48 + i * 2;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT, kind = 1, fps = 20, flowEvery = 0, channel = 149;
        String name = "DM-1L", serial = "DM1L-000001";
        int mode = B;
        BufferedImage picture = null;
        boolean harmonic = false, upsideDown = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--name": name = args[++i]; break;
                case "--kind": kind = Integer.parseInt(args[++i]); break;
                case "--mode": mode = modeOf(args[++i]); break;
                case "--picture": picture = ImageIO.read(new File(args[++i])); break;
                case "--serial": serial = args[++i]; break;
                case "--channel": channel = Integer.parseInt(args[++i]); break;
                case "--fps": fps = Integer.parseInt(args[++i]); break;
                case "--flow-every": flowEvery = Integer.parseInt(args[++i]); break;
                case "--harmonic": harmonic = true; break;
                case "--upside-down": upsideDown = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInProbe probe = new StandInProbe(port, name, kind, picture);
        probe.mode = mode;
        probe.serial = serial;
        probe.channel = channel;
        probe.framesPerSecond = fps;
        probe.flowEvery = flowEvery;
        probe.harmonic = harmonic;
        probe.upsideDownOnConnect = upsideDown;
        probe.start();
        System.out.println("stand-in probe " + name + " (kind " + kind + ") listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + probe.getPort());
    }

    public static int modeOf(String text) {
        switch (text.toUpperCase(Locale.ROOT)) {
            case "B": return B;
            case "BM": case "B/M": return BM;
            case "COLOR": case "COLOUR": return COLOR;
            case "POWER": case "PDI": return POWER;
            case "PW": return PW;
            default: throw new IllegalArgumentException("unknown mode " + text);
        }
    }

    public synchronized void start() throws IOException {
        makeImages();
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        running = true;
        acceptThread = new Thread(this::acceptLoop, "stand-in-probe");
        acceptThread.start();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
            Socket c = client;
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Switches the mode; a kind 1 probe then tells the flow angle with its first PW frame. */
    public void setMode(int mode) {
        this.mode = mode;
        angleDue = mode == PW;
    }

    /** Sends the flow angle of the PW gate. */
    public void sendAngle(int angle) {
        this.angle = angle;
        sendJson("{'pw_flow_angle': {'angle': " + angle + "}}");
    }

    /** Tells the app that the probe is held upside down (true) or upright. */
    public void sendUpsideDown(boolean upsideDown) {
        sendJson("{'duman_upsidedown': " + upsideDown + "}");
    }

    /**
     * Sends the flow measured at the PW gate: the vessel diameter is the lumen around the gate on
     * the PW line (out to the bright walls above and below it), the flow speed the highest velocity
     * in the last spectra, the volume of flow the lumen's cross-section times half that speed (the
     * mean of a parabolic profile).
     */
    public void sendPwFlow() {
        float mmPerSample = DEPTH_MM[Math.min(depthIndex, DEPTH_MM.length - 1)] / samples;
        float diameterMm = lumenSamples() * mmPerSample;
        float speed = peakVelocity();
        float areaCm2 = (float) (Math.PI * diameterMm * diameterMm / 400.0);
        float volume = areaCm2 * speed / 2f * 60f;
        sendJson(String.format(Locale.ROOT,
                "{'pw_flow': {'vesssel_diameter':'%.1f','volume_of_flow':'%.1f','flow_speed':'%.1f'}}",
                diameterMm, volume, speed));
    }

    public void sendJson(String text) {
        send('J', text.getBytes(StandardCharsets.UTF_8));
    }

    void acceptLoop() {
        while (running) {
            try (Socket s = server.accept()) {
                client = s;
                connections++;
                serve(s);
            } catch (IOException e) {
                // the app left, or the probe stops
            } finally {
                out = null;
                client = null;
            }
        }
    }

    void serve(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        headerSeen = false;
        String hello = "name=" + name + "\nkind=" + kind + "\nserial=" + serial + "\nchannel=" + channel
                + "\nenhance=" + enhance + "\nlevel=" + level + "\nlines=" + lines + "\nsamples=" + samples
                + "\ndepths=" + DEPTHS + "\nfrequency=7.0\nharmonic=10.0\ndoppler=" + DOPPLER_MHZ + "\nsteer=true\n"
                // beam lines as far apart as picture columns are at the depth the picture is shown at first
                + "spacing=" + DEPTH_MM[depthIndex] * (picture.getWidth() - 1) / (picture.getHeight() - 1) / (lines - 1) + "\n";
        send('H', hello.getBytes(StandardCharsets.UTF_8));
        if (upsideDownOnConnect) {
            sendUpsideDown(true);
        }
        angleDue = mode == PW;
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        Thread reader = new Thread(() -> readLoop(in), "stand-in-probe-reader");
        reader.setDaemon(true);
        reader.start();
        long period = 1000L / Math.max(1, framesPerSecond);
        while (running && !s.isClosed() && reader.isAlive()) {
            long t0 = System.currentTimeMillis();
            sendStatus();
            if (live && headerSeen) {
                sendFrame();
            }
            long wait = period - (System.currentTimeMillis() - t0);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    void send(int kind, byte[] payload) {
        DataOutputStream o = out;
        if (o == null) {
            return;
        }
        synchronized (o) {
            try {
                o.write(kind);
                o.writeInt(payload.length);
                o.write(payload);
                o.flush();
            } catch (IOException e) {
                try {
                    Socket c = client;
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }

    void readLoop(DataInputStream in) {
        try {
            while (true) {
                int k = in.read();
                if (k < 0) {
                    return;
                }
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (k == 'T') {
                    onHeader(payload);
                } else if (k == 'K') {
                    onCommand(payload);
                }
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    void onCommand(byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p);
        int op = b.get();
        int value = b.getInt();
        switch (op) {
            case 'F':
                freezeRequests.add(value);
                live = value == 0;
                break;
            case 'W':
                channels.add(value);
                // the radio changes channel when the probe restarts: the next hello reports it
                channel = value;
                break;
            case 'E':
                enhanceLevels.add(value);
                enhance = value;
                break;
            case 'I':
                indexes.add(value);
                lineIndex = value;
                break;
        }
    }

    static boolean checksumOk(byte[] p, int at) {
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += p[at + i] & 255;
        }
        return (sum & 255) == 0;
    }

    void onHeader(byte[] p) {
        headers.add(p);
        if (p.length >= 4 && p[0] == 'W' && p[1] == 0x75) {
            if ((p[2] & 0x10) != 0) {
                headerMode = p[2] & 3;
            }
            if ((p[3] & 0x80) != 0) {
                level = p[3] & 127;
            }
        }
        int at = 4;
        while (at + 16 <= p.length) {
            boolean x = p[at] == 'X' && p[at + 1] == (byte) 0x85;
            boolean y = p[at] == 'Y' && p[at + 1] == (byte) 0x95;
            int size = x && kind == 2 ? 32 : 16;
            if (!(x || y) || at + size > p.length) {
                break;
            }
            byte[] block = new byte[size];
            System.arraycopy(p, at, block, 0, size);
            at += size;
            if (!checksumOk(block, 0)) {
                rejectedBlocks++;
                continue;
            }
            if (x) {
                xBlocks.add(block);
                applyX(block);
            } else {
                yBlocks.add(block);
                applyY(block);
            }
        }
        headerSeen = true;
    }

    void applyX(byte[] b) {
        if (kind == 1) {
            rangeStart = b[4] & 255;
            rangeLength = b[5] & 255;
            depthIndex = Math.min(b[6] & 255, DEPTH_MM.length - 1);
            firstLine = b[12] & 255;
            lastLine = b[13] & 255;
        } else {
            curveOffset = b[4] & 255;
            curveWidth = b[5] & 255;
            int[] points = new int[16];
            for (int i = 0; i < 16; i++) {
                points[i] = b[16 + i] & 255;
            }
            curvePoints = points;
        }
    }

    void applyY(byte[] b) {
        if (kind == 1) {
            scanChannel = b[4] & 255;
            halfDepth = b[6] & 255;
            thickness = b[7] & 255;
            rangeIndex = Math.min(b[11] & 255, PRF.length - 1);
        } else {
            blockLevel = b[4] & 255;
            blockPosition = b[6] & 255;
            blockWidth = b[7] & 255;
        }
    }

    void sendStatus() {
        int flags = (live ? 1 : 0) | (harmonic ? 2 : 0) | (mode << 4);
        send('Z', new byte[]{'Z', (byte) 0xA5, (byte) flags, (byte) (level & 127), (byte) gain,
                (byte) depthIndex, (byte) dynamicRange, 0});
    }

    void sendFrame() {
        int type = mode;
        byte[] image = bModeImage();
        byte[] extra = null;
        if (type == COLOR || type == POWER) {
            extra = kind == 1 ? colourLines(type == COLOR) : colourRows(type == COLOR);
        } else if (type == PW) {
            extra = spectrum();
            pwFrames++;
            if (flowEvery > 0 && pwFrames % flowEvery == 0 && kind == 1) {
                sendPwFlow();
            }
        }
        int extraLength = extra == null ? 0 : extra.length;
        ByteBuffer b = ByteBuffer.allocate(13 + image.length + extraLength);
        b.put((byte) (scanChannel & 15)).putInt(sequence++).putInt(image.length).put(image).putInt(extraLength);
        if (extra != null) {
            b.put(extra);
        }
        send('F', b.array());
        framesSent++;
        if (type == PW && angleDue && kind == 1) {
            angleDue = false;
            sendAngle(angle);
        }
    }

    /**
     * The picture as lines x samples of grey, with the echo amplitude scaled by the output level
     * (60 = as the picture is) and the gain (60 dB = as it is), and the edges along each line
     * sharpened by a quarter per enhance level.
     */
    byte[] bModeImage() {
        float scale = level / 60f * (float) Math.pow(10, (gain - 60) / 20.0);
        float sharpen = enhance * 0.25f;
        byte[] img = new byte[lines * samples];
        for (int l = 0; l < lines; l++) {
            for (int s = 0; s < samples; s++) {
                int g = grey[l * samples + s] & 255;
                int before = grey[l * samples + Math.max(0, s - 1)] & 255;
                int after = grey[l * samples + Math.min(samples - 1, s + 1)] & 255;
                float v = (g + sharpen * (g - (before + after) / 2f)) * scale;
                img[l * samples + s] = (byte) Math.max(0, Math.min(255, Math.round(v)));
            }
        }
        return img;
    }

    /** Kind 1 colour: one 256-byte row per beam line firstLine..lastLine, samples at every second picture sample. */
    byte[] colourLines(boolean signed) {
        int first = Math.min(firstLine, lines - 1), last = Math.min(Math.max(lastLine, first), lines - 1);
        int rows = last - first + 1;
        byte[] data = new byte[rows * 256];
        int end = Math.min(255, rangeStart + rangeLength);
        for (int r = 0; r < rows; r++) {
            int line = first + r;
            for (int x = rangeStart; x <= end; x++) {
                int s = Math.min(samples - 1, x * 2);
                data[r * 256 + x] = (signed ? velocity : power)[line * samples + s];
            }
        }
        return data;
    }

    /** Kind 2 colour: 16 rows of the full sample width, row i on beam line points[i], even samples of the box. */
    byte[] colourRows(boolean signed) {
        int[] points = curvePoints;
        int startX = (curveOffset + 2) * 2;
        int endX = Math.min(samples - 1, startX + (curveWidth - 4) * 2);
        byte[] data = new byte[16 * samples];
        for (int i = 0; i < 16; i++) {
            int line = Math.min(points[i], lines - 1);
            for (int x = startX; x <= endX; x += 2) {
                data[i * samples + x] = (signed ? velocity : power)[line * samples + x];
            }
        }
        return data;
    }

    /**
     * PW data: 8 spectral lines of 512 bytes (4 spectra of 128 bins each; unused lines all 0xFF),
     * then 24 echo ensembles of 128 IQ samples (16-bit little-endian I and Q) whose spectra are the
     * same 24 columns. A column is a picture column (moving one column per spectrum) read as
     * velocities: the top row is the fastest flow toward the probe, the bottom row the fastest
     * away; bins are in FFT order (0 zero flow, 1..63 toward, 64..127 away).
     */
    byte[] spectrum() {
        int used = 6;
        byte[] data = new byte[4096 + 24 * 512];
        for (int i = used * 512; i < 4096; i++) {
            data[i] = (byte) 0xFF;
        }
        int w = picture.getWidth();
        for (int c = 0; c < 24; c++) {
            int column = (spectrumColumn + c) % w;
            float[] amplitude = new float[128];
            for (int k = 0; k < 128; k++) {
                int g = Math.min(254, columnGrey(column, k));
                data[c * 128 + k] = (byte) g;
                // the grey level spans 50 dB of echo power
                amplitude[k] = (float) Math.pow(10, g * 50.0 / 255.0 / 20.0);
            }
            writeEnsemble(data, 4096 + c * 512, amplitude);
        }
        spectrumColumn = (spectrumColumn + 24) % w;
        return data;
    }

    /** Grey of picture column x at the row of FFT bin k. */
    int columnGrey(int x, int k) {
        int v = k < 64 ? k : k - 128;
        int h = picture.getHeight();
        int y = (63 - v) * (h - 1) / 127;
        return luminance(picture.getRGB(x, y));
    }

    /** 128 complex samples that are the sum of one tone per bin with these amplitudes, at random phases. */
    void writeEnsemble(byte[] data, int at, float[] amplitude) {
        double[] re = new double[128], im = new double[128];
        for (int k = 0; k < 128; k++) {
            double phase = random.nextDouble() * 2 * Math.PI;
            for (int n = 0; n < 128; n++) {
                double a = 2 * Math.PI * k * n / 128 + phase;
                re[n] += amplitude[k] * Math.cos(a);
                im[n] += amplitude[k] * Math.sin(a);
            }
        }
        double peak = 1;
        for (int n = 0; n < 128; n++) {
            peak = Math.max(peak, Math.max(Math.abs(re[n]), Math.abs(im[n])));
        }
        double scale = 30000 / peak;
        ByteBuffer b = ByteBuffer.wrap(data, at, 512).order(ByteOrder.LITTLE_ENDIAN);
        for (int n = 0; n < 128; n++) {
            b.putShort((short) Math.round(re[n] * scale));
            b.putShort((short) Math.round(im[n] * scale));
        }
    }

    /** Samples between the walls (grey above 180) above and below the gate on the PW line. */
    int lumenSamples() {
        int line = Math.max(0, Math.min(kind == 1 ? lineIndex : blockLevel, lines - 1));
        int gate = Math.max(0, Math.min(kind == 1 ? halfDepth * 2 : blockPosition * 2, samples - 1));
        int top = gate, bottom = gate;
        while (top > 0 && (grey[line * samples + top - 1] & 255) <= 180) {
            top--;
        }
        while (bottom < samples - 1 && (grey[line * samples + bottom + 1] & 255) <= 180) {
            bottom++;
        }
        return bottom - top + 1;
    }

    /** Highest velocity, cm/s, with echo in the last 24 spectra (grey above a quarter). */
    float peakVelocity() {
        int w = picture.getWidth();
        int top = 0;
        for (int c = 0; c < 24; c++) {
            int column = (spectrumColumn - 24 + c + w * 2) % w;
            for (int k = 1; k < 64; k++) {
                if (columnGrey(column, k) > 64) {
                    top = Math.max(top, k);
                }
            }
        }
        // bin k is a Doppler shift of k * PRF / 128 Hz, a velocity of shift * (c / 2) / f0
        float shiftPerBin = PRF[rangeIndex] / 128f;
        return top * shiftPerBin * HALF_SOUND_CM_S / (DOPPLER_MHZ * 1e6f);
    }

    static int luminance(int rgb) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
    }

    /** Resamples the picture to lines x samples: grey, velocity (red minus blue, signed) and power (saturation). */
    void makeImages() {
        int w = picture.getWidth(), h = picture.getHeight();
        grey = new byte[lines * samples];
        velocity = new byte[lines * samples];
        power = new byte[lines * samples];
        for (int l = 0; l < lines; l++) {
            int x = lines > 1 ? l * (w - 1) / (lines - 1) : 0;
            for (int s = 0; s < samples; s++) {
                int y = samples > 1 ? s * (h - 1) / (samples - 1) : 0;
                int rgb = picture.getRGB(x, y);
                int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                int i = l * samples + s;
                grey[i] = (byte) luminance(rgb);
                velocity[i] = (byte) Math.max(-127, Math.min(127, (r - b) / 2));
                power[i] = (byte) (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)));
            }
        }
    }

    /**
     * A 256 x 256 picture: grey that brightens with depth and across, a bright band (a vessel
     * wall), and inside it a red and a blue disc (flow toward and away from the probe).
     */
    static BufferedImage builtInPicture() {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                int g = 30 + y * 120 / 255 + x * 40 / 255;
                if (Math.abs(y - 128) > 40 && Math.abs(y - 128) < 48) {
                    g = 220;
                }
                int rgb = (g << 16) | (g << 8) | g;
                double red = Math.hypot(x - 90, y - 128), blue = Math.hypot(x - 170, y - 128);
                if (red < 30) {
                    rgb = (230 << 16) | (40 << 8) | 30;
                } else if (blue < 30) {
                    rgb = (30 << 16) | (60 << 8) | 230;
                }
                img.setRGB(x, y, rgb);
            }
        }
        return img;
    }
}
