/*
 * Wraps one SettingActivity in a final field so it can be passed as an ActivityCallback.
 */
package app.annotation;

import com.mimero.dumanscanner_android.SettingActivity;

public class SettingActivityHolder implements ActivityCallback {

    public final SettingActivity activity;

    public SettingActivityHolder(SettingActivity activity) {
        this.activity = activity;
    }
}
