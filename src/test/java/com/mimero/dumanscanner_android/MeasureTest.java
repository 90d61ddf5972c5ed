package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.annotation.GeneralViewer;
import app.annotation.MeasureGroup;
import app.frame.process.BitmapCache;

/**
 * The measure tools on a frozen B-mode frame (length, ellipse, trace, angle, select / nudge /
 * delete), used with touches on the mark view; values from the touched points and BitmapCache's mm per pixel.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest extends ScannerTestSupport {

    MainActivity main;
    GeneralViewer viewer;
    USMarkView marks;
    float mmPerPx;

    void start() throws Exception {
        main = startFrozen();
        viewer = (GeneralViewer) main.currentDisplay;
        marks = viewer.markView;
        mmPerPx = BitmapCache.get("GENERAL_VIEW_DSCOR").getScale();
    }

    /** btn_measure, enabled while not live, then the tool's item in the popup. */
    void choose(int tool) {
        assertTrue(main.measureButton.isEnabled());
        click(main.getWindow().getDecorView(), R.id.btn_measure);
        assertTrue(main.measurePopupView.findViewById(tool).isEnabled());
        click(main.measurePopupView, tool);
    }

    /** A tap that sets a point at (x, y): points land 7 mm up and left of the finger, so it does not hide them. */
    void point(float x, float y) {
        float offset = GeneralViewer.tenMillimetersPx * 0.7f;
        tap(marks, x + offset, y + offset);
    }

    /** A line over 20 mm (a 12-16-20 triangle) is drawn between the points and reads 20.00 mm. */
    @Test
    public void lengthOverTwentyMillimetres() throws Exception {
        start();
        choose(R.id.measure_length);
        point(40, 60);
        point(40 + 12 / mmPerPx, 60 + 16 / mmPerPx);
        Drawing shown = drawing(marks);
        assertEquals(List.of("Length: 20.00mm"), shown.texts);
        assertBounds(40, 60, 40 + 12 / mmPerPx, 60 + 16 / mmPerPx, shown.paths.get(0));
    }

    /**
     * Axis ends 20 mm apart and a third point 5 mm off the axis (not over its middle) give a 10 x 5 mm ellipse:
     * area π·10·5 mm², circumference 2π·5 + 4·(10 - 5) mm. The same on a vertical axis, whose outline is drawn.
     */
    @Test
    public void ellipseOnKnownAxes() throws Exception {
        start();
        float a = 10 / mmPerPx, b = 5 / mmPerPx;
        choose(R.id.measure_area);
        point(30, 30);
        point(30 + 2 * a * 0.6f, 30 + 2 * a * 0.8f);
        point(30 + a * 0.6f - b * 0.8f + 20 * 0.6f, 30 + a * 0.8f + b * 0.6f + 20 * 0.8f);
        choose(R.id.measure_area);
        point(240, 40);
        point(240, 40 + 2 * a);
        point(240 - b, 40 + a + 20);
        Drawing shown = drawing(marks);
        assertEquals(List.of("Area: 1.57cm²", "Circumference: 51.42mm", "Area: 1.57cm²", "Circumference: 51.42mm"),
                shown.texts);
        assertBounds(240 - b, 40, 240 + b, 40 + 2 * a, shown.paths.get(1));
    }

    /** A square traced with one finger, 160 px a side, encloses (160 px · mm per px)² of area. */
    @Test
    public void traceEnclosesItsArea() throws Exception {
        start();
        choose(R.id.measure_trace);
        touchAt(marks, MotionEvent.ACTION_DOWN, 45, 45);
        touchAt(marks, MotionEvent.ACTION_MOVE, 205, 45);
        touchAt(marks, MotionEvent.ACTION_MOVE, 205, 205);
        touchAt(marks, MotionEvent.ACTION_MOVE, 45, 205);
        touchAt(marks, MotionEvent.ACTION_UP, 45, 45);
        Drawing shown = drawing(marks);
        double side = 160.0 * mmPerPx;
        assertEquals(List.of("Area: " + new DecimalFormat("##0.00").format(side * side / 100) + "cm²"), shown.texts);
        assertBounds(45, 45, 205, 205, shown.paths.get(0));
    }

    /** The angle (large-screen popup): a horizontal line and one rising to the upper left meet at 135°. */
    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void angleBetweenTwoLinesReadsItsDegrees() throws Exception {
        start();
        choose(R.id.measure_angle);
        point(300, 200);
        point(200, 200);
        point(100, 100);
        Drawing shown = drawing(marks);
        assertEquals(List.of("Angle: 135.0°"), shown.texts);
        assertBounds(100, 100, 300, 200, shown.paths.get(0));
    }

    /** A touch on a point selects it and shows the arrows, which move it 2 px a press; clean deletes the mark. */
    @Test
    public void markIsSelectedNudgedAndDeleted() throws Exception {
        start();
        choose(R.id.measure_length);
        point(60, 80);
        point(60, 180);
        tap(marks, 250, 320);
        assertEquals(View.INVISIBLE, viewer.fiveButtonsLayout.getVisibility());
        tap(marks, 60, 80);
        assertEquals(View.VISIBLE, viewer.fiveButtonsLayout.getVisibility());
        for (int i = 0; i < 5; i++) {
            click(viewer.rootView, viewer.upButton.getId());
        }
        click(viewer.rootView, viewer.downButton.getId());
        String length = new DecimalFormat("##0.00").format(108 * mmPerPx);
        assertEquals(List.of("Length: " + length + "mm"), drawing(marks).texts);

        // a touch on its label selects the whole mark and shows the clean button
        tap(marks, MeasureGroup.defaultBounds.x + 10, MeasureGroup.defaultBounds.y + 10);
        assertEquals(View.VISIBLE, viewer.cleanButton.getVisibility());
        click(viewer.rootView, viewer.cleanButton.getId());
        assertEquals(List.of(), drawing(marks).texts);
        assertEquals(0, main.currentRecord.shapes.countShapes(1));
    }

    /** At most four measurements on a frame: a fifth tool is refused with measure_max. */
    @Test
    public void fifthMeasurementIsRefused() throws Exception {
        start();
        for (int i = 0; i < 4; i++) {
            choose(R.id.measure_length);
            point(20, 20 + 50 * i);
            point(120, 20 + 50 * i);
        }
        choose(R.id.measure_area);
        assertEquals(main.getString(R.string.measure_max), ShadowToast.getTextOfLatestToast());
        assertEquals(4, drawing(marks).texts.size());
    }

    static void assertBounds(float left, float top, float right, float bottom, RectF bounds) {
        assertEquals(left, bounds.left, 0.5);
        assertEquals(top, bounds.top, 0.5);
        assertEquals(right, bounds.right, 0.5);
        assertEquals(bottom, bounds.bottom, 0.5);
    }
}
