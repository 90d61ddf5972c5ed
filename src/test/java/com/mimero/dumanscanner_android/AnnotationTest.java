package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.annotation.GeneralViewer;
import app.annotation.LiveView;
import app.frame.process.BitmapCache;
import probe.StandInProbe;

/** Text annotation on a frozen frame and the biopsy guide on live frames (large-screen buttons). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class AnnotationTest extends ScannerTestSupport {

    /** btn_annotate, a tap where the text goes, typing; touching elsewhere ends it and the text stays drawn. */
    @Test
    public void typedTextStaysOnTheImage() throws Exception {
        MainActivity main = startFrozen();
        GeneralViewer viewer = (GeneralViewer) main.currentDisplay;
        assertTrue(main.annotateButton.isEnabled());
        click(main.getWindow().getDecorView(), R.id.btn_annotate);
        tap(viewer.markView, 100, 400);
        assertEquals(View.VISIBLE, viewer.annotateEditText.getVisibility());
        viewer.annotateEditText.setText("cyst");
        tap(viewer.markView, 600, 150);
        assertEquals(View.INVISIBLE, viewer.annotateEditText.getVisibility());
        assertEquals(List.of("cyst"), drawing(viewer.markView).texts);
        assertEquals("cyst", main.currentRecord.shapes.labels.children.get(0).text);
    }

    /**
     * In-plane draws the needle line and its crossing point; up moves the crossing 0.5 mm shallower, right
     * steepens the needle, down stops at the centre of the 40 mm image (19.0 mm, whole 0.5 mm steps short of it);
     * out-of-plane draws the target circle, the outer right button widens it; clear removes the guide.
     */
    @Test
    public void biopsyGuideDrawsAndMoves() throws Exception {
        startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        waitFor("live frames", () -> main.scanHistory.size() > 2);
        GeneralViewer viewer = (GeneralViewer) main.currentDisplay;
        USBiopsyView guide = viewer.biopsyView;
        float mmPerPx = BitmapCache.get("GENERAL_VIEW_DSCOR").getScale();
        assertTrue(main.biopsyButton.isEnabled());
        biopsy(main, R.id.biopsy_inplane);
        for (int i = 0; i < 3; i++) {
            click(viewer.rootView, viewer.downButton.getId());
        }
        assertEquals("Position：19.0mm", text(viewer.biopsyPositionLabel));
        Drawing before = drawing(guide);
        assertEquals(1, before.lines.size());
        click(viewer.rootView, viewer.upButton.getId());
        click(viewer.rootView, viewer.rightButton.getId());
        assertEquals("Position：18.5mm", text(viewer.biopsyPositionLabel));
        assertEquals("Angle: 46°", text(viewer.biopsyAngleLabel));
        float crossing = before.circles.get(0)[1] - drawing(guide).circles.get(0)[1];
        assertEquals(0.5f / mmPerPx, crossing, 0.01);

        biopsy(main, R.id.biopsy_outplane);
        assertEquals(View.VISIBLE, viewer.outRightButton.getVisibility());
        float radius = drawing(guide).circles.get(0)[2];
        String size = text(viewer.biopsyAngleLabel);
        click(viewer.rootView, viewer.outRightButton.getId());
        assertEquals(radius + 0.5f / mmPerPx, drawing(guide).circles.get(0)[2], 0.01);
        assertEquals(Float.parseFloat(size.replaceAll("[^0-9.]", "")) + 0.5f,
                Float.parseFloat(text(viewer.biopsyAngleLabel).replaceAll("[^0-9.]", "")), 0.01);

        biopsy(main, R.id.biopsy_clear);
        assertEquals(View.INVISIBLE, viewer.biopsyPositionLabel.getVisibility());
        assertEquals(View.INVISIBLE, viewer.fiveButtonsLayout.getVisibility());
        assertEquals(0, drawing(guide).circles.size());
    }

    /**
     * The biopsy guide at enhance level 0, where GeneralViewer shows the B image, and on a B/M image (LiveView): out-of-plane sets
     * the target circle and clear removes it, each closing the popup.
     */
    @Test
    public void biopsyOutOfPlaneAndClearAtLevelZeroAndOnBm() throws Exception {
        startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        for (int i = 0; i < 3; i++) {
            click(main.getWindow().getDecorView(), R.id.btn_enh);
        }
        assertEquals("0", main.enhanceLevelText.getText().toString());
        GeneralViewer viewer = GeneralViewer.getInstance();
        waitFor("GeneralViewer frames", () -> main.currentDisplay == viewer && main.scanHistory.size() > 2);
        biopsy(main, R.id.biopsy_outplane);
        assertNull(main.biopsyPopup);
        assertEquals(View.VISIBLE, viewer.outRightButton.getVisibility());
        assertEquals(1, drawing(viewer.biopsyView).circles.size());
        biopsy(main, R.id.biopsy_clear);
        assertNull(main.biopsyPopup);
        assertEquals(0, drawing(viewer.biopsyView).circles.size());

        probe.mode = StandInProbe.BM;
        waitFor("B/M frames", () -> main.currentDisplay == LiveView.getInstance());
        assertTrue(main.biopsyButton.isEnabled());
        biopsy(main, R.id.biopsy_outplane);
        assertNull(main.biopsyPopup);
        biopsy(main, R.id.biopsy_clear);
        assertNull(main.biopsyPopup);
    }

    static void biopsy(MainActivity main, int item) {
        click(main.getWindow().getDecorView(), R.id.btn_biopsy);
        click(main.biopsyPopupView, item);
    }

    static String text(TextView label) {
        assertEquals(View.VISIBLE, label.getVisibility());
        return label.getText().toString();
    }
}
