// Stand-in for OpenCV's Android BaseLoaderCallback: a failed status is only logged.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context appContext) {
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV loading failed, status " + status);
        }
    }
}
