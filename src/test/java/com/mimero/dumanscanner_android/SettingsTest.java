package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.annotation.AnnotationDocument;
import app.annotation.ExamViewerBase;
import app.annotation.GeneralViewer;

/** The probe's Wi-Fi channel chosen on the wheel (administrators only), the cine buffer size. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ScannerTestSupport {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void channelChosenOnTheWheelReachesTheProbe() throws Exception {
        MainActivity main = startFrozen();
        SettingActivity settings = openSettings(main);
        click(settings.getWindow().getDecorView(), R.id.show_wireless_channel);
        LoopView wheel = settings.channelLoopView;
        assertTrue(wheel.isShown());
        draw(wheel);

        // drag the wheel up by one row, from the probe's channel 149 to 153
        float row = wheel.lineSpacing * wheel.MAX_TEXT_HEIGHT;
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - row / 2, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y - row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y - row, 0));
        // the screen redraws the wheel while it settles; the pick follows 200 ms after it stops
        waitFor("the wheel settled", () -> {
            draw(wheel);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return settings.resultChannel != 1;
        });

        closeSettings(main, settings, R.id.setting_select);
        waitFor("the channel at the probe", () -> !probe.channels.isEmpty());
        assertEquals(153, (int) probe.channels.get(0));
        assertEquals(main.getString(R.string.restart_probe), ShadowToast.getTextOfLatestToast());
    }

    /** Without a 5 GHz probe: the wheel has no channel to list, and the window still draws. */
    @Test
    public void channelWheelWithoutChannelsDraws() {
        MainActivity main = startSignedIn();
        SettingActivity settings = openSettings(main);
        click(settings.getWindow().getDecorView(), R.id.show_wireless_channel);
        assertTrue(settings.channelLoopView.isShown());
        assertTrue(settings.channelLoopView.items.isEmpty());
        View window = settings.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void channelWheelIsRefusedToAnOperator() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = signIn(login, R.id.login_operator, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        SettingActivity settings = openSettings(main);
        click(settings.getWindow().getDecorView(), R.id.show_wireless_channel);
        assertEquals("没有操作权限", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.channelLoopView.isShown());
    }

    @Test
    public void bufferSizeChosenInSettingsBoundsTheHistory() throws Exception {
        MainActivity main = startFrozen();
        SettingActivity settings = openSettings(main);
        click(settings.getWindow().getDecorView(), R.id.setting_image_count_add);
        assertEquals("200", settings.imageCountText.getText().toString());
        closeSettings(main, settings, R.id.setting_close);

        probe.framesPerSecond = 100;
        click(main.getWindow().getDecorView(), R.id.btn_freeze); // live again
        waitFor("past the former 100 frames", () -> main.scanHistory.size() > 100);
        waitFor("a full history", () -> main.scanHistory.size() >= 200);
        AnnotationDocument oldest = main.scanHistory.get(0);
        waitFor("the oldest frame dropped", () -> main.scanHistory.get(0) != oldest);
        assertEquals(200, main.scanHistory.size());
    }

    /**
     * The on-image information switch, on a phone where it starts off and button_patient with it: switched on, the
     * labels show and the patient form opens; a new start keeps it on; switched off, the labels hide and the button is
     * disabled.
     */
    @Test
    public void informationSwitchShowsTheLabelsAndThePatientForm() throws Exception {
        MainActivity main = startFrozen();
        assertFalse(main.patientButton.isEnabled());
        setInformation(main, true);
        TextView gain = ((GeneralViewer) main.currentDisplay).gainLabel;
        waitFor("the information shown", () -> DisplayTest.alpha(gain) == 255);
        assertTrue(main.patientButton.isEnabled());
        enterPatient(main, "Li Lei", "P-0042", 1990);
        assertEquals(main.getString(R.string.name) + "Li Lei", main.nameLabel.getText().toString());

        stopProbe(); // a new start: a new process and probe link, the preferences kept
        freshApp();
        MainActivity again = startFrozen();
        assertTrue(ExamViewerBase.showHints);
        assertTrue(again.patientButton.isEnabled());
        setInformation(again, false);
        TextView shown = ((GeneralViewer) again.currentDisplay).gainLabel;
        waitFor("the information hidden", () -> DisplayTest.alpha(shown) == 0);
        assertFalse(again.patientButton.isEnabled());
    }

    /** Opens Settings, sets its information switch as a user taps it, and closes Settings. */
    static void setInformation(MainActivity main, boolean on) {
        SettingActivity settings = openSettings(main);
        assertEquals(!on, settings.informationSwitch.isChecked());
        click(settings.getWindow().getDecorView(), R.id.setting_information);
        closeSettings(main, settings, R.id.setting_close);
    }

    /** What the screen does for an invalidated view: draw it. */
    static void draw(LoopView wheel) {
        wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
