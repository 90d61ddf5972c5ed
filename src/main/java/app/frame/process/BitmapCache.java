package app.frame.process;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

import com.mimero.dumanscanner_android.MyApplication;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The scan converter of one image view, kept by name ("GENERAL_VIEW_DSCOR" for the main image,
 * "BM_VIEW_DSCOR" for the B image of B/M and PW). It owns the RsImageFilter and sets it up for the
 * view's size and the probe's scan: the RenderScript context, the kernel script, the index tables,
 * the output bitmaps, and the upload of the geometry and the steered tables. It maps scan points
 * (x = beam line, y = sample) to view pixels and gives the scale in millimetres per view pixel.
 * <p>
 * The probe's lines are straight and parallel (tilt 99999 in the filter's geometry): the first and
 * last line lie lineSpacing * (lines - 1) mm apart and the samples of a line reach the depth shown
 * for the frame. The filter renders into a grid of at most GRID_MAX pixels a side, which the views
 * draw scaled by scale to fill themselves.
 */
public class BitmapCache {
    private static final HashMap<String, BitmapCache> caches = new HashMap<>();
    private static final int GRID_MAX = 512;
    // At or above this tilt RsImageFilter takes the lines as straight and parallel.
    static final double STRAIGHT_TILT = 99999.0;

    public RsImageFilter filter = new RsImageFilter();
    /** View pixels per grid pixel: the filter's bitmaps are drawn scaled by this. */
    public float scale = 1f;

    private int viewWidth, viewHeight;
    private int lines, samples;
    private float depth, lineSpacing;
    private boolean built = false;
    private Bitmap greyBar, colourBar, colourBarInverted, powerBar;

    public static synchronized BitmapCache get(String key) {
        BitmapCache cache = caches.get(key);
        if (cache == null) {
            cache = new BitmapCache();
            caches.put(key, cache);
        }
        return cache;
    }

