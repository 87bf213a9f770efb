package com.google.android.gsf.gtalkservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls each of a list of remote listeners. The list is copied under its own lock, so a callable
 * may remove its listener from the list.
 */
public class RemoteListenerCallback<T> {
    public interface Callable<T> {
        boolean call(T listener);
    }

    /** Returns true if any listener's call returned true. */
    public boolean call(List<T> listeners, Callable<T> callable) {
        List<T> copy;
        synchronized (listeners) {
            copy = new ArrayList<T>(listeners);
        }
        boolean result = false;
        for (T listener : copy) {
            if (callable.call(listener)) {
                result = true;
            }
        }
        return result;
    }
}
