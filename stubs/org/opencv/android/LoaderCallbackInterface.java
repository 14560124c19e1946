// Stand-in for OpenCV's Android loader callback (desktop OpenCV has no org.opencv.android).
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
