package com.mimero.dumanscanner_android.swipe_list_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of saved records. Its rows are SwipeLayouts, which handle their own sideways drag.
 */
public class SwipeListView extends ListView {
    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
