package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.annotation.AnnotationDocument;
import app.annotation.PwExViewer;
import app.annotation.PwViewer;
import app.frame.process.CurveSolver;
import app.frame.process.PwFrame;
import probe.StandInProbe;

/**
 * PW spectral Doppler (both probe kinds), the flow read-out, a recalled PW frame and the curve
 * solver's rule. The stand-in's spectrum is its picture's columns: its vessel wall shows as bright rows a third of the
 * way from the top and from the bottom of the spectrum.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PwTest extends ScannerTestSupport {

    /** Kind 1: PwExViewer draws the spectrum and the gate of the PwFrames, and the probe's flow angle. */
    @Test
    public void pwFramesShowSpectrumAndGate() throws Exception {
        startProbe(1, StandInProbe.PW);
        MainActivity main = startSignedIn();
        PwExViewer viewer = PwExViewer.getInstance();
        waitFor("a spectrum strip", () -> main.currentDisplay == viewer && viewer.currentFrame != null
                && viewer.currentFrame.line.samples.length == 256 * 128);
        waitFor("the probe's flow angle", () -> "Angle: 60".contentEquals(viewer.angleLabel.getText()));
        assertWallRows(viewer.motionView2);
        assertGateDrawn(viewer.lineView2, true);
    }

    /** Kind 2: PwViewer draws the spectrum and the gate of the BeamData frames (a flow text every frame is a kind 1 one). */
    @Test
    public void beamFramesShowSpectrumAndGate() throws Exception {
        startProbe(2, StandInProbe.PW).flowEvery = 1;
        MainActivity main = startSignedIn();
        PwViewer viewer = PwViewer.getInstance();
        waitFor("a spectrum strip", () -> main.currentDisplay == viewer && viewer.beamData != null
                && viewer.beamData.pwParams.curveData.length == 256 * 128);
        assertWallRows(viewer.motionView);
        assertGateDrawn(viewer.lineView, false);
    }

    /** The probe's pw_flow shows D, V and F; the frame then stays until scanning restarts. */
    @Test
    public void flowReadOutShowsAndHoldsTheFrame() throws Exception {
        startProbe(1, StandInProbe.PW);
        MainActivity main = startSignedIn();
        PwExViewer viewer = PwExViewer.getInstance();
        waitFor("PW frames", () -> main.currentDisplay == viewer && viewer.currentFrame != null);
        probe.flowEvery = 1;
        waitFor("the flow box", () -> viewer.flowLayout.getVisibility() == View.VISIBLE);
        probe.flowEvery = 0;
        // The probe's volume of flow is the lumen's cross-section times half the flow speed, in mL/min.
        float d = number(viewer.diameterLabel, "D：", "mm");
        float volume = number(viewer.volumeOfFlowLabel, "V：", "mL/min");
        float speed = number(viewer.flowSpeedLabel, "F：", "cm/s");
        assertTrue(d > 5);
        assertEquals(Math.PI * d * d / 400 * speed / 2 * 60, volume, volume * 0.03);

        AnnotationDocument held = main.currentRecord;
        int sent = probe.framesSent;
        waitFor("more frames from the probe", () -> probe.framesSent > sent + 5);
        assertSame(held, main.currentRecord);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("frozen", () -> !main.live);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("new frames", () -> main.live && main.currentRecord != held);
        assertEquals(View.GONE, viewer.flowLayout.getVisibility());
    }

    /** A PW frame played back from the history gets its strip again from the log: it ends with its own curve. */
    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void recalledFrameDrawsAgainFromItsLog() throws Exception {
        startProbe(1, StandInProbe.PW);
        MainActivity main = startSignedIn();
        waitFor("PW frames in the history", () -> main.scanHistory.size() > 20);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("frozen", () -> !main.live);
        // Blank the strips the history holds, so what a recalled frame shows can only come from the log.
        for (AnnotationDocument record : main.scanHistory) {
            ((PwFrame) record.picture).line.samples = new byte[256 * 128];
        }
        AnnotationDocument last = main.currentRecord;
        click(main.getWindow().getDecorView(), R.id.btn_play);
        waitFor("an earlier frame recalled", () -> main.currentRecord != last);
        click(main.getWindow().getDecorView(), R.id.btn_play);
        assertNotSame(last, main.currentRecord);
        PwExViewer viewer = PwExViewer.getInstance();
        PwFrame.LineData line = viewer.currentFrame.line;
        assertSame(main.currentRecord.picture, viewer.currentFrame);
        byte[] own = new byte[line.curve.length];
        for (int i = 0; i < own.length; i++) {
            own[i] = (byte) (line.curve[i] * 255);
        }
        waitFor("its strip from the log", () -> Arrays.equals(own,
                Arrays.copyOfRange(line.samples, line.samples.length - own.length, line.samples.length)));
        assertEquals("Recall", viewer.liveLabel.getText().toString());
        byte[] before = Arrays.copyOfRange(line.samples, line.samples.length - 2 * own.length, line.samples.length - own.length);
        assertFalse("the log's columns before it", Arrays.equals(before, new byte[before.length]));
        // the strip fills its view down to its last row, just above the time axis
        Bitmap shot = shot(viewer.motionView2);
        for (int x = 0; x < (shot.getWidth() - 160) * 0.9; x++) {
            assertEquals(255, Color.alpha(shot.getPixel(x, shot.getHeight() - 2)));
        }
    }

    /** The curve solver: an ensemble that is one pure tone at bin k gives a column that peaks at bin k. */
    @Test
    public void curveSolverPeaksAtTheToneBin() {
        for (int k : new int[]{10, 100}) {
            ByteBuffer row = ByteBuffer.allocate(CurveSolver.ROW).order(ByteOrder.LITTLE_ENDIAN);
            for (int n = 0; n < CurveSolver.SIZE; n++) {
                double a = 2 * Math.PI * k * n / CurveSolver.SIZE;
                row.putShort((short) Math.round(20000 * Math.cos(a))).putShort((short) Math.round(20000 * Math.sin(a)));
            }
            float[] column = new CurveSolver().solve(row.array());
            int peak = 0;
            for (int i = 0; i < column.length; i++) {
                peak = column[i] > column[peak] ? i : peak;
            }
            assertEquals(k, peak);
            assertEquals(1f, column[k], 1e-6f);
        }
    }

    /** The brightest rows of the drawn spectrum lie a third of the way from its top and from its bottom. */
    static void assertWallRows(View motionView) {
        Bitmap shot = shot(motionView);
        int h = shot.getHeight(), width = shot.getWidth() - 160;
        int[] brightest = {-1, -1};
        float[] best = {-1, -1};
        for (int y = 2; y < h * 0.8; y++) {
            if (Math.abs(y - h / 2) <= 3) {
                continue; // the baseline
            }
            float sum = 0;
            for (int x = 0; x < width; x++) {
                sum += Color.red(shot.getPixel(x, y));
            }
            int half = y < h / 2 ? 0 : 1;
            if (sum > best[half]) {
                best[half] = sum;
                brightest[half] = y;
            }
        }
        assertEquals(h / 3f, brightest[0], h / 20f);
        assertEquals(h * 2 / 3f, brightest[1], h / 20f);
    }

    /** The gate line is drawn in green down the image; a flow angle tilts the bars across the gate's ends. */
    static void assertGateDrawn(View lineView, boolean tilted) {
        Bitmap shot = shot(lineView);
        int lineRows = 0, barRows = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            int green = 0;
            for (int x = 0; x < shot.getWidth(); x++) {
                int c = shot.getPixel(x, y);
                green += Color.green(c) > Color.red(c) + 40 ? 1 : 0;
            }
            lineRows += green > 0 ? 1 : 0;
            barRows += green > 6 ? 1 : 0;
        }
        assertTrue(lineRows > shot.getHeight() * 0.9);
        assertEquals(tilted, barRows > 0);
    }

    static Bitmap shot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static float number(TextView label, String prefix, String unit) {
        String text = label.getText().toString();
        assertTrue(text, text.startsWith(prefix) && text.endsWith(unit));
        return Float.parseFloat(text.substring(prefix.length(), text.length() - unit.length()));
    }
}
