package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.annotation.ColorExamViewer;
import app.annotation.ColorFragment;
import app.annotation.EnhanceViewer;
import app.annotation.ExamViewerBase;
import app.annotation.GeneralViewer;
import app.frame.process.AppPrefs;
import app.frame.process.BaseFrame;
import app.frame.process.BitmapCache;
import app.frame.process.CurveFrame16;
import app.frame.process.RsImageFilter;
import probe.StandInProbe;

/**
 * The image viewers as the user sees them (B-mode, enhanced B-mode, colour and power Doppler for both
 * kinds of probe, the mirror): the app signed in, the stand-in probe playing a picture, the window drawn as the
 * screen draws it and read back at the picture's points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class ViewerTest extends ScannerTestSupport {

    /** Flow towards the probe (red) and away from it (blue): velocity (r - b) / 2 = +-90, power (max - min) 180. */
    static final int RED = 0xDC2828, BLUE = 0x283CDC;

    /** Grey that brightens with depth and to the right, a red stripe at x 72..127 and a blue one at x 128..183. */
    static final BufferedImage PICTURE = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);

    static {
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                int g = 40 + y * 140 / 255 + x * 60 / 255;
                PICTURE.setRGB(x, y, x >= 72 && x < 128 ? RED : x >= 128 && x < 184 ? BLUE : g * 0x10101);
            }
        }
    }

    /** Signed in with the stand-in playing the picture; returns once the given viewer shows frames. */
    MainActivity start(int kind, int mode, boolean harmonic, GeneralViewer viewer) throws Exception {
        startProbe("DM-1L", kind, mode, PICTURE).harmonic = harmonic;
        MainActivity main = startSignedIn();
        waitFor(viewer.getClass().getSimpleName() + " frames",
                () -> main.currentDisplay == viewer && main.scanHistory.size() > 2);
        return main;
    }

    /** Enhancement stepped down to 0 with btn_enh, the frames show in the general viewer as the picture. */
    @Test
    public void bModeShowsThePictureInTheGeneralViewer() throws Exception {
        MainActivity main = start(1, StandInProbe.B, false, EnhanceViewer.getInstance());
        for (int i = 0; i < 3; i++) {
            click(main.getWindow().getDecorView(), R.id.btn_enh);
        }
        GeneralViewer viewer = GeneralViewer.getInstance();
        waitFor("GeneralViewer frames", () -> main.currentDisplay == viewer && main.scanHistory.size() > 2);
        assertLabels(main, viewer);
        assertShowsPicture(main, viewer.imageView, false);
    }

    /** A harmonic probe with the default enhancement shows in the enhance viewer with ENH, DR, F and its MI and TIS. */
    @Test
    public void enhancedBModeShowsItsLevelAndHarmonicFrequency() throws Exception {
        EnhanceViewer viewer = EnhanceViewer.getInstance();
        MainActivity main = start(2, StandInProbe.B, true, viewer);
        assertLabels(main, viewer);
        assertEquals("ENH: 2", viewer.enhLabel.getText().toString());
        assertEquals("DR: 60", viewer.drLabel.getText().toString());
        assertEquals("F: H10.0 MHz", viewer.freqLabel.getText().toString());
        // B-mode output at 7 MHz (MI 0.8, TIS 0.4) sent at 10 MHz: MI x sqrt(7 / 10), TIS x 10 / 7
        assertEquals("MI: 0.67  TIS: 0.57", viewer.miLabel3.getText().toString());
        assertShowsPicture(main, viewer.imageView, false);
    }

    /** Colour Doppler, kind 1 probe. */
    @Test
    public void colourDopplerOfAFrameProcessorProbe() throws Exception {
        ColorExamViewer viewer = ColorExamViewer.getInstance();
        MainActivity main = start(1, StandInProbe.COLOR, false, viewer);
        assertOverlay(main, viewer, viewer.colorView, viewer.modeLabel, "Color");
    }

    /** Colour Doppler, kind 2 probe. */
    @Test
    public void colourDopplerOfAParamCodecProbe() throws Exception {
        ColorFragment viewer = ColorFragment.getInstance();
        MainActivity main = start(2, StandInProbe.COLOR, false, viewer);
        assertOverlay(main, viewer, viewer.colorView, viewer.modeLabel, "Color");
    }

    /** Power Doppler, kind 1 probe. */
    @Test
    public void powerDopplerOfAFrameProcessorProbe() throws Exception {
        ColorExamViewer viewer = ColorExamViewer.getInstance();
        MainActivity main = start(1, StandInProbe.POWER, false, viewer);
        assertOverlay(main, viewer, viewer.colorView, viewer.modeLabel, "PDI");
    }

    /** Power Doppler, kind 2 probe. */
    @Test
    public void powerDopplerOfAParamCodecProbe() throws Exception {
        ColorFragment viewer = ColorFragment.getInstance();
        MainActivity main = start(2, StandInProbe.POWER, false, viewer);
        assertOverlay(main, viewer, viewer.colorView, viewer.modeLabel, "PDI");
    }

    /** Colour then power Doppler, kind 2 probe of 640 samples per line: frames fused with the one before show flow over the whole box. */
    @Test
    public void colourAndPowerOfAParamCodecProbeWith640Samples() throws Exception {
        probe = new StandInProbe(0, "DM-1L", 2, PICTURE);
        probe.mode = StandInProbe.COLOR;
        probe.samples = 640;
        probe.start();
        AppPrefs.getInstance(null).prefs.edit().putString(AppPrefs.PROBE_HOST, "127.0.0.1")
                .putInt(AppPrefs.PROBE_PORT, probe.getPort()).commit();
        ColorFragment viewer = ColorFragment.getInstance();
        MainActivity main = startSignedIn();
        waitFor("colour frames", () -> main.currentDisplay == viewer && main.scanHistory.size() > 4);
        assertOverlay(main, viewer, viewer.colorView, viewer.modeLabel, "Color");
        probe.setMode(StandInProbe.POWER);
        waitFor("power frames", () -> main.scanHistory.stream().filter(r -> r.picture instanceof CurveFrame16).count() > 2);
        assertOverlay(main, viewer, viewer.colorView, viewer.modeLabel, "PDI");
    }

    /** The probe says it is upside down; the image shows mirrored left to right, however often it is drawn. */
    @Test
    public void upsideDownProbeMirrorsTheImage() throws Exception {
        EnhanceViewer viewer = EnhanceViewer.getInstance();
        MainActivity main = start(1, StandInProbe.B, false, viewer);
        probe.sendUpsideDown(true);
        int sent = probe.framesSent;
        waitFor("a frame sent after the text", () -> ((BaseFrame) main.currentRecord.picture).sequence > sent);
        assertShowsPicture(main, viewer.imageView, true);
        // drawn again, as saving the image draws it
        assertShowsPicture(main, viewer.imageView, true);
    }

    /** Labels from the probe's state: gain 60 dB, depth 40 mm (index 2 of its depths), live, the history count. */
    static void assertLabels(MainActivity main, GeneralViewer viewer) {
        assertTrue(viewer.imageView.isShown());
        assertEquals("GN: 60dB", viewer.gainLabel.getText().toString());
        assertEquals("D: 40.0mm", viewer.zoomLabel.getText().toString());
        assertEquals("Live", viewer.liveLabel.getText().toString());
        int n = main.scanHistory.size();
        assertTrue(n > 2);
        assertEquals(n + "/" + n, viewer.countLabel.getText().toString());
    }

    void assertOverlay(MainActivity main, GeneralViewer viewer, USColorView colorView, TextView modeLabel, String mode)
            throws Exception {
        assertLabels(main, viewer);
        assertEquals(mode, modeLabel.getText().toString());
        boolean power = mode.equals("PDI");
        // the box as drawn: its corners in window pixels
        BitmapCache.Point[] corners = {colorView.point1, colorView.point2, colorView.point3, colorView.point4};
        int[] at = new int[2];
        colorView.getLocationInWindow(at);
        RectF box = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (BitmapCache.Point c : corners) {
            box.union(at[0] + c.x, at[1] + c.y);
        }
        Bitmap shot = screen(main);
        int coloured = 0, greyFlow = 0, greyTissue = 0;
        StringBuilder wrong = new StringBuilder();
        for (int y = 12; y < 250; y += 6) {
            for (int x = 6; x < 250; x += 6) {
                if (!even(x, y)) {
                    continue;
                }
                float[] p = onScreen(viewer.imageView, x, y);
                int rgb = PICTURE.getRGB(x, y) & 0xFFFFFF;
                boolean flow = rgb == RED || rgb == BLUE;
                int shown = shot.getPixel((int) p[0], (int) p[1]);
                RectF inside = new RectF(box);
                inside.inset(8, 8);
                RectF around = new RectF(box);
                around.inset(-8, -8);
                if (flow && inside.contains(p[0], p[1])) {
                    // velocity 90 takes entry (90 - 1) / 2 = 44 of its map, power 180 entry 89
                    int[][] lut = power ? RsImageFilter.lutCurve : rgb == RED ? RsImageFilter.lutAlternate
                            : RsImageFilter.lutPrimary;
                    int entry = indexOf(lut, shown);
                    if (Math.abs(entry - (power ? 89 : 44)) > 2) {
                        wrong.append(String.format(" (%d,%d) %06x entry %d;", x, y, shown & 0xFFFFFF, entry));
                    }
                    coloured++;
                } else if (!flow || !around.contains(p[0], p[1])) {
                    if (!isGrey(shown, luminance(rgb))) {
                        wrong.append(String.format(" (%d,%d) %06x not grey %d;", x, y, shown & 0xFFFFFF, luminance(rgb)));
                    }
                    if (flow) {
                        greyFlow++;
                    } else {
                        greyTissue++;
                    }
                }
            }
        }
        assertEquals("", wrong.toString());
        assertTrue(coloured > 20 && greyFlow > 20 && greyTissue > 100);
        assertBoxEdges(main, colorView);
    }

    /** Colour and power Doppler mirrored, kind 1 colour: the colour box keeps its four edges. */
    @Test
    public void mirroredColourBoxOfAFrameProcessorProbe() throws Exception {
        ColorExamViewer viewer = ColorExamViewer.getInstance();
        assertMirroredBox(start(1, StandInProbe.COLOR, false, viewer), viewer.colorView);
    }

    /** Colour and power Doppler mirrored, kind 2 power: the colour box keeps its four edges. */
    @Test
    public void mirroredPowerBoxOfAParamCodecProbe() throws Exception {
        ColorFragment viewer = ColorFragment.getInstance();
        assertMirroredBox(start(2, StandInProbe.POWER, false, viewer), viewer.colorView);
    }

    void assertMirroredBox(MainActivity main, USColorView colorView) {
        probe.sendUpsideDown(true);
        waitFor("the image mirrored", () -> ExamViewerBase.mirrored);
        assertBoxEdges(main, colorView);
    }

    /**
     * The colour box outline as arcs around a centre: each arc runs the short way between its corners, also where they lie
     * either side of straight up (corners 1, 2) or at different distances from the centre (corners 3, 4).
     */
    @Test
    public void colourBoxArcsRunBetweenTheirCorners() {
        USColorView view = new USColorView(RuntimeEnvironment.getApplication(), null);
        view.center = new BitmapCache.Point(200, 200);
        view.point1 = new BitmapCache.Point(217.36f, 101.52f); // at -80 degrees
        view.point2 = new BitmapCache.Point(182.64f, 101.52f); // at 260 degrees
        view.point3 = new BitmapCache.Point(220, 350);
        view.point4 = new BitmapCache.Point(300, 200);
        List<float[]> arcs = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                arcs.add(new float[]{startAngle, sweepAngle});
            }
        });
        assertEquals(260, arcs.get(0)[0], 0.1f);
        assertEquals(20, arcs.get(0)[1], 0.1f);
        assertEquals(0, arcs.get(1)[0], 0.1f);
        assertEquals(Math.toDegrees(Math.atan2(150, 20)), arcs.get(1)[1], 0.1f);
    }

    /** The box's top (corners 1, 2) and bottom (corners 3, 4) edges are green at their middles, mirrored with the image. */
    static void assertBoxEdges(MainActivity main, USColorView colorView) {
        Bitmap shot = screen(main);
        int green = main.getResources().getColor(R.color.colorGreenDark);
        int[] at = new int[2];
        colorView.getLocationInWindow(at);
        BitmapCache.Point[][] edges = {{colorView.point1, colorView.point2}, {colorView.point3, colorView.point4}};
        for (BitmapCache.Point[] edge : edges) {
            float x = (edge[0].x + edge[1].x) / 2, y = (edge[0].y + edge[1].y) / 2;
            if (ExamViewerBase.mirrored) {
                x = colorView.getWidth() / 2 * 2 - x;
            }
            assertEquals(Integer.toHexString(green), Integer.toHexString(shot.getPixel(at[0] + (int) x, at[1] + (int) y)));
        }
    }

    /** The picture on screen at its points: grey of the picture's luminance (mirrored: of the point across). */
    void assertShowsPicture(MainActivity main, View imageView, boolean mirrored) {
        Bitmap shot = screen(main);
        int checked = 0;
        StringBuilder wrong = new StringBuilder();
        for (int y = 12; y < 250; y += 6) {
            for (int x = 6; x < 250; x += 6) {
                int from = mirrored ? 255 - x : x;
                if (!even(from, y)) {
                    continue;
                }
                float[] p = onScreen(imageView, x, y);
                int shown = shot.getPixel((int) p[0], (int) p[1]);
                int grey = luminance(PICTURE.getRGB(from, y));
                if (!isGrey(shown, grey)) {
                    wrong.append(String.format(" (%d,%d) %06x not %d;", x, y, shown & 0xFFFFFF, grey));
                }
                checked++;
            }
        }
        assertEquals("", wrong.toString());
        assertTrue(checked > 500);
    }

    /** The window drawn as the screen draws it. */
    static Bitmap screen(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }

    /** Window position of the picture's pixel (x, y): its beam line and sample mapped by the viewer's scan converter. */
    float[] onScreen(View imageView, int x, int y) {
        BitmapCache.Point p = BitmapCache.get("GENERAL_VIEW_DSCOR").mapPoint(
                new BitmapCache.Point(x * (probe.lines - 1) / 255f, y * (probe.samples - 1) / 255f));
        int[] at = new int[2];
        imageView.getLocationInWindow(at);
        return new float[]{at[0] + p.x, at[1] + p.y};
    }

    /** Whether the picture is the same (within the grey's slope) for 4 pixels around (x, y). */
    static boolean even(int x, int y) {
        int c = PICTURE.getRGB(x, y);
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int o = PICTURE.getRGB(Math.max(0, Math.min(255, x + dx)), Math.max(0, Math.min(255, y + dy)));
                for (int shift = 0; shift < 24; shift += 8) {
                    if (Math.abs((c >> shift & 255) - (o >> shift & 255)) > 4) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    static int luminance(int rgb) {
        return Math.round(0.299f * (rgb >> 16 & 255) + 0.587f * (rgb >> 8 & 255) + 0.114f * (rgb & 255));
    }

    static boolean isGrey(int pixel, int grey) {
        int r = pixel >> 16 & 255, g = pixel >> 8 & 255, b = pixel & 255;
        return r == g && g == b && Math.abs(r - grey) <= 4;
    }

    static int indexOf(int[][] lut, int pixel) {
        for (int i = 0; i < lut.length; i++) {
            if (lut[i][0] == (pixel >> 16 & 255) && lut[i][1] == (pixel >> 8 & 255) && lut[i][2] == (pixel & 255)) {
                return i;
            }
        }
        return -100;
    }
}
