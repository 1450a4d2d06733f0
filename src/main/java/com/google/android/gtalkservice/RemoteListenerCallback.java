package com.google.android.gtalkservice;

import android.util.Log;

import java.util.ArrayList;

/**
 * The callback class for used by GTalk for calling remote listeners
 */
public class RemoteListenerCallback<T> {

    private static final boolean DBG = false;

    public interface Callable<T> {
        boolean call(T listener);
    }

    /**
     * Call the listeners from the given list without holding the lock on the list
     * while calling them.
     * The method first copies the registered callback list and then call the listeners.
     * @return true if at least one listener call returned true.
     *
     * For efficiency the method optimizes for the most common cases,
     * no callback and one callback.
     */
    public boolean call(final ArrayList<T> remoteListeners, Callable<T> callable) {
        // Listeners are called outside the lock, so a listener may add or remove listeners without
        // deadlock or ConcurrentModificationException. Changes made during the call don't affect
        // this round.
        T listener = null;
        ArrayList<T> listeners = null;
        boolean ret = false;

        // Hold the lock to 1) check whether the list is empty 2) grab a reference of the
        // single callback or copy a list of client callbacks.
        synchronized(remoteListeners) {
            int size = remoteListeners.size();
            if (size == 0) {
                // optimization
                return false;
            } else if (size == 1) {
                listener = remoteListeners.get(0);
            } else {
                // Copy taken under the lock. Later changes to remoteListeners are not seen by this
                // loop.
                listeners = new ArrayList<T>(remoteListeners);
            }
        }

        // Do real stuff without holding the lock.
        if (listener != null) {
            if (callable.call(listener)) {
                ret = true;
            }
        } else {
            // Every listener is called even after one returns true.
            for(T l : listeners) {
                if (callable.call(l)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    private void log(String msg) {
        Log.d("GTalkService", "[RemoteListenerCallback] " + msg);
    }
}
