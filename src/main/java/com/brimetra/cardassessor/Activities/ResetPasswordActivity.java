/*
 * Lets a user set a new password for the email handed over in EMAIL_KEY. The submit button runs
 * verifyFields and, only if it passes, sends the new password and email through UserController's
 * reset task. Success shows a toast and opens the welcome screen; failure shows the server message
 * unless checkRefreshTokenValidity stops it first.
 */
package com.brimetra.cardassessor.Activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brimetra.cardassessor.Model.RequestModel.ResetPasswordRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class ResetPasswordActivity extends BaseActivity {
    private final static String TAG = "ResetPasswordActivity";
    private EditText mNewPasswordEditText, mConfirmPasswordEditText;
    private ProgressBar mProgressBar;
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initUI();
    }

    private void initUI() {
        mEmail = getIntent().getStringExtra("EMAIL_KEY");

        mNewPasswordEditText = findViewById(R.id.reset_password_edittext_new_password);
        mConfirmPasswordEditText = findViewById(R.id.reset_password_edittext_confirm_password);
        mProgressBar = findViewById(R.id.progress_circular);

        // Despite its variable name, this is the form's submit button.
        Button backButton = findViewById(R.id.reset_password_button_change_password);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verifyFields())
                    changePasswordTask();
            }
        });

        ImageView backImageView = findViewById(R.id.reset_password_imageview_back);
        backImageView.setOnClickListener(view -> {
            onBackPressed();
        });
    }

    /**
     * The checks run in order and stop at the first failure, so each tap shows at most one alert.
     * No trimming is done: a field of spaces counts as filled, and "abc " against "abc" fails the
     * match check.
     */
    private boolean verifyFields() {
        if (TextUtils.isEmpty(mNewPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.change_password_new_password_empty_alert_message));
            return false;
        }

        if (TextUtils.isEmpty(mConfirmPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.change_password_confirm_password_empty_alert_message));
            return false;
        }

        if (!mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.change_password_new_confirm_password_not_matching_alert_message));
            return false;
        }
        return true;
    }

    /**
     * Offline, it returns before showing the spinner, so nothing on screen changes.
     */
    private void changePasswordTask() {
        if (!CommonUtils.isInternetAvailable(this)) return;

        mProgressBar.setVisibility(View.VISIBLE);

        ResetPasswordRequestInfo resetPasswordRequestInfo = new ResetPasswordRequestInfo();
        resetPasswordRequestInfo.newPassword = mNewPasswordEditText.getText().toString();
        // mEmail is sent as read from the intent, which is null when the extra was absent.
        resetPasswordRequestInfo.email = mEmail;

        UserController.getInstance().executeResetPasswordTask(TAG, resetPasswordRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponse) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(ResetPasswordActivity.this.getApplicationContext(),
                        R.string.change_password_password_changed_successfully_alert_message,
                        Toast.LENGTH_LONG).show();

                CommonUtils.openWelcomeActivity(ResetPasswordActivity.this);
            }

            @Override
            public void onError(String msg, int errorCode) {
                // The spinner is hidden before the token check, so it clears even when that check
                // ends the callback.
                mProgressBar.setVisibility(View.GONE);

                if (!checkRefreshTokenValidity(msg, errorCode)) return;

                AppAlertDialog.showErrorDialog(ResetPasswordActivity.this, msg);
            }
        });
    }
}