    /** Sizes the cache for an image of w x h view pixels; sizes of 0 (no layout yet) are ignored. */
    public synchronized void setSize(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            viewHeight = h;
            built = false;
            build();
        }
    }

    /** Whether a view of w x h pixels can be drawn: it is laid out and the cache has been sized. */
    public synchronized boolean isSized(int w, int h) {
        return w > 0 && h > 0 && viewWidth > 0 && viewHeight > 0;
    }

    /**
     * Takes the scan of the frame: beam lines and samples per line from its state's dimensions,
     * the depth from the state's depth table at the frame's depth index.
     */
    public synchronized void load(FrameInfo frame) {
        ImageState state = frame.imageState;
        int l = state.dimensions.width;
        int s = state.dimensions.height;
        float d = state.settings.depths[frame.depthIndex];
        float spacing = state.dimensions.lineSpacing;
        if (l != lines || s != samples || d != depth || spacing != lineSpacing) {
            lines = l;
            samples = s;
            depth = d;
            lineSpacing = spacing;
            built = false;
        }
        build();
    }

    /**
     * Sets the filter up once both the view size and the scan are known: geometry, grid, tables,
     * allocations and bitmaps, then runs the geometry upload (index table) and the steered tables.
     */
    private void build() {
        if (built || viewWidth <= 0 || viewHeight <= 0 || lines < 2 || samples < 1 || depth <= 0) {
            return;
        }
        RsImageFilter f = filter;
        scale = Math.max(1f, Math.max(viewWidth, viewHeight) / (float) GRID_MAX);
        int gw = Math.max(3, (int) (viewWidth / scale));
        int gh = Math.max(3, (int) (viewHeight / scale));
        double aperture = lineSpacing * (lines - 1);
        f.width = lines;
        f.height = samples;
        f.gridWidth = gw;
        f.gridHeight = gh;
        f.tilt = STRAIGHT_TILT;
        f.span = aperture / STRAIGHT_TILT;
        f.scaleFactor = depth / samples;
        // The scan fits the grid, centred across it, sample 0 on the top row.
        f.baseRadius = Math.max(aperture / (gw - 1), depth / (gh - 1));
        f.origin.posX = (gw - 1) / 2.0;
        f.origin.posY = -STRAIGHT_TILT / f.baseRadius;

        if (f.renderScript == null) {
            f.renderScript = RenderScript.create(MyApplication.context);
            f.script = new RsKernelScript(f.renderScript);
        }
        RenderScript rs = f.renderScript;
        f.indexField = RsScriptField.create2D(rs, gw, gh);
        f.sourceField = RsScriptField.create2D(rs, gw, gh);
        f.colorField = RsScriptField.create2D(rs, gw, gh);
        f.weightField = RsScriptField.create2D(rs, gw, gh);
        f.outputField = RsScriptField.create2D(rs, gw, gh);
        Type rgba = Type.createXY(rs, Element.U8_4(rs), gw, gh);
        f.indexAlloc = Allocation.createTyped(rs, rgba);
        f.rgbaAlloc = Allocation.createTyped(rs, rgba);
        f.indexBitmap = Bitmap.createBitmap(gw, gh, Bitmap.Config.ARGB_8888);
        f.resultBitmap = Bitmap.createBitmap(gw, gh, Bitmap.Config.ARGB_8888);
        f.inputAllocation = Allocation.createSized(rs, Element.U8(rs), lines * samples);
        // The colour and power passes build their inputs and grids again at the new sizes.
        f.inputAlloc = null;
        f.inputAllocB = null;
        try {
            f.pendingTask = f.new ParamUploadTask();
            f.pendingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            f.pendingTask.get();
            AsyncTask task = f.new LutUploadTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        built = true;
    }

    /** View position of a scan point (x = beam line, y = sample). */
    public Point mapPoint(Point p) {
        RsImageFilter.Sample sample = new RsImageFilter.Sample();
        sample.index = p.x;
        sample.radius = p.y;
        RsImageFilter.Point grid = filter.project(sample);
        return new Point((float) (grid.posX * scale), (float) (grid.posY * scale));
    }

    /** View position of the point all beam lines start from. */
    public Point centerPoint() {
        return new Point((float) (filter.origin.posX * scale), (float) (filter.origin.posY * scale));
    }

    /** Millimetres per view pixel. */
    public float getScale() {
        return (float) (filter.baseRadius / scale);
    }

    /**
     * Grey bar of the B-mode image, white at the top: the kernel shows sample value v as grey v.
     */
    public Bitmap getBitmap(ImageState state) {
        if (greyBar == null) {
            int[] pixels = new int[2 * 256];
            for (int row = 0; row < 256; row++) {
                int v = 255 - row;
                pixels[row * 2] = pixels[row * 2 + 1] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
            greyBar = Bitmap.createBitmap(pixels, 2, 256, Bitmap.Config.ARGB_8888);
        }
        return greyBar;
    }

    /**
     * Colour bar of the velocity maps, the fastest flow towards the probe at the top and away at
     * the bottom; inverted swaps the two maps as RsImageFilter.renderLutPass does.
     */
    public Bitmap colorBar(boolean inverted) {
        Bitmap bar = inverted ? colourBarInverted : colourBar;
        if (bar == null) {
            int[][] positive = inverted ? RsImageFilter.lutPrimary : RsImageFilter.lutAlternate;
            int[][] negative = inverted ? RsImageFilter.lutAlternate : RsImageFilter.lutPrimary;
            int[] pixels = new int[2 * 128];
            for (int row = 0; row < 128; row++) {
                int[] c = row < 64 ? positive[63 - row] : negative[row - 64];
                pixels[row * 2] = pixels[row * 2 + 1] = 0xFF000000 | (c[0] << 16) | (c[1] << 8) | c[2];
            }
            bar = Bitmap.createBitmap(pixels, 2, 128, Bitmap.Config.ARGB_8888);
            if (inverted) {
                colourBarInverted = bar;
            } else {
                colourBar = bar;
            }
        }
        return bar;
    }

    /** Colour bar of the power map, the strongest at the top. */
    public Bitmap powerBar() {
        if (powerBar == null) {
            int[] pixels = new int[2 * 128];
            for (int row = 0; row < 128; row++) {
                int[] c = RsImageFilter.lutCurve[127 - row];
                pixels[row * 2] = pixels[row * 2 + 1] = 0xFF000000 | (c[0] << 16) | (c[1] << 8) | c[2];
            }
            powerBar = Bitmap.createBitmap(pixels, 2, 128, Bitmap.Config.ARGB_8888);
        }
        return powerBar;
    }

    /** A point in scan units (x = beam line, y = sample) or in view pixels. */
    public static class Point implements Serializable {
        public float x, y;

        public Point() {
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
