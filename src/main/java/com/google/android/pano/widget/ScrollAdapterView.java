package com.google.android.pano.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A list of items that the d-pad or trackpad moves through and selects. */
public class ScrollAdapterView extends ListView {
    public ScrollAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
