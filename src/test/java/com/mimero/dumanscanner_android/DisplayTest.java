/*
 * Checks two display features of MainActivity. The brightness dialog's vertical bar starts from
 * the system brightness, sets the window's brightness as the bar's level over 255 on each touch,
 * and keeps the last level when reopened. With SHOW_INFORMATION off, the on-image labels are
 * transparent, turn opaque after an enhance tap, then fade back.
 */
package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.annotation.GeneralViewer;
import app.frame.process.AppPrefs;
import probe.StandInProbe;

/** The brightness dialog, the on-image information shown and hidden again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class DisplayTest extends ScannerTestSupport {

    @Test
    public void brightnessDialogShowsAndSetsTheScreenBrightness() {
        // The system level is set before the activity starts, so the bar's starting value of 77
        // can be checked.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 77);
        MainActivity main = startSignedIn();
        click(main.getWindow().getDecorView(), R.id.main_light);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        VerticalSeekBar bar = dialog.findViewById(R.id.light_seekBar);
        assertTrue(bar.isShown());
        assertEquals(255f, bar.maxCount, 0f);
        assertEquals(77f, bar.progress, 0f);

        // a tap high on the bar, then a drag low: the window takes each level in turn
        touchAt(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 4f);
        float high = bar.progress;
        assertTrue(high > 150);
        // The window takes level / 255. For example, a level of 200 gives about 0.784.
        assertEquals(high / 255f, main.getWindow().getAttributes().screenBrightness, 1e-6f);
        touchAt(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, bar.getHeight() * 3 / 4f);
        touchAt(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() * 3 / 4f);
        float low = bar.progress;
        assertTrue(low < 100);
        assertEquals(low / 255f, main.getWindow().getAttributes().screenBrightness, 1e-6f);

        dialog.dismiss();
        click(main.getWindow().getDecorView(), R.id.main_light);
        VerticalSeekBar reopened = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.light_seekBar);
        // The reopened bar shows the last dragged level, not the system's 77.
        assertEquals(low, reopened.progress, 0f);
    }

    @Test
    public void informationShowsAfterEnhanceAndHidesAgain() throws Exception {
        // Turns the information off, so the labels are expected to be hidden while live.
        AppPrefs.getInstance(null).prefs.edit().putBoolean("SHOW_INFORMATION", false).commit();
        startProbe(1, StandInProbe.B);
        MainActivity main = startSignedIn();
        waitFor("live frames", () -> main.scanHistory.size() > 1);
        TextView gain = ((GeneralViewer) main.currentDisplay).gainLabel;
        waitFor("the information hidden", () -> alpha(gain) == 0);

        assertTrue(main.enhanceLayout.isEnabled());
        click(main.getWindow().getDecorView(), R.id.btn_enh);
        // The enhance tap shows the labels only for a while, as the next wait expects them hidden
        // again.
        waitFor("the information shown", () -> alpha(gain) == 255);
        waitFor("the information hidden again", () -> alpha(gain) == 0);
    }

    static int alpha(TextView label) {
        // The unsigned shift leaves just the top alpha byte, so 0xFF000000 gives 255 and
        // 0x00FFFFFF gives 0. A signed >> would give -1 for opaque colours.
        return label.getCurrentTextColor() >>> 24;
    }
}
