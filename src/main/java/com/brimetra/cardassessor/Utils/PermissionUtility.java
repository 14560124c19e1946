package com.brimetra.cardassessor.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Each check returns true when everything is already granted. Otherwise it asks for the
 * permissions and returns false; the activity gets the answer in onRequestPermissionsResult.
 */
public class PermissionUtility {

    // Camera (card scanner, profile picture) and the live-broadcast camera + microphone.
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 123;
    // QR scanning: camera + reading images.
    private static final int QR_PERMISSION_REQUEST_CODE = 124;

    public static boolean checkCameraPermission(Context context) {
        return check((Activity) context, CAMERA_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA);
    }

    public static boolean checkPermission(Context context) {
        return check((Activity) context, QR_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkIVSPermissions(Activity activity) {
        return check(activity, CAMERA_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    private static boolean check(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
