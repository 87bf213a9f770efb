/*
 * A ScrollAdapterBase that also supplies a second adapter through getExpandAdapter.
 */
package com.google.android.pano.widget;

public interface ScrollAdapter extends ScrollAdapterBase {
  ScrollAdapterBase getExpandAdapter();
}
