package com.brimetra.cardassessor.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

public class QRCodeResultActivity extends AppCompatActivity {
    /**
     * Extra that the launching intent must set with the scanned text; when it is missing or empty,
     * the text view shows nothing and both buttons pass null on.
     */
    public static final String QR_CODE_RESULT_KEY = "QR_CODE_RESULT_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code_result);

        initUI();
    }

    private void initUI () {
        ImageView backImageView = findViewById(R.id.qrcode_result_imageview_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        String qrcodeResult = getIntent().getStringExtra(QR_CODE_RESULT_KEY);

        // The scheme is matched in any case and kept in lower case, as intent matching needs.
        if (!TextUtils.isEmpty(qrcodeResult)) {
            // regionMatches with ignoreCase true compares only the first 7 or 8 characters, so a
            // shorter string fails both checks and is prefixed.
            if (!qrcodeResult.regionMatches(true, 0, "http://", 0, 7)  && !qrcodeResult.regionMatches(true, 0, "https://", 0, 8))
            qrcodeResult = "https://" + qrcodeResult;
            else qrcodeResult = Uri.parse(qrcodeResult).normalizeScheme().toString();
        }

        TextView qrcodeResultTextView = findViewById(R.id.qrcode_result_textview_qr_result);
        qrcodeResultTextView.setText(qrcodeResult);

        //Required to be a final variable in Button Clicks
        String qrCodeURL = qrcodeResult;
        Button visitWebsiteButton = findViewById(R.id.qrcode_result_button_visit_website);
        visitWebsiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openWebsite(QRCodeResultActivity.this, qrCodeURL);
            }
        });

        Button copyLinkButton = findViewById(R.id.qrcode_result_button_copy_link);
        copyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The label "Copied Text" is only the clip's description; the URL as shown on
                // screen is what gets pasted.
                ClipData clip = ClipData.newPlainText("Copied Text", qrCodeURL);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "Link is copied successfully.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
