package com.google.android.pano.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** An ArrayAdapter for a ScrollAdapterView; its items expand into nothing further. */
public class ScrollArrayAdapter<T> extends ArrayAdapter<T> implements ScrollAdapter {
    public ScrollArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public ScrollAdapterBase getExpandAdapter() {
        return null;
    }
}
