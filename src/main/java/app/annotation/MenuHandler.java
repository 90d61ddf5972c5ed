/*
 * Menu listener for the list adapter; its constructor takes the main activity and has an empty
 * body.
 */
package app.annotation;

import app.annotation.adapter.BaseListAdapter;

import com.mimero.dumanscanner_android.MainActivity;

public class MenuHandler implements BaseListAdapter.MenuListener {
    public MenuHandler(MainActivity activity) {

    }

}
