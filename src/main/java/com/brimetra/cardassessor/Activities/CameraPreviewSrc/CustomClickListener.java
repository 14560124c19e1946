package com.brimetra.cardassessor.Activities.CameraPreviewSrc;

import android.os.SystemClock;
import android.view.View;

/**
 * Ignores a click that comes within CLICK_INTERVAL_MS of the last one it passed on, so a double
 * tap acts once.
 */
public abstract class CustomClickListener implements View.OnClickListener {

    private static final long CLICK_INTERVAL_MS = 1000;

    private long mLastClickTime = -CLICK_INTERVAL_MS;

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < CLICK_INTERVAL_MS) {
            return;
        }
        mLastClickTime = now;
        performClick(view);
    }

    public abstract void performClick(View view);
}
