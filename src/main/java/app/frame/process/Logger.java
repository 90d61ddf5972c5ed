package app.frame.process;

import android.os.AsyncTask;

import app.annotation.PwExViewer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The PW spectrum log. The spectrum columns that CurveSolver makes for each PW frame are appended
 * to a log, one log per PW setting (the frame's index), in the order the frames are shown. A
 * frame's spectrum strip is the last STRIP_COLUMNS columns of its log up to and including its own,
 * so a frame recalled from the history is drawn again from the log, as it was when it came in.
 * The codecs switch the logger on only while PW frames flow; switching it off closes the log.
 */
public class Logger {

    public static final Logger instance = new Logger();

    /** Columns of the strip a PW view shows. */
    public static final int STRIP_COLUMNS = 256;
    /** Columns a log keeps; the oldest fall off the front. */
    public static final int LOG_COLUMNS = 32768;

    public boolean enabled = false;
    /** Index of the log opened last. */
    public int loadedIndex = -1;
    /** The open log, null while closed. Every open makes a new one, which ends the last worker. */
    public Reader reader;

    public final Map<Integer, SpectrumLog> logs = new HashMap<>();
    /** Curves waiting for the logger thread to append them to the open log. */
    public final ArrayDeque<float[]> queue = new ArrayDeque<>();

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            close();
        }
    }

    /**
     * Opens the log of a PW setting, a new one the first time the index is seen.
     */
    public synchronized void open(int index) {
        SpectrumLog log = logs.get(index);
        if (log == null) {
            log = new SpectrumLog();
            logs.put(index, log);
        }
        reader = new Reader(log);
        loadedIndex = index;
        notifyAll();
    }

    /**
     * Closes the open log; curves still waiting for it are dropped. The log itself is kept, so
     * frames of that setting can be drawn from it again.
     */
    public synchronized void close() {
        reader = null;
        queue.clear();
        notifyAll();
    }

    /**
     * Appends the curve to the log unless it is there already, and returns the strip that ends with
     * it.
     */
    public synchronized byte[] load(SpectrumLog log, float[] curve) {
        log.append(curve);
        return log.strip(log.ends.get(curve));
    }

    /**
     * The columns of one PW setting, 128 grey values each, and where each curve's columns end.
     */
    public static class SpectrumLog {
        public final ArrayList<byte[]> columns = new ArrayList<>();
        /** Columns dropped from the front, so positions stay the same as the log moves on. */
        public int dropped = 0;
        /** The column after each appended curve's last one, by curve. */
        public final Map<float[], Integer> ends = new WeakHashMap<>();

        public void append(float[] curve) {
            if (ends.containsKey(curve)) {
                return;
            }
            for (int c = 0; c + CurveSolver.SIZE <= curve.length; c += CurveSolver.SIZE) {
                byte[] column = new byte[CurveSolver.SIZE];
                for (int i = 0; i < CurveSolver.SIZE; i++) {
                    column[i] = (byte) (curve[c + i] * 255);
                }
                columns.add(column);
            }
            // A long log drops its oldest half at once rather than one column per curve.
            if (columns.size() > LOG_COLUMNS) {
                int n = columns.size() - LOG_COLUMNS / 2;
                columns.subList(0, n).clear();
                dropped += n;
            }
            ends.put(curve, dropped + columns.size());
        }

        /**
         * STRIP_COLUMNS columns ending before position end, oldest first; columns before the start
         * of the log, or dropped from it, are blank.
         */
        public byte[] strip(int end) {
            byte[] strip = new byte[STRIP_COLUMNS * CurveSolver.SIZE];
            for (int c = 0; c < STRIP_COLUMNS; c++) {
                int i = end - STRIP_COLUMNS + c - dropped;
                if (i >= 0 && i < columns.size()) {
                    System.arraycopy(columns.get(i), 0, strip, c * CurveSolver.SIZE, CurveSolver.SIZE);
                }
            }
            return strip;
        }
    }

    /**
     * One opening of a log; the logger thread serves it until the log is closed or opened again.
     */
    public static class Reader {
        public final SpectrumLog log;
        /** The logger thread serving this opening, null until it starts. */
        public Thread worker;

        public Reader(SpectrumLog log) {
            this.log = log;
        }
    }

    /**
     * Loads a PW frame's curve (data) into the open log through the logger thread, then gives the
     * frame that PwExViewer shows its strip and redraws the spectrum.
     */
    public class LoadTask extends AsyncTask<Integer, Void, byte[]> {
        public float[] data;

        @Override
        protected byte[] doInBackground(Integer... params) {
            synchronized (Logger.this) {
                Reader r = reader;
                if (r == null || data == null) {
                    return null;
                }
                // Until the logger thread has started, the task appends the curve itself.
                if (r.worker == null) {
                    r.log.append(data);
                } else if (!r.log.ends.containsKey(data)) {
                    queue.add(data);
                    Logger.this.notifyAll();
                }
                while (reader == r && !r.log.ends.containsKey(data)) {
                    try {
                        Logger.this.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return reader == r ? r.log.strip(r.log.ends.get(data)) : null;
            }
        }

        @Override
        protected void onPostExecute(byte[] strip) {
            PwExViewer viewer = PwExViewer.getInstance();
            if (strip != null && viewer.currentFrame != null && viewer.currentFrame.line.curve == data) {
                viewer.currentFrame.line.samples = strip;
                viewer.motionView2.invalidate();
            }
        }
    }
}
