/*
 * Tracks whether the whole app process has paused since the last reset by observing the
 * process-wide lifecycle. The ON_PAUSE callback sets the flag on the main thread, and other
 * threads read or clear it, so the flag is volatile.
 */
package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class CheckerLifecycleObserver implements LifecycleObserver {
    private volatile boolean mWasPause;

    public void registerLifecycleObserver() {
        // Adding and removing observers is posted to the main looper because the lifecycle
        // registry accepts them only on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
    }

    public void unregisterLifecycleObserver() {
        new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(this));
    }

    public boolean getWasPause() {
        return mWasPause;
    }

    public void reset() {
        mWasPause = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        mWasPause = true;
    }
}
