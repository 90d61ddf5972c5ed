package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.frame.process.BitmapCache;
import app.frame.process.FrameInfo;
import app.frame.process.ImageState;
import app.frame.process.RsImageFilter;

/**
 * The scan converter's rules on small known frames: the grey image comes out as the frame, measured in millimetres;
 * colour and power show inside the steered box in their maps' colours and nothing shows outside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {

    static final int LINES = 8, SAMPLES = 16;

    /**
     * A frame of 8 lines 1 mm apart, 16 samples each, 12 mm deep (0.75 mm a sample), on a view of 700 x 1000 pixels,
     * more than the converter's grid, so view pixels and grid pixels differ. Its grey rises 20 a line and 4 a sample.
     */
    static BitmapCache converter(FrameInfo frame) {
        ImageState state = new ImageState();
        state.dimensions.width = LINES;
        state.dimensions.height = SAMPLES;
        state.dimensions.lineSpacing = 1f;
        state.settings.depths = new float[]{12f};
        state.settings.depthCount = 1;
        frame.imageState = state;
        frame.imageData = new byte[LINES * SAMPLES];
        for (int l = 0; l < LINES; l++) {
            for (int s = 0; s < SAMPLES; s++) {
                frame.imageData[l * SAMPLES + s] = (byte) (40 + 20 * l + 4 * s);
            }
        }
        BitmapCache cache = BitmapCache.get("GENERAL_VIEW_DSCOR");
        cache.setSize(700, 1000);
        cache.load(frame);
        return cache;
    }

    /** B-mode: every pixel inside the scan is the frame's grey at its line and sample, outside it black. */
    @Test
    public void scanConversionGivesTheFrameBackAndItsMillimetres() {
        FrameInfo frame = new FrameInfo();
        BitmapCache cache = converter(frame);
        USImageView view = new USImageView(RuntimeEnvironment.getApplication(), null);
        view.load(frame, 0, false, false);
        Bitmap image = view.bitmap;

        BitmapCache.Point first = cache.mapPoint(new BitmapCache.Point(0, 0));
        BitmapCache.Point last = cache.mapPoint(new BitmapCache.Point(LINES - 1, SAMPLES - 1));
        // 7 mm across the lines, 15 samples of 0.75 mm down them
        assertEquals(7f, (last.x - first.x) * cache.getScale(), 0.02f);
        assertEquals(11.25f, (last.y - first.y) * cache.getScale(), 0.02f);

        int inside = 0, outside = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // this grid pixel's line and sample (view pixels are grid pixels times the scale)
                float line = (x * cache.scale - first.x) / (last.x - first.x) * (LINES - 1);
                float sample = (y * cache.scale - first.y) / (last.y - first.y) * (SAMPLES - 1);
                int pixel = image.getPixel(x, y);
                if (line >= 0.05f && line <= LINES - 1.05f && sample >= 0.05f && sample <= SAMPLES - 1.05f) {
                    float grey = 40 + 20 * line + 4 * sample;
                    assertEquals("grey at line " + line + " sample " + sample, grey, Color.red(pixel), 1.01f);
                    assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
                    inside++;
                } else if (line < -0.5f || line > LINES - 0.5f || sample > SAMPLES - 0.5f) {
                    assertEquals(Color.BLACK, pixel);
                    outside++;
                }
            }
        }
        assertTrue(inside > 100000 && outside > 10000);
    }

    /**
     * Colour: a box of lines 2..5, samples 4..11, steered -7 degrees; velocity +10 a sample on lines 2 and 3
     * (towards the probe), -10 a sample on lines 4 and 5. Each sample shows where the box outline puts it, positive in
     * the map bound at 14 and negative in the one at 13, entry (|v| - 1) / 2; around the box nothing shows.
     */
    @Test
    public void colourShowsInsideTheSteeredBoxInTheVelocityMaps() {
        BitmapCache cache = converter(new FrameInfo());
        byte[] velocity = new byte[4 * SAMPLES];
        for (int l = 2; l <= 5; l++) {
            for (int s = 4; s <= 11; s++) {
                velocity[(l - 2) * SAMPLES + s] = (byte) (l < 4 ? 10 * s : -10 * s);
            }
        }
        Bitmap colour = cache.filter.renderLutPass(velocity, 4, 11, 2, 5, -7, 1, false);
        assertBox(cache.filter, colour, -7, (l, s) -> {
            int v = l < 4 ? 10 * s : -10 * s;
            return (v > 0 ? RsImageFilter.lutAlternate : RsImageFilter.lutPrimary)[(Math.abs(v) - 1) / 2];
        });
    }

    /** Power: the same box steered +7 degrees, power 20 + 30 a line + 8 a sample, in the power map at 15. */
    @Test
    public void powerShowsInsideTheSteeredBoxInThePowerMap() {
        BitmapCache cache = converter(new FrameInfo());
        byte[] power = new byte[4 * SAMPLES];
        for (int l = 2; l <= 5; l++) {
            for (int s = 4; s <= 11; s++) {
                power[(l - 2) * SAMPLES + s] = (byte) (20 + 30 * (l - 2) + 8 * (s - 4));
            }
        }
        Bitmap colour = cache.filter.renderCurvePass(power, 4, 11, 2, 5, 7, 1);
        assertBox(cache.filter, colour, 7,
                (l, s) -> RsImageFilter.lutCurve[(20 + 30 * (l - 2) + 8 * (s - 4) - 1) / 2]);
    }

    interface Expected {
        int[] colour(int line, int sample);
    }

    /** Each line and sample of the frame at its steered place: its colour inside the box, transparent outside. */
    static void assertBox(RsImageFilter filter, Bitmap colour, int steer, Expected expected) {
        for (int l = 0; l < LINES; l++) {
            for (int s = 1; s < SAMPLES - 1; s++) {
                boolean inside = l >= 2 && l <= 5 && s >= 4 && s <= 11;
                // inside, a third of a step in from the box's edges, where the nearest sample is still this one
                RsImageFilter.Sample sample = new RsImageFilter.Sample();
                sample.index = inside ? Math.max(2.3, Math.min(4.7, l)) : l;
                sample.radius = inside ? Math.max(4.3, Math.min(10.7, s)) : s;
                RsImageFilter.Point at = filter.rotatePoint(sample, steer);
                int x = (int) Math.round(at.posX), y = (int) Math.round(at.posY);
                if (x < 0 || x >= colour.getWidth()) {
                    continue;
                }
                int pixel = colour.getPixel(x, y);
                String where = "line " + l + " sample " + s;
                if (inside) {
                    int[] c = expected.colour(l, s);
                    assertEquals(where, Color.argb(255, c[0], c[1], c[2]), pixel);
                } else if (l < 1 || l > 6 || s < 3 || s > 12) {
                    assertEquals(where, 0, Color.alpha(pixel));
                }
            }
        }
    }
}
