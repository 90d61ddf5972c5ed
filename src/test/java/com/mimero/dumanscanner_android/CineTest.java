/*
 * Drives cine features of MainActivity through Robolectric: playback over the scan history, fling
 * stepping, going live mid-playback, swiping right after a viewer switch, and saving the history
 * as an MP4. Label changes are captured by attaching TextWatchers before the action, so every
 * intermediate text is kept. The video tests control encoder presence: one registers a shadow
 * H.264 encoder sized to the image area, and the other registers none, so the save must end
 * without a record.
 */
package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import app.annotation.AnnotationDocument;
import app.annotation.ExamViewerBase;
import app.annotation.PwExViewer;
import probe.StandInProbe;

/** Cine playback, a fling stepping one frame, the history recorded to a video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class CineTest extends ScannerTestSupport {

    @Test
    public void playbackStepsThroughTheHistory() throws Exception {
        MainActivity main = startFrozen();
        int n = main.scanHistory.size();
        // Watchers go on before play starts, so the first frame's count and mode texts are
        // captured too.
        List<String> shown = record(main.currentDisplay.countLabel);
        List<String> modes = record(main.currentDisplay.liveLabel);
        assertTrue(main.playButton.isEnabled());
        click(main.getWindow().getDecorView(), R.id.btn_play);
        // Ends only when playing is false and the mode label has returned to the freeze text, so
        // the last count text has been written.
        waitFor("the end of playback", () -> !main.playing && modes.contains(main.getString(R.string.freeze)));

        List<String> expected = new ArrayList<>();
        // Playback shows every frame once, in order. For example, n = 3 expects "1/3", "2/3",
        // "3/3", and it ends on the last frame, as checked below.
        for (int i = 1; i <= n; i++) {
            expected.add(i + "/" + n);
        }
        assertEquals(expected, shown);
        assertEquals(main.getString(R.string.recall), modes.get(0));
        assertSame(main.scanHistory.get(n - 1), main.currentRecord);
    }

    @Test
    public void flingMovesOneFrame() throws Exception {
        MainActivity main = startFrozen();
        int n = main.scanHistory.size();
        ExamViewerBase viewer = main.currentDisplay;
        // A frozen start sits on the last frame. A right-to-left fling steps back one, from n/n to
        // (n-1)/n, and the fling back restores n/n.
        fling(viewer.rootView, 0.8f, 0.2f);
        assertEquals((n - 1) + "/" + n, viewer.countLabel.getText().toString());
        assertSame(main.scanHistory.get(n - 2), main.currentRecord);
        fling(viewer.rootView, 0.2f, 0.8f);
        assertEquals(n + "/" + n, viewer.countLabel.getText().toString());
    }

    /** Going live during playback stops it, and the live frames show as live. */
    @Test
    public void goingLiveStopsPlayback() throws Exception {
        startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        // More than 30 frames, so playback is still running when freeze is pressed again.
        waitFor("a history of 3 s to play", () -> main.scanHistory.size() > 30);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("frozen", () -> !main.live);
        click(main.getWindow().getDecorView(), R.id.btn_play);
        assertTrue(main.playing);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("live", () -> main.live);
        assertFalse(main.playing);
        waitFor("new frames", () -> main.scanHistory.size() > 2);
        // Leaves 300 ms for later frames to be shown, so the label checked comes from live frames
        // rather than one left over from playback.
        Thread.sleep(300);
        waitFor("nothing", () -> true);
        assertEquals(main.getString(R.string.live), main.currentDisplay.liveLabel.getText().toString());
    }

    /** A frame for another viewer starts a new, empty history; a swipe back then stays on that frame. */
    @Test
    public void swipeBackRightAfterTheViewerChanged() throws Exception {
        // At 2 frames per second, few frames arrive after the switch to PW, so the history is
        // still empty when checked.
        startProbe(1, StandInProbe.B).framesPerSecond = 2;
        MainActivity main = startSignedIn();
        waitFor("frames in the history", () -> main.scanHistory.size() > 2);
        probe.mode = StandInProbe.PW;
        waitFor("the PW viewer", () -> main.currentDisplay == PwExViewer.getInstance());
        assertTrue(main.scanHistory.isEmpty());
        AnnotationDocument shown = main.currentRecord;
        View root = main.currentDisplay.rootView;
        float y = root.getHeight() * 0.9f; // on the spectrum
        touchAt(root, MotionEvent.ACTION_DOWN, root.getWidth() * 0.8f, y);
        touchAt(root, MotionEvent.ACTION_UP, root.getWidth() * 0.2f, y); // a swipe to the left: one frame back
        // With an empty history there is no earlier frame, so the shown record stays the same
        // object.
        assertSame(shown, main.currentRecord);
    }

    @Test
    public void historyIsRecordedToAVideo() throws Exception {
        MainActivity main = startFrozen();
        int n = main.scanHistory.size();
        // Rounds to the nearest multiple of 16. For example, 1001 becomes 1009 / 16 * 16 = 1008,
        // and 990 becomes 992.
        int width = (main.imageArea.getWidth() + 8) / 16 * 16;
        int height = (main.imageArea.getHeight() + 8) / 16 * 16;
        // An input buffer holds one YUV 4:2:0 frame, 12 bits per pixel, so width * height * 3 / 2
        // bytes.
        installAvcEncoder(width * height * 3 / 2);
        List<String> progress = record(main.saveVideoCountText);

        click(main.getWindow().getDecorView(), R.id.btn_save_video);
        waitFor("the video saved", () -> !main.savingVideo);

        // One progress text per frame, the last being n/n.
        assertEquals(n + "/" + n, progress.get(progress.size() - 1));
        assertEquals(n, progress.size());
        assertEquals(main.getString(R.string.success_complete), ShadowToast.getTextOfLatestToast());
        // The first entry of main.records is taken as the new video's row.
        File video = new File(main.records.get(0).filePath);
        assertTrue(video.getName().endsWith(".mp4"));
        assertTrue(video.length() > 0);
    }

    /** On a device with no H.264 encoder: the save ends with no record of a video and is not reported done. */
    @Test
    public void noVideoIsRecordedWithoutAnEncoder() throws Exception {
        // No encoder is registered in this test, so the video save cannot produce a file.
        MainActivity main = startFrozen();
        int rows = main.records.size();

        click(main.getWindow().getDecorView(), R.id.btn_save_video);
        waitFor("the save ended", () -> !main.savingVideo);

        // An unchanged row count shows no record was written for the failed video.
        assertEquals(rows, main.records.size());
        assertNotEquals(main.getString(R.string.success_complete), ShadowToast.getTextOfLatestToast());
    }

    /** An H.264 encoder on the host: Robolectric's MediaCodec, listed, and answering each frame with its first bytes. */
    static void installAvcEncoder(int frameBytes) {
        String name = "host.avc.encoder";
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        // Lists the codec as an encoder accepting YUV420 semi-planar input, the format the frames
        // are sized for in historyIsRecordedToAVideo.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Input buffers take frameBytes and output buffers 1024 bytes. The callback copies until
        // either buffer runs out, so each output holds at most the first 1024 bytes of its frame.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(frameBytes, 1024, (in, out) -> {
            while (in.hasRemaining() && out.hasRemaining()) {
                out.put(in.get());
            }
        }));
    }

    /** Every text the label shows from now on. */
    static List<String> record(TextView label) {
        List<String> texts = new ArrayList<>();
        label.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // toString takes a snapshot, because the Editable itself changes with later texts.
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /** A quick horizontal fling across the view, from and to the given fractions of its width. */
    static void fling(View view, float from, float to) {
        // All events share down time t. Moves fall at 1/4, 2/4 and 3/4 of the way, 10 ms apart,
        // and the up comes at 40 ms. For example, width 1000 from 0.8 to 0.2 gives x values 800,
        // 650, 500, 350 and 200.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float x0 = view.getWidth() * from, x1 = view.getWidth() * to;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y, 0));
        // Runs the main looper's pending work, so the step the gesture triggers has happened
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
