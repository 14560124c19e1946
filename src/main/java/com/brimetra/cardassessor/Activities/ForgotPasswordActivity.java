/*
 * Collects an email address, checks it locally, asks the server to send a one-time code for it,
 * and on success opens OtpActivity with that address. The button click validates the text and
 * calls generateOTPAsynCall. That method disables the button and shows progress until either
 * callback restores both.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brimetra.cardassessor.Model.RequestModel.ForgotPasswordRequest;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class ForgotPasswordActivity extends BaseActivity {
    private static final String TAG = "ForgotPasswordActivity";
    private ProgressBar mProgressBar;
    private Button mSendInstructionsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initUI();
    }

    private void initUI() {
        mProgressBar = findViewById(R.id.progress_circular);
        EditText emailEditText = findViewById(R.id.forgot_password_edittext_email);
        mSendInstructionsButton = findViewById(R.id.forgot_password_button_send_instructions);
        mSendInstructionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field and a malformed address each get their own alert; only an address
                // that passes both checks reaches the server.
                if (TextUtils.isEmpty(emailEditText.getText().toString()))
                    AppAlertDialog.showAlertDialog(ForgotPasswordActivity.this, getString(R.string.signup_email_empty_alert_message));
                else if (!CommonUtils.isEmailValid(emailEditText.getText().toString()))
                    AppAlertDialog.showAlertDialog(ForgotPasswordActivity.this, getString(R.string.signup_email_invalid_alert_message));
                else {
                    generateOTPAsynCall(emailEditText.getText().toString());
                }
            }
        });
        ImageView backImageView = findViewById(R.id.forgot_password_imageview_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void generateOTPAsynCall(String email) {
        // Without a connection, nothing is shown or disabled and no request is sent.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        if (!CommonUtils.isInternetAvailable(this)) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        // The button is disabled so that another tap cannot send a second request while one is
        // pending.
        mSendInstructionsButton.setEnabled(false);
        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest();
        forgotPasswordRequest.email = email;
        UserController.getInstance().executeGenerateOTPTask(TAG, forgotPasswordRequest, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {
                mSendInstructionsButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                Intent intent = new Intent(ForgotPasswordActivity.this, OtpActivity.class);
                // The address goes to the next screen under the extra key EMAIL_KEY.
                intent.putExtra("EMAIL_KEY", email);
                startActivity(intent);
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                // Progress and the button are restored before the token check, so they are reset
                // even when that check ends handling early.
                mProgressBar.setVisibility(View.GONE);
                mSendInstructionsButton.setEnabled(true);
                if (!checkRefreshTokenValidity(errorMessage, statusCode))
                    return;
                AppAlertDialog.showErrorDialog(ForgotPasswordActivity.this, errorMessage);
            }
        });
    }
}
