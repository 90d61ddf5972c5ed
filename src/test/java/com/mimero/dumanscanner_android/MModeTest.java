package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.annotation.LiveView;
import app.frame.process.BitmapCache;
import app.frame.process.FrameState;
import probe.StandInProbe;

/** B/M mode: the M-line dragged on the B image; M-mode heart rate from taps on the frozen strip. */
@RunWith(RobolectricTestRunner.class)
public class MModeTest extends ScannerTestSupport {

    /** Dragging the M-line to beam line 30 sends index 30 to the probe, and the strip goes on with that line. */
    @Test
    public void draggedMLineReachesTheProbeAndTheStrip() throws Exception {
        startProbe(1, StandInProbe.BM);
        MainActivity main = startSignedIn();
        LiveView live = LiveView.getInstance();
        waitFor("the M strip of the middle line", () -> main.currentDisplay == live && newestStripLineIs(live, 64));
        BitmapCache.Point from = live.imageView.markerPoint;
        BitmapCache.Point to = BitmapCache.get("BM_VIEW_DSCOR").mapPoint(new BitmapCache.Point(30, 256));
        touchAt(live.imageView, MotionEvent.ACTION_DOWN, from.x, from.y);
        touchAt(live.imageView, MotionEvent.ACTION_MOVE, to.x, to.y);
        touchAt(live.imageView, MotionEvent.ACTION_UP, to.x, to.y);
        assertEquals(to.x, live.imageView.markerPoint.x, 0.5f);
        waitFor("index 30 at the probe", () -> probe.indexes.size() > 0 && probe.indexes.get(probe.indexes.size() - 1) == 30);
        waitFor("the M strip of line 30", () -> newestStripLineIs(live, 30));
    }

    /** Taps on two columns of the frozen strip give 5 beats over the time between those columns' lines. */
    @Test
    public void twoTapsOnTheFrozenStripGiveTheHeartRate() throws Exception {
        startProbe(1, StandInProbe.BM);
        MainActivity main = startSignedIn();
        LiveView live = LiveView.getInstance();
        waitFor("a full strip", () -> main.currentDisplay == live && live.motionView.heartData != null
                && ((FrameState) live.motionView.heartData).lines.points.size() == 100);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("frozen", () -> !main.live);
        List<FrameState.Line> lines = ((FrameState) live.motionView.heartData).lines.points;
        View strip = live.motionView;
        float column = strip.getWidth() / 100f;
        tap(strip, 20.5f * column, 50);
        tap(strip, 80.5f * column, 50);
        long interval = lines.get(80).date.getTime() - lines.get(20).date.getTime();
        assertTrue(interval > 1000);
        int bpm = Math.round(5 * 60000f / interval);
        TextView heart = live.rootView.findViewById(R.id.heart_label);
        assertEquals(main.getString(R.string.heart_beat) + bpm + "bpm", heart.getText().toString());
    }

    /** The strip's newest column is beam line `line` of the B image on screen. */
    static boolean newestStripLineIs(LiveView live, int line) {
        FrameState frame = (FrameState) live.motionView.heartData;
        Bitmap strip = live.motionView.background;
        if (frame == null || strip == null) {
            return false;
        }
        int samples = frame.imageState.dimensions.height;
        for (int y = 0; y < 512; y++) {
            if ((strip.getPixel(99, y) & 255) != (frame.imageData[line * samples + y * samples / 512] & 255)) {
                return false;
            }
        }
        return true;
    }
}
