package com.brimetra.cardassessor.Activities.CameraPreviewSrc;

import android.app.Activity;

import org.opencv.android.BaseLoaderCallback;

/**
 * OpenCV loader callback bound to the activity that loads OpenCV.
 */
public class OpenCVCallback extends BaseLoaderCallback {

    public OpenCVCallback(Activity activity) {
        super(activity);
    }
}
