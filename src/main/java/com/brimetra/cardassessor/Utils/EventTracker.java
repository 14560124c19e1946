package com.brimetra.cardassessor.Utils;

import android.content.Context;
import android.util.Log;

/**
 * No analytics service is available, so events are only logged.
 */
public class EventTracker {

    private static final String TAG = EventTracker.class.getSimpleName();

    public static void track(String event, Context context) {
        Log.i(TAG, event);
    }
}
