package com.mimero.dumanscanner_android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An arrow button of the five-button pad the measure tools and the biopsy guide show (up, down,
 * left, right, and the outer left and right). The viewers handle its clicks by id.
 */
public class USButton extends ImageButton {

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
