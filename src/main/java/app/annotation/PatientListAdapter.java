/*
 * Builds each patient row of a swipeable list from activity.records. It reuses or inflates the row
 * view, tints it, wires swipe and click listeners, rebuilds the export, view and delete menu, and
 * fills in id, name, age, sex, date and thumbnail. Row data is read from the activity's record
 * list at the row position, not from the list given to the constructor.
 */
package app.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import app.annotation.adapter.BaseListAdapter;
import app.annotation.adapter.MenuClickHandler;
import app.annotation.adapter.RowClickHandler;
import app.annotation.adapter.RowHolder;
import app.annotation.adapter.StartScrollHandler;
import app.annotation.adapter.SwitchScrollHandler;
import scanner.core.display.storage.PatientRecord;

import com.mimero.dumanscanner_android.MainActivity;
import com.mimero.dumanscanner_android.PatientActivity;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.swipe_list_view.SwipeLayout;

import java.text.SimpleDateFormat;
import java.util.List;

public class PatientListAdapter extends BaseListAdapter<PatientRecord> {
    public final MainActivity activity;

    /**
     * The data list goes to the base adapter; activity supplies the colours, resources and records
     * that each row displays.
     */
    public PatientListAdapter(MainActivity activity,Context context, List data) {
        super(context, data);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // A new row is inflated once and its child views are cached in a RowHolder tag, so
        // recycled rows skip the lookups.
        if (convertView == null) {
            holder = new RowHolder();
            convertView = View.inflate(activity, R.layout.db_list_item_new, null);
            holder.idView =  convertView.findViewById(R.id.db_item_id);
            holder.nameView =  convertView.findViewById(R.id.db_item_name);
            holder.ageView =  convertView.findViewById(R.id.db_item_age);
            holder.sexView =  convertView.findViewById(R.id.db_item_sex);
            holder.timeView =  convertView.findViewById(R.id.db_item_time);
            holder.imageView =  convertView.findViewById(R.id.db_item_image);
            convertView.setTag(holder);
        }
        else {
            holder = (RowHolder) convertView.getTag();
        }

        // Backgrounds cycle every four rows; for example, position 5 gets blueTintLight because 5
        // % 4 is 1.
        if (position % 4 == 0) {
            convertView.setBackgroundColor(activity.blueTint);
        } else if (position % 4 == 1) {
            convertView.setBackgroundColor(activity.blueTintLight);
        } else if (position % 4 == 2) {
            convertView.setBackgroundColor(activity.greenTint);
        } else {
            convertView.setBackgroundColor(activity.greenTintStrong);
        }

        // Listeners are rebuilt on every call because a recycled row may now stand for a different
        // position.
        if (convertView instanceof SwipeLayout) {
            ((SwipeLayout) convertView).setOnMenuClickListener(new MenuClickHandler(this, position));
            ((SwipeLayout) convertView).setOnClickListener(new RowClickHandler(this, (SwipeLayout) convertView, position));
            ((SwipeLayout) convertView).setOnSwitchScrollListener(new SwitchScrollHandler(this));
            ((SwipeLayout) convertView).setOnStartScrollListener(new StartScrollHandler(this));

        }

        // Without clearing, a recycled row would keep its old menu items and gain three more each
        // time it is reused.
        if(convertView instanceof SwipeLayout ) {
            // Clear the sliding menu before adding its items again.
            ((SwipeLayout) convertView).menuLayout.removeAllViews();
        }
        addMenuItem(convertView, MainActivity.createMenuView(activity,activity.getResources().getString(R.string.export), Color.parseColor("#7a7a7a"), R.id.tv_export));
        addMenuItem(convertView, MainActivity.createMenuView(activity, activity.getResources().getString(R.string.view), Color.parseColor("#349DFF"),R.id.tv_view));
        addMenuItem(convertView, MainActivity.createMenuView(activity,activity.getResources().getString(R.string.delete), Color.parseColor("#FF5215"),R.id.tv_delete));

        // position indexes activity.records directly, so that list needs an entry for each row the
        // adapter reports. An empty id or name is shown as --.
        String idValue = activity.records.get(position).patientId.isEmpty() ? "--" : activity.records.get(position).patientId;
        String nameValue = activity.records.get(position).name.isEmpty() ? "--" : activity.records.get(position).name;

        String ageValue = new StringBuilder("").append(activity.records.get(position).age).toString();
        // An age of zero or below shows as --.
        ageValue = activity.records.get(position).age > 0 ? ageValue : "--";

        holder.idView.setText(idValue);
        holder.nameView.setText(nameValue);
        holder.ageView.setText(ageValue);
        String sexValue;
        int flagFlag = PatientActivity.lastFlag;
        // Sex 1 is shown as Male, as in the patient form; any other value as Female.
        if (activity.records.get(position).sex == 1) {
            sexValue = activity.getResources().getString(R.string.Male);
        } else {
            sexValue = activity.getResources().getString(R.string.Female);
        }

        holder.sexView.setText(sexValue);

        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
        // time holds epoch milliseconds as a string; a non-numeric value makes Long.parseLong
        // throw, and the date is formatted in the device's default time zone.
        String time = fm.format(Long.parseLong(activity.records.get(position).time));
        holder.timeView.setText(time);

        byte[] bytes = Base64.decode(activity.records.get(position).imageData, Base64.DEFAULT);
        // Image data is Base64 text; if the bytes are not a decodable image, BitmapFactory returns
        // null and the image view is cleared.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        holder.imageView.setImageBitmap(bitmap);

        return convertView;
    }

}
