package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import probe.StandInProbe;

/** J5 connect, J7 live frames, J8 freeze: the app started and signed in as a user does, the stand-in probe on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ProbeLinkTest extends ScannerTestSupport {

    @Test
    public void connectsAndShowsLiveFrames() throws Exception {
        startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        waitFor("Probe Connected", () -> "Probe Connected".equals(main.wifiLabel.getText().toString()));
        waitFor("frames in the history", () -> main.scanHistory.size() > 2);
        assertTrue(main.frozen);
    }
}
