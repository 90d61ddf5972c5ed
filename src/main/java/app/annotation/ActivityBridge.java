/*
 * Holds a MainActivity inside a BaseListAdapter activity callback and exposes it through a public
 * final field.
 */
package app.annotation;

import com.mimero.dumanscanner_android.MainActivity;

import app.annotation.adapter.BaseListAdapter;

public class ActivityBridge implements BaseListAdapter.ActivityCallback {
    public final MainActivity activity;

    public ActivityBridge(MainActivity activity) {
        this.activity = activity;
    }
}
