package com.google.android.pano.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of the media controls: holds the listeners and tells them of clicks and of seeking starting
 * or ending. The constructor sets the defaults; a subclass reads its attributes once its views
 * exist.
 */
public abstract class AbsControlsView extends FrameLayout {

    public interface Listener {
        void onClick(int viewId);

        void onActiveChange(boolean active);
    }

    protected Collection<Listener> mListeners = new ArrayList<Listener>();

    public AbsControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    protected void initDefaults() {}

    protected void initFromAttributes(Context context, AttributeSet attrs) {}

    protected void sendOnClick(int viewId) {
        for (Listener l : new ArrayList<Listener>(mListeners)) {
            l.onClick(viewId);
        }
    }

    protected void sendOnActiveChange(boolean active) {
        for (Listener l : new ArrayList<Listener>(mListeners)) {
            l.onActiveChange(active);
        }
    }
}
