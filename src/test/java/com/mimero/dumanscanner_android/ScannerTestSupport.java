package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.annotation.ColorExamViewer;
import app.annotation.ColorFragment;
import app.annotation.EnhanceViewer;
import app.annotation.ExamViewerBase;
import app.annotation.GeneralViewer;
import app.annotation.LiveView;
import app.annotation.PwExViewer;
import app.annotation.PwViewer;
import app.annotation.TimeInfoOverlay;
import app.annotation.VideoEncoder;
import app.frame.process.AppInitializer;
import app.frame.process.AppPrefs;
import app.frame.process.CurveFitter;
import probe.StandInProbe;
import scanner.core.display.storage.DbHelper;

/** Base of the app's tests: a stand-in probe on loopback, the app's singletons fresh, sign-in as a user does it. */
public abstract class ScannerTestSupport {

    static final Class<?>[] SINGLETONS = {AppInitializer.class, AppPrefs.class, DbHelper.class, CurveFitter.class,
            GeneralViewer.class, EnhanceViewer.class, ColorExamViewer.class, ColorFragment.class, LiveView.class,
            PwViewer.class, PwExViewer.class, TimeInfoOverlay.class, VideoEncoder.class, ExamViewerBase.class};

    protected StandInProbe probe;

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && (f.getType().isAssignableFrom(c) || f.getType().getName().startsWith("android.view"))) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        MainActivity.maxHistorySize = 100;
        ExamViewerBase.mirrored = false;
        AppInitializer.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopProbe() {
        AppInitializer app = AppInitializer.getInstance(null);
        if (app.initThread != null) {
            app.initThread.interrupt();
        }
        if (probe != null) {
            probe.stop();
        }
    }

    /** Takes down the windows this test opened, so that no late redraw of theirs runs into the next test. */
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View root : new ArrayList<>(windows.getWindowViews())) {
            windows.removeView(root, true);
        }
    }

    /** Starts the stand-in probe (named DM-1L) of the given kind and mode, and points the app's settings at it. */
    protected StandInProbe startProbe(int kind, int mode) throws Exception {
        return startProbe("DM-1L", kind, mode);
    }

    protected StandInProbe startProbe(String name, int kind, int mode) throws Exception {
        return startProbe(name, kind, mode, null);
    }

    /** The same, with the stand-in's frames made from the given picture (null: its built-in one). */
    protected StandInProbe startProbe(String name, int kind, int mode, BufferedImage picture) throws Exception {
        probe = new StandInProbe(0, name, kind, picture);
        probe.mode = mode;
        probe.start();
        AppPrefs.getInstance(null).prefs.edit().putString(AppPrefs.PROBE_HOST, "127.0.0.1")
                .putInt(AppPrefs.PROBE_PORT, probe.getPort()).commit();
        return probe;
    }

    /** Runs the main looper until the condition holds (other threads, like the probe link, go on meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in from the login screen with the given role button and password; returns the intent it starts, or null. */
    protected static Intent signIn(LoginActivity login, int roleButton, String password) {
        login.findViewById(roleButton).performClick();
        ((EditText) login.passwordView.findViewById(R.id.login_password_input)).setText(password);
        login.passwordView.findViewById(R.id.login_sure).performClick();
        return shadowOf(login).getNextStartedActivity();
    }

    /** The app as a user starts it: the login screen, the admin signs in with the default password. */
    protected static MainActivity startSignedIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = signIn(login, R.id.login_admin, "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    /** Signed in with frames from the stand-in probe, then frozen with btn_freeze; storage permission granted. */
    protected MainActivity startFrozen() throws Exception {
        return startFrozen(1, StandInProbe.B);
    }

    /** The same with a stand-in probe of the given kind and mode. */
    protected MainActivity startFrozen(int kind, int mode) throws Exception {
        startProbe(kind, mode);
        MainActivity main = startSignedIn();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        waitFor("frames in the history", () -> main.scanHistory.size() > 2);
        click(main.getWindow().getDecorView(), R.id.btn_freeze);
        waitFor("frozen", () -> !main.live);
        return main;
    }

    /** Fills the patient form opened by button_patient (male, born 1 January of birthYear) and confirms it. */
    protected static void enterPatient(MainActivity main, String name, String id, int birthYear) {
        click(main.getWindow().getDecorView(), R.id.button_patient);
        Intent form = shadowOf(main).getNextStartedActivity();
        PatientActivity patient = Robolectric.buildActivity(PatientActivity.class, form).setup().get();
        patient.nameInput.setText(name);
        patient.idInput.setText(id);
        patient.birthDatePicker.updateDate(birthYear, 0, 1);
        patient.findViewById(R.id.patient_radiom).performClick();
        patient.findViewById(R.id.patient_sure).performClick();
        shadowOf(main).receiveResult(form, shadowOf(patient).getResultCode(), shadowOf(patient).getResultIntent());
    }

    /** btn_setting, enabled while not live: the SettingActivity it starts. */
    protected static SettingActivity openSettings(MainActivity main) {
        assertTrue(main.settingButton.isEnabled());
        click(main.getWindow().getDecorView(), R.id.btn_setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Presses a Settings button that closes it; its result goes back to MainActivity as the platform does it. */
    protected static void closeSettings(MainActivity main, SettingActivity settings, int button) {
        click(settings.getWindow().getDecorView(), button);
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    /** One finger event at (x, y) in the view's own coordinates, as the touch screen delivers it. */
    protected static void touchAt(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tap(View view, float x, float y) {
        touchAt(view, MotionEvent.ACTION_DOWN, x, y);
        touchAt(view, MotionEvent.ACTION_UP, x, y);
    }

    /** What a view draws, in order: texts, bounds of paths, lines {x1, y1, x2, y2} and circles {x, y, r}. */
    protected static class Drawing {
        public final List<String> texts = new ArrayList<>();
        public final List<RectF> paths = new ArrayList<>();
        public final List<float[]> lines = new ArrayList<>();
        public final List<float[]> circles = new ArrayList<>();
    }

    protected static Drawing drawing(View view) {
        Drawing d = new Drawing();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                d.texts.add(text);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                d.texts.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                d.paths.add(bounds);
            }

            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                d.lines.add(new float[]{x1, y1, x2, y2});
            }

            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                d.circles.add(new float[]{x, y, r});
            }
        });
        return d;
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
