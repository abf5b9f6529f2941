/*
 * Tracks whether the app process is in the background and counts moves to the background by
 * observing the process lifecycle. init must be called to start observing, and it posts the
 * registration to the main thread, where lifecycle observers are added. The pipeline resets the
 * count at the start of each text run.
 */
package com.pelrorex.oneClickTranslate;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class backgroundWatcher implements DefaultLifecycleObserver {
    private static final String TAG = "BackgroundWatcher";
    private final AtomicBoolean isInBackground = new AtomicBoolean(false);
    private final AtomicInteger backgroundSwitchCount = new AtomicInteger(0);

    private static backgroundWatcher instance;

    private backgroundWatcher() {}

    public static synchronized backgroundWatcher getInstance() {
        if (instance == null) {
            instance = new backgroundWatcher();
        }
        return instance;
    }

    public void init() {
        new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
    }

    public boolean isInBackground() {
        return isInBackground.get();
    }

    public int getBackgroundSwitchCount() {
        return backgroundSwitchCount.get();
    }

    public void resetBackgroundSwitchCount() {
        backgroundSwitchCount.set(0);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        if (isInBackground.getAndSet(false)) {
            Log.d(TAG, "App returned to foreground");
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // compareAndSet counts a move to the background once, even if onStop fires again before
        // onStart.
        if (isInBackground.compareAndSet(false, true)) {
            int count = backgroundSwitchCount.incrementAndGet();
            Log.d(TAG, "App moved to background, total switches: " + count);
        }
    }
}
