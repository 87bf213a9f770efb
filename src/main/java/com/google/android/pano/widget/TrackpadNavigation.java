package com.google.android.pano.widget;

/** The navigation events a trackpad gives, and the views that take them. */
public class TrackpadNavigation {

    public interface OnNavigationEventHandler {
        boolean onNavigationEvent(NavigationEvent event);
    }

    public static class NavigationEvent {
        public int type;
    }

    /** A fling (type 3) toward a View.FOCUS_* direction, repeated while the finger keeps flinging. */
    public static class FlingEvent extends NavigationEvent {
        public int direction;
        public int repeats;

        public FlingEvent() {
            type = 3;
        }
    }
}
