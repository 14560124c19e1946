/*
 * Shows one graded card full screen and lets the user tap it to scan a QR code. The card comes in
 * the intent as a GradedCard. Its graded image address is used when present; otherwise the front
 * image key is loaded from public media storage, and the progress bar is hidden when loading
 * succeeds or fails. Tapping the image checks permissions and opens the scanner, and
 * onActivityResult passes the decoded text to QRCodeResultActivity.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.brimetra.cardassessor.Fragments.ImageScannerFragment;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PermissionUtility;

public class GradedCardActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_QR_SCAN = 101;
    private static final String TAG = "GradedCardActivity";
    public static final String GRADE_CARD_INFO_KEY = "GRADE_CARD_INFO_KEY";
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graded_card);
        initUI();
    }

    private void initUI() {
        mProgressBar = findViewById(R.id.progress_circular);
        GradedCard gradedCard = (GradedCard) getIntent().getSerializableExtra(GRADE_CARD_INFO_KEY);
        ImageView gradeCardImageView = findViewById(R.id.graded_card_imageview_card_grade);
        gradeCardImageView.setOnClickListener(v -> {
            // If this check fails, the scanner opens only from onRequestPermissionsResult for
            // request code 124.
            if (PermissionUtility.checkPermission(this))
                openQRCodeActivity();
        });
        // Without a card nothing is loaded and the progress bar keeps its layout visibility.
        if (gradedCard != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            ImageScannerFragment.ImageLoadListener imageLoadListener = new ImageScannerFragment.ImageLoadListener() {
                @Override
                public void onSuccess() {
                    mProgressBar.setVisibility(View.GONE);
                }
                @Override
                public void onError() {
                    mProgressBar.setVisibility(View.GONE);
                }
            };
            // gradedImage is used as a complete address, while front is a storage key that needs
            // the public media base address in front of it.
            String imageUrl = !TextUtils.isEmpty(gradedCard.gradedImage) ? gradedCard.gradedImage : "https://media-storage.example/public/" + gradedCard.front;
            CommonUtils.loadImageWithoutPlaceholder(this, gradeCardImageView, imageUrl, imageLoadListener);
        }
        ImageView closeImageView = findViewById(R.id.graded_card_imageview_close);
        closeImageView.setOnClickListener(v -> onBackPressed());
    }

    private void openQRCodeActivity() {
        Intent intent = new Intent(GradedCardActivity.this, QrCodeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_QR_SCAN);
    }

    // The scan result is handled as on HomeActivity: the text goes to QRCodeResultActivity.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and a missing result intent are ignored.
        if (requestCode != REQUEST_CODE_QR_SCAN || data == null)
            return;
        if (resultCode == RESULT_OK) {
            // The scanner returns its text under this extra key; empty or absent text is reported
            // as an invalid code.
            String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(getApplicationContext(), "Invalid QR Code.", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, QRCodeResultActivity.class);
            intent.putExtra(QRCodeResultActivity.QR_CODE_RESULT_KEY, result);
            startActivity(intent);
        } else if (data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image") != null) {
            AppAlertDialog.showErrorDialog(this, "Scan Error", "QR Code could not be scanned");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 124) {
            // The first two requested permissions must both be granted before the scanner opens;
            // otherwise the scan-not-possible alert is shown.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openQRCodeActivity();
            } else {
                AppAlertDialog.showErrorDialog(this,
                        getString(R.string.home_scan_qr_error_label),
                        getString(R.string.home_scan_not_possible_message_alert));
            }
        }
    }

}
