package app.annotation.adapter;

import android.view.View;

import app.annotation.PatientListAdapter;

import com.mimero.dumanscanner_android.swipe_list_view.SwipeLayout;

/**
 * A tap on a record row: while a menu is open the tap closes it, otherwise it views the record.
 */
public class RowClickHandler implements View.OnClickListener {
    private final PatientListAdapter adapter;
    private final SwipeLayout row;
    private final int position;

    public RowClickHandler(PatientListAdapter adapter, SwipeLayout row, int position) {
        this.adapter = adapter;
        this.row = row;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (row.isOpen()) {
            row.close();
        } else if (adapter.openRow != null) {
            adapter.openRow.close();
        } else {
            MenuClickHandler.view(adapter, position);
        }
    }
}
