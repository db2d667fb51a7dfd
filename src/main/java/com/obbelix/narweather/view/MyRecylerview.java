package com.obbelix.narweather.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The 24-hour list on a weather page, inflated from its layout.
 */
public class MyRecylerview extends RecyclerView {

    public MyRecylerview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
