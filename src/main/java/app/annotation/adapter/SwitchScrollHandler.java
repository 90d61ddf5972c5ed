/*
 * Records the open swipe row in the shared adapter's openRow, which StartScrollHandler and
 * RowClickHandler read to close it.
 */
package app.annotation.adapter;

import com.mimero.dumanscanner_android.swipe_list_view.SwipeLayout;

/**
 * Keeps the adapter's openRow on the row whose menu is open.
 */
public class SwitchScrollHandler implements SwipeLayout.OnSwitchScrollListener {
    private final BaseListAdapter<?> adapter;

    public SwitchScrollHandler(BaseListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSwitchScroll(SwipeLayout row, boolean open) {
        if (open) {
            adapter.openRow = row;
        } else if (adapter.openRow == row) {
            // Cleared only when the closing row is the recorded one, so an older row closing keeps
            // a newer open row.
            adapter.openRow = null;
        }
    }
}
