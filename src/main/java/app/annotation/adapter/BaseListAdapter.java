package app.annotation.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.view.View;

import com.mimero.dumanscanner_android.swipe_list_view.SwipeLayout;

import java.util.List;

/**
 * List adapter over a list that the caller keeps and refills in place; a change is shown with
 * notifyDataSetChanged. Subclasses build the rows in getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    /** Receives the record menu of the list. */
    public interface MenuListener {
    }

    /** Links the adapter to its activity. */
    public interface ActivityCallback {
    }

    public final List<T> data;
    public MenuListener menuHandler;
    public ActivityCallback activityBridge;
    /** The row whose menu is open, or null. */
    public SwipeLayout openRow;

    public BaseListAdapter(Context context, List<T> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Adds item to the sliding menu of row. */
    public void addMenuItem(View row, View item) {
        if (row instanceof SwipeLayout) {
            ((SwipeLayout) row).menuLayout.addView(item);
        }
    }
}
