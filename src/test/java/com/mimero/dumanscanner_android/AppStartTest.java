package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.frame.process.AppPrefs;
import probe.StandInProbe;

/**
 * The app's start, as README's start command runs it: the stand-in probe listens on loopback (its picture from
 * -Dprobe.picture, else the built-in one), the settings point at it, and the host launches the app: MyApplication,
 * then the launcher, LoginActivity. Each screen shown is saved to shots/ (-Dshots=DIR for another folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class AppStartTest extends ScannerTestSupport {

    @Test
    public void startsAtTheLoginScreenWithTheProbeListening() throws Exception {
        String picture = System.getProperty("probe.picture");
        probe = new StandInProbe(0, "DM-1L", 1, picture == null ? null : ImageIO.read(new File(picture)));
        probe.start();
        AppPrefs.getInstance(null).prefs.edit().putString(AppPrefs.PROBE_HOST, "127.0.0.1")
                .putInt(AppPrefs.PROBE_PORT, probe.getPort()).commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.login_admin).isShown());
        save(login.getWindow().getDecorView(), "login.png");
    }

    static void save(View view, String name) throws Exception {
        File dir = new File(System.getProperty("shots", "shots"));
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
