package com.google.android.pano.widget;

import android.widget.Adapter;

/** An adapter a ScrollAdapterView shows. */
public interface ScrollAdapterBase extends Adapter {
}
