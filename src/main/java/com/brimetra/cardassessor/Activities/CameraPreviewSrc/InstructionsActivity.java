/*
 * Shows the capture instructions screen before card scanning. The back arrow leaves the screen,
 * and the continue button opens CardScannerActivity only once PermissionUtility reports the camera
 * permission as held. When the check fails, onRequestPermissionsResult handles the answer to a
 * request with code 123. A grant opens the scanner the same way, and a refusal shows an error
 * dialog.
 */
package com.brimetra.cardassessor.Activities.CameraPreviewSrc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.brimetra.cardassessor.Activities.BaseActivity;
import com.brimetra.cardassessor.Activities.CardScannerActivity;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PermissionUtility;

public class InstructionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_instructions);
        super.onCreate(savedInstanceState);

        initUI();
    }

    private void initUI() {

        Button continueButton = findViewById(R.id.btn_continue);
        ImageView backImageView = findViewById(R.id.iv_back);
        backImageView.setOnClickListener(view -> onBackPressed());
        continueButton.setOnClickListener(view -> {
            checkCamerapPermissionAndOpenCamera();
        });
    }

    private void checkCamerapPermissionAndOpenCamera() {
        if (PermissionUtility.checkCameraPermission(InstructionsActivity.this)) {
            openCardScannerActivity();
        }
    }

    /**
     * The same path is used by the continue button and by a granted permission. It starts the
     * scanner and then calls onBackPressed, so this instructions screen is left behind the scanner
     * rather than shown again.
     */
    private void openCardScannerActivity() {
        Intent intent = new Intent(this, CardScannerActivity.class);
        startActivity(intent);
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // camera permission request code
        if (permsRequestCode == 123) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial
            // and shows the error dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCardScannerActivity();
            } else {
                //fail message
                AppAlertDialog.showErrorDialog(this, getString(R.string.imagescanner_camera_permission_error_message));
            }
        }
    }
}
