package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.annotation.BaseOverlay;
import app.annotation.PwExViewer;
import app.annotation.PwViewer;
import app.annotation.VelocityOverlay;
import probe.StandInProbe;

/**
 * The PW measure tools (heart rate, S/D and RI, velocity) on a frozen PW spectrum, with taps in its
 * strip; times and velocities read off the spectrum as it is drawn: its time axis and its velocity scale.
 * Kind 1 probes are shown by PwExViewer, kind 2 by PwViewer; each works out its own scales.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class PwMeasureTest extends ScannerTestSupport {

    MainActivity main;
    USMarkView marks;
    USPWExMotionView spectrum;
    float baseline;
    float halfHeight;

    void start(int kind) throws Exception {
        main = startFrozen(kind, StandInProbe.PW);
        PwViewer viewer = (PwViewer) main.currentDisplay;
        marks = viewer.markView;
        spectrum = viewer instanceof PwExViewer ? ((PwExViewer) viewer).motionView2 : viewer.motionView;
        int[] at = new int[2];
        int[] origin = new int[2];
        spectrum.getLocationInWindow(at);
        marks.getLocationInWindow(origin);
        // the zero-velocity line, at baseLine quarters of the strip's height; velocityRange is at halfHeight above it
        baseline = at[1] - origin[1] + spectrum.getHeight() * spectrum.getBaseLineIndex() / 4f;
        halfHeight = spectrum.getHeight() / 2f;
    }

    void choose(int tool) {
        assertTrue(main.measureButton.isEnabled());
        click(main.getWindow().getDecorView(), R.id.btn_measure);
        click(main.measurePopupView, tool);
    }

    /** A tap that sets a point at (x, y), 7 mm up and left of the finger. */
    void point(float x, float y) {
        float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,
                main.getResources().getDisplayMetrics()) * 0.7f;
        tap(marks, x + offset, y + offset);
    }

    /** The velocity the spectrum's scale gives at height y of the mark view, cm/s. */
    float velocityAt(float y) {
        return (baseline - y) / halfHeight * spectrum.velocityRange;
    }

    @Test
    public void heartRateOnFrameProcessorSpectrum() throws Exception {
        heartRateOverOneSecond(1);
    }

    @Test
    public void heartRateOnParamCodecSpectrum() throws Exception {
        heartRateOverOneSecond(2);
    }

    /**
     * Heart rate: cursors on two neighbouring long ticks of the time axis (one second apart) read 120 bpm: the rate
     * counts two beats between the cursors.
     */
    void heartRateOverOneSecond(int kind) throws Exception {
        start(kind);
        List<Float> longTicks = new ArrayList<>();
        for (float[] line : drawing(spectrum).lines) {
            if (line[0] == line[2] && line[1] == spectrum.getHeight() && line[3] == spectrum.getHeight() - 20) {
                longTicks.add(line[0]);
            }
        }
        float second = longTicks.get(0) - longTicks.get(1);
        choose(R.id.measure_pw_heart);
        point(300, baseline);
        point(300 + second, baseline);
        assertEquals(List.of("HR: 120.0bpm"), drawing(marks).texts);
    }

    /**
     * S/D and RI: peak systole at three quarters of the scale, end diastole at one quarter: PS and ED read off the scale,
     * S/D = PS / ED = 3 and RI = (PS - ED) / PS = 2/3, as the labels themselves show.
     */
    @Test
    public void systoleOverDiastoleAndResistanceIndex() throws Exception {
        start(1);
        choose(R.id.measure_pw_sd);
        point(300, baseline - 0.75f * halfHeight);
        point(400, baseline - 0.25f * halfHeight);
        List<String> texts = drawing(marks).texts;
        float onePixel = spectrum.velocityRange / halfHeight;
        float ps = number(texts.get(0), "PS: ", "cm/s");
        float ed = number(texts.get(1), "ED: ", "cm/s");
        assertEquals(velocityAt(baseline - 0.75f * halfHeight), ps, onePixel);
        assertEquals(velocityAt(baseline - 0.25f * halfHeight), ed, onePixel);
        assertEquals(3, number(texts.get(2), "S/D: ", ""), 0.1);
        assertEquals(ps / ed, number(texts.get(2), "S/D: ", ""), 0.01);
        assertEquals((ps - ed) / ps, number(texts.get(3), "RI: ", ""), 0.01);
        assertEquals(4, texts.size());
    }

    /** Velocity: a cursor half-way up the scale reads half its range. */
    @Test
    public void velocityAtTheCursor() throws Exception {
        start(2);
        choose(R.id.measure_pw_speed);
        point(300, baseline - halfHeight / 2);
        List<String> texts = drawing(marks).texts;
        assertEquals(1, texts.size());
        assertEquals(spectrum.velocityRange / 2, number(texts.get(0), "Velocity: ", "cm/s"),
                spectrum.velocityRange / halfHeight);
    }

    /**
     * Velocity edited: the cursor tapped shows the arrow buttons; a tap on the label box then selects the measure with no
     * cursor, the buttons stay, and an arrow press leaves the cursor where it is.
     */
    @Test
    public void arrowWithNoCursorSelectedMovesNothing() throws Exception {
        start(2);
        PwViewer viewer = (PwViewer) main.currentDisplay;
        choose(R.id.measure_pw_speed);
        point(300, baseline - halfHeight / 2);
        drawing(marks);
        tap(marks, 300, baseline - halfHeight / 2);
        assertEquals(View.VISIBLE, viewer.fiveButtonsLayout.getVisibility());
        BaseOverlay.Bounds box = marks.endMarker.getBounds();
        tap(marks, box.x + box.width / 2, box.y + box.height / 2);
        assertEquals(View.VISIBLE, viewer.fiveButtonsLayout.getVisibility());

        BaseOverlay.Coordinate cursor = ((VelocityOverlay) marks.endMarker).firstCursor;
        float y = cursor.y;
        click(viewer.rootView, R.id.pw_btn_up);
        assertEquals(y, cursor.y, 0);
    }

    static float number(String label, String prefix, String unit) {
        assertTrue(label, label.startsWith(prefix) && label.endsWith(unit));
        return Float.parseFloat(label.substring(prefix.length(), label.length() - unit.length()));
    }
}
