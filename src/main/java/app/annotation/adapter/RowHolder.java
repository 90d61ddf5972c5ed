package app.annotation.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one record row, looked up once and kept as the row's tag.
 */
public class RowHolder {
    public TextView idView;
    public TextView nameView;
    public TextView ageView;
    public TextView sexView;
    public TextView timeView;
    public ImageView imageView;
}
