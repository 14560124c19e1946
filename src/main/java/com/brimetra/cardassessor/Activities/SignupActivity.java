/*
 * Creates an account from full name, email and password. After verifyFields passes, an FCM device
 * token is fetched through UserController, and signupTask then sends it with the form values and
 * osType "android". The progress bar stays visible across both steps. Any successful response
 * opens CreateProfileActivity without looking at the response. The sign-in link returns to
 * SignInActivity and closes this screen.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.brimetra.cardassessor.Model.RequestModel.SignupRequest;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IAutheticationView;
import com.brimetra.cardassessor.Presenter.Views.IFCMView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

/**
 * Email sign-up: full name, email and password, sent with the FCM device token. A new account
 * goes on to CreateProfileActivity.
 */
public class SignupActivity extends BaseActivity {

    private static final String TAG = SignupActivity.class.getSimpleName();
    private Context mContext;
    private ProgressBar mProgressBar;
    private EditText mFullNameEditText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initUI();
    }

    private void initUI() {
        mContext = this;
        mProgressBar = findViewById(R.id.progress_circular);
        mFullNameEditText = findViewById(R.id.signup_edittext_full_name);
        mEmailEditText = findViewById(R.id.signup_edittext_email);
        mPasswordEditText = findViewById(R.id.signup_edittext_password);

        findViewById(R.id.signup_imageview_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.signup_button_signup).setOnClickListener(v -> {
            if (verifyFields())
                fetchFCMTokenTask();
        });
        findViewById(R.id.signup_textview_sign_in).setOnClickListener(v -> {
            // Returns to a sign-in screen already in the stack instead of stacking another one.
            Intent intent = new Intent(mContext, SignInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Closing sign-up as well leaves the sign-in screen on top, so Back from it does not
            // come back here.
            finish();
        });
    }

    /**
     * Checks run in order: full name, empty email, email format via CommonUtils.isEmailValid, then
     * empty password. The first failure shows its alert and returns false.
     */
    private boolean verifyFields() {
        String email = mEmailEditText.getText().toString();
        if (TextUtils.isEmpty(mFullNameEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.activity_signup_full_name_empty_alert_message));
            return false;
        }
        if (TextUtils.isEmpty(email)) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.signup_email_empty_alert_message));
            return false;
        }
        if (!CommonUtils.isEmailValid(email)) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.signup_email_invalid_alert_message));
            return false;
        }
        if (TextUtils.isEmpty(mPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.activity_signup_password_empty_alert_message));
            return false;
        }
        return true;
    }

    private void fetchFCMTokenTask() {
        // Checked once before the token fetch; signupTask does not check again.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        UserController.getInstance().executeFetchTokenTask(TAG, new IFCMView() {
            @Override
            public void onTokenReceived(String deviceToken) {
                // Chains straight into sign-up; the bar stays visible until a sign-up callback
                // hides it.
                signupTask(deviceToken);
            }

            @Override
            public void onFCMError(String errorMessage) {
                mProgressBar.setVisibility(View.GONE);
                // A token failure ends the attempt without sending the sign-up request.
                AppAlertDialog.showAlertDialog(SignupActivity.this, errorMessage);
            }
        });
    }

    private void signupTask(String deviceToken) {
        SignupRequest signupRequest = new SignupRequest();
        // Values are read at send time, so any edit made while the token was loading is what gets
        // sent.
        signupRequest.fullName = mFullNameEditText.getText().toString();
        signupRequest.email = mEmailEditText.getText().toString();
        signupRequest.password = mPasswordEditText.getText().toString();
        signupRequest.deviceToken = deviceToken;
        // The same fixed platform value the sign-in request sends.
        signupRequest.osType = "android";

        UserController.getInstance().executeSignupTask(TAG, signupRequest, new IAutheticationView() {
            @Override
            public void onAuthenticationSuccess(GettUserDetailsResponseInfo responseInfo) {
                mProgressBar.setVisibility(View.GONE);
                // The response is not inspected; every success goes to profile creation.
                CommonUtils.openCreateProfileActivity(SignupActivity.this);
            }

            @Override
            public void onAutheticationError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                // Only errors other than an expired session get the server message here; otherwise
                // checkRefreshTokenValidity has already shown its own dialog.
                if (checkRefreshTokenValidity(errorMessage, errorCode)) {
                    AppAlertDialog.showErrorDialog(SignupActivity.this, errorMessage);
                }
            }
        });
    }
}
