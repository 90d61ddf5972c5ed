package app.frame.process;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;

/**
 * The app's settings, one SharedPreferences file: sign-in accounts, hints, per-probe flags, and the
 * probe's network address (PROBE_HOST, PROBE_PORT), by default this machine.
 */
public class AppPrefs {

    public static final String PROBE_HOST = "PROBE_HOST";
    public static final String PROBE_PORT = "PROBE_PORT";
    /** This machine's loopback address. */
    public static final String DEFAULT_HOST = InetAddress.getLoopbackAddress().getHostAddress();
    public static final int DEFAULT_PORT = 7117;

    static AppPrefs instance;

    public SharedPreferences prefs;

    AppPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("dumanscanner", Context.MODE_PRIVATE);
    }

    /** The first call needs a context (AppInitializer.init gives the application's); later ones may pass null. */
    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public boolean getFlag(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getProbeHost() {
        return prefs.getString(PROBE_HOST, DEFAULT_HOST);
    }

    public int getProbePort() {
        return prefs.getInt(PROBE_PORT, DEFAULT_PORT);
    }
}
