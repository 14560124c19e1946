/*
 * Verifies the one-time code typed for the email address passed in EMAIL_KEY and, on success,
 * opens ResetPasswordActivity with that same address. "Resend" calls generateOTPTask, which sends
 * a ForgotPasswordRequest carrying only the email and shows a toast on success. Both requests go
 * through UserController tagged with TAG and show the progress bar while pending. On error they
 * let checkRefreshTokenValidity act first and otherwise show the server message.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brimetra.cardassessor.Model.RequestModel.ForgotPasswordRequest;
import com.brimetra.cardassessor.Model.RequestModel.VerifyOtpRequest;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

/**
 * Checks the one-time code sent to the address in EMAIL_KEY and opens ResetPasswordActivity with
 * that address. "Resend" asks for a new code.
 */
public class OtpActivity extends BaseActivity {

    private static final String TAG = OtpActivity.class.getSimpleName();
    private ProgressBar mProgressBar;
    private EditText mOtpEditText;
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        initUI();
    }

    private void initUI() {
        // Read once here; the subtitle, the verify request and the resend request all use this
        // value.
        mEmail = getIntent().getStringExtra("EMAIL_KEY");
        mProgressBar = findViewById(R.id.progress_circular);
        mOtpEditText = findViewById(R.id.otp_edittext_otp);
        TextView subtitleTextView = findViewById(R.id.otp_textview_subtitle);
        subtitleTextView.setText(getString(R.string.activity_otp_subtitle, mEmail));

        findViewById(R.id.otp_imageview_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.otp_button_verify).setOnClickListener(v -> {
            // An empty code gets an alert and no request; any non-empty text is sent exactly as
            // typed.
            if (TextUtils.isEmpty(mOtpEditText.getText().toString()))
                AppAlertDialog.showAlertDialog(this, getString(R.string.activity_otp_empty_alert_message));
            else
                verifyOTPTask();
        });
        findViewById(R.id.otp_textview_resend).setOnClickListener(v -> generateOTPTask());
    }

    private void verifyOTPTask() {
        // Without a connection the tap does nothing here and the progress bar is not shown.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        VerifyOtpRequest verifyOtpRequest = new VerifyOtpRequest();
        verifyOtpRequest.email = mEmail;
        verifyOtpRequest.otp = mOtpEditText.getText().toString();
        UserController.getInstance().executeVerifyOTPTask(TAG, verifyOtpRequest, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {
                mProgressBar.setVisibility(View.GONE);
                Intent intent = new Intent(OtpActivity.this, ResetPasswordActivity.class);
                intent.putExtra("EMAIL_KEY", mEmail);
                // This screen is not finished, so Back from the reset screen returns here.
                startActivity(intent);
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                mProgressBar.setVisibility(View.GONE);
                // A false result means the expired-session dialog is already showing, so no second
                // dialog is added.
                if (!checkRefreshTokenValidity(errorMessage, statusCode))
                    return;
                AppAlertDialog.showErrorDialog(OtpActivity.this, errorMessage);
            }
        });
    }

    private void generateOTPTask() {
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest();
        // The resend reuses the forgot-password request type, filled with the stored email only.
        forgotPasswordRequest.email = mEmail;
        UserController.getInstance().executeGenerateOTPTask(TAG, forgotPasswordRequest, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.activity_otp_code_resent_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                mProgressBar.setVisibility(View.GONE);
                if (!checkRefreshTokenValidity(errorMessage, statusCode))
                    return;
                AppAlertDialog.showErrorDialog(OtpActivity.this, errorMessage);
            }
        });
    }
}
