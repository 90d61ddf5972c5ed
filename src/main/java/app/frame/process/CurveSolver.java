package app.frame.process;

/**
 * Turns the Doppler echoes of the PW gate into spectrum columns. The codecs hand it the rows after
 * the spectral lines of a type 7 frame. Each 512-byte row is one ensemble of 128 complex samples,
 * I then Q as signed 16-bit little-endian values, taken at the pulse repetition frequency. A row
 * gives one column of 128 values in FFT order: bin 0 is zero velocity, bins 1..63 flow towards the
 * probe up to half the PRF, bins 64..127 flow away from it. The PW views draw the columns with this
 * order and move the baseline by shifting them circularly.
 */
public class CurveSolver {

    public static final CurveSolver instance = new CurveSolver();

    /** Samples per ensemble, and values per column. */
    public static final int SIZE = 128;
    /** Bytes of one ensemble row. */
    public static final int ROW = SIZE * 4;
    /** Range of the column values in dB: the strongest echo gives 1, this far below it gives 0. */
    public static final float DYNAMIC_RANGE_DB = 50f;
    /** The wall filter removes flow slower than this, in Hz of Doppler shift. */
    public static final float WALL_HZ = 50f;

    /** Pulse repetition frequency in Hz; 0 while unknown, which leaves only the zero bin filtered. */
    public int lineFrequency = 0;
    /** Strongest power seen since the last reset, in dB; the columns are scaled against it. */
    public float peakDb = Float.NEGATIVE_INFINITY;

    public final float[] window = new float[SIZE];

    public CurveSolver() {
        for (int i = 0; i < SIZE; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (SIZE - 1)));
        }
    }

    public synchronized void setLineFrequency(int lineFrequency) {
        this.lineFrequency = lineFrequency;
    }

    /**
     * Forgets the strongest echo, so the next sequence is scaled on its own.
     */
    public synchronized void reset() {
        peakDb = Float.NEGATIVE_INFINITY;
    }

    /**
     * Returns rows * 128 values from 0 to 1, one column of 128 per whole row of iq. Each ensemble has
     * its mean removed and a Hann window applied before a 128-point FFT; the power of every bin in
     * dB is then placed on the scale that ends at the strongest power seen since reset. Bins below
     * the wall filter are 0.
     */
    public synchronized float[] solve(byte[] iq) {
        int rows = iq.length / ROW;
        float[] out = new float[rows * SIZE];
        float[] re = new float[SIZE];
        float[] im = new float[SIZE];
        // Bins on each side of zero that the wall filter removes, always at least the zero bin.
        int wall = lineFrequency > 0 ? (int) (WALL_HZ * SIZE / lineFrequency) : 0;
        for (int r = 0; r < rows; r++) {
            float meanI = 0, meanQ = 0;
            for (int n = 0; n < SIZE; n++) {
                re[n] = sample(iq, r * ROW + n * 4);
                im[n] = sample(iq, r * ROW + n * 4 + 2);
                meanI += re[n];
                meanQ += im[n];
            }
            meanI /= SIZE;
            meanQ /= SIZE;
            for (int n = 0; n < SIZE; n++) {
                re[n] = (re[n] - meanI) * window[n];
                im[n] = (im[n] - meanQ) * window[n];
            }
            fft(re, im);
            for (int k = wall + 1; k < SIZE - wall; k++) {
                float db = (float) (10 * Math.log10(re[k] * re[k] + im[k] * im[k] + 1));
                out[r * SIZE + k] = db;
                peakDb = Math.max(peakDb, db);
            }
        }
        for (int r = 0; r < rows; r++) {
            for (int k = wall + 1; k < SIZE - wall; k++) {
                int i = r * SIZE + k;
                out[i] = Math.max(0, (out[i] - peakDb) / DYNAMIC_RANGE_DB + 1);
            }
        }
        return out;
    }

    static float sample(byte[] b, int i) {
        return (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
    }

    /**
     * In-place radix-2 FFT of SIZE points, X[k] = sum x[n] e^(-2 pi i k n / SIZE).
     */
    static void fft(float[] re, float[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double a = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    float wr = (float) Math.cos(a * k), wi = (float) Math.sin(a * k);
                    int p = i + k, q = i + k + len / 2;
                    float xr = re[q] * wr - im[q] * wi;
                    float xi = re[q] * wi + im[q] * wr;
                    re[q] = re[p] - xr;
                    im[q] = im[p] - xi;
                    re[p] += xr;
                    im[p] += xi;
                }
            }
        }
    }
}
