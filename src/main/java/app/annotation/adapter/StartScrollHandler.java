package app.annotation.adapter;

import com.mimero.dumanscanner_android.swipe_list_view.SwipeLayout;

/**
 * Only one row shows its menu: dragging a row closes the one that is open.
 */
public class StartScrollHandler implements SwipeLayout.OnStartScrollListener {
    private final BaseListAdapter<?> adapter;

    public StartScrollHandler(BaseListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onStartScroll(SwipeLayout row) {
        if (adapter.openRow != null && adapter.openRow != row) {
            adapter.openRow.close();
        }
    }
}
