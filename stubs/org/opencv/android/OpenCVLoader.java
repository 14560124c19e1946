// Stand-in for OpenCV's Android loader: loads the desktop natives of org.openpnp:opencv.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import nu.pattern.OpenCV;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            Log.e("OpenCVLoader", "OpenCV natives not loaded", t);
            return false;
        }
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        // Calls back synchronously and ignores version, unlike OpenCV's manager-based initAsync.
        callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return true;
    }
}
