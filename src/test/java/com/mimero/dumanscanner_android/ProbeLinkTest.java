package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.widget.TextView;

import app.annotation.AnnotationDocument;
import app.frame.process.AppInitializer;
import probe.StandInProbe;

/**
 * The probe link (connect, live frames, freeze, enhancement level) and its rules: the app started and
 * signed in as a user does, the stand-in probe on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeLinkTest extends ScannerTestSupport {

    @Test
    public void frameProcessorProbeConnectsAndShowsItsPicture() throws Exception {
        connectsAndShowsThePicture(1);
    }

    @Test
    public void paramCodecProbeConnectsAndShowsItsPicture() throws Exception {
        connectsAndShowsThePicture(2);
    }

    /** Connect, live frames and the header rule: the frames on screen are the stand-in's picture; its 'X'/'Y' blocks check out. */
    void connectsAndShowsThePicture(int kind) throws Exception {
        startProbe(kind, StandInProbe.B);
        MainActivity main = startSignedIn();
        waitFor("Probe Connected", () -> connected(main));
        waitFor("frames in the history", () -> main.scanHistory.size() > 2);
        assertTrue(main.live);
        // the built-in picture: a bright wall band at depth 43..47/256 over tissue darker above it
        byte[] image = main.currentRecord.picture.imageData;
        int line = 10 * 512;
        assertTrue("the wall is bright", (image[line + 172] & 255) > 180);
        assertTrue("the tissue above it is darker", (image[line + 150] & 255) < 130);
        assertFalse(probe.xBlocks.isEmpty());
        assertFalse(probe.yBlocks.isEmpty());
        assertEquals("blocks with a bad checksum", 0, probe.rejectedBlocks);
    }

    /** A main screen made again (as on rotation) alone gets the probe's frames; the old one gets none. */
    @Test
    public void recreatedMainScreenAloneGetsTheFrames() throws Exception {
        startProbe(1, StandInProbe.B);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, signIn(login, R.id.login_admin, "123456")).setup();
        MainActivity old = screen.get();
        waitFor("frames in the history", () -> old.scanHistory.size() > 2);
        screen.recreate();
        MainActivity main = screen.get();
        assertEquals(List.of(main.probeListener), AppInitializer.getInstance(null).listeners);
        int kept = old.scanHistory.size();
        waitFor("frames on the new screen", () -> main.scanHistory.size() > 2);
        assertEquals(kept, old.scanHistory.size());
    }

    /** btn_freeze stops the frames and shows "Freeze"; pressed again, "Live" and new frames. */
    @Test
    public void freezeStopsFramesAndUnfreezeResumesThem() throws Exception {
        startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        waitFor("live frames", () -> main.scanHistory.size() > 2);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("the Freeze label", () -> "Freeze".equals(modeLabel(main)));
        assertFalse(main.live);
        AnnotationDocument last = main.currentRecord;
        int kept = main.scanHistory.size();
        Thread.sleep(400);
        waitFor("nothing", () -> true);
        assertEquals(kept, main.scanHistory.size());
        assertEquals(last, main.currentRecord);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("the Live label", () -> main.live && "Live".equals(modeLabel(main)));
        waitFor("new frames", () -> main.currentRecord != last);
    }

    /** The default level 2 reaches the probe and the label; btn_enh steps it to 3. */
    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void enhanceButtonSetsTheProbesLevel() throws Exception {
        assertTrue(MyApplication.isLargeScreen);
        startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        TextView level = main.findViewById(R.id.text_enh_level);
        waitFor("default level 2", () -> probe.enhanceLevels.equals(List.of(2)) && "2".contentEquals(level.getText()));
        click(main.getWindow().getDecorView(), R.id.btn_enh);
        assertEquals("3", level.getText().toString());
        waitFor("level 3 at the probe", () -> probe.enhanceLevels.equals(List.of(2, 3)));
    }

    /** A dropped link clears the label; the same probe back again is not given the default level a second time. */
    @Test
    public void droppedLinkClearsTheLabelAndTheDefaultLevelGoesOncePerProbe() throws Exception {
        StandInProbe first = startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        waitFor("default level 2", () -> connected(main) && first.enhanceLevels.equals(List.of(2)));
        first.stop();
        waitFor("the label cleared", () -> main.wifiLabel.getText().length() == 0);
        assertFalse(main.probeConnected);
        StandInProbe again = startProbe(1, StandInProbe.B);
        waitFor("Probe Connected again", () -> connected(main));
        int headers = again.headers.size();
        waitFor("later headers", () -> again.headers.size() > headers + 2);
        assertEquals("levels sent on the second connection", List.of(), again.enhanceLevels);
    }

    /** A probe whose name is not in deviceNames is refused: no "Probe Connected", nothing sent to it. */
    @Test
    public void probeWithAnotherNameIsRefused() throws Exception {
        startProbe("DM-2X", 1, StandInProbe.B);
        MainActivity main = startSignedIn();
        waitFor("the app to try the probe", () -> probe.connections > 0);
        Thread.sleep(400);
        waitFor("nothing", () -> true);
        assertNotEquals("Probe Connected", main.wifiLabel.getText().toString());
        assertTrue(probe.headers.isEmpty());
        assertEquals(0, probe.framesSent);
    }

    static boolean connected(MainActivity main) {
        return "Probe Connected".equals(main.wifiLabel.getText().toString());
    }

    static String modeLabel(MainActivity main) {
        return main.currentDisplay.liveLabel.getText().toString();
    }
}
