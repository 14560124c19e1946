/*
 * Signs in with email and password in two chained steps. After the fields pass verifyFields, an
 * FCM device token is fetched through UserController. Only when the token arrives is the sign-in
 * request sent, with that token and osType "android". The progress bar stays up across both steps
 * and is hidden on each outcome. A successful response that carries a user opens profile creation
 * on a first sign-in and Home otherwise.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.brimetra.cardassessor.Model.RequestModel.SignInRequest;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IAutheticationView;
import com.brimetra.cardassessor.Presenter.Views.IFCMView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

/**
 * Email and password sign-in. The FCM device token is fetched first and sent with the request.
 * Links to SignupActivity and ForgotPasswordActivity.
 */
public class SignInActivity extends BaseActivity {

    private static final String TAG = SignInActivity.class.getSimpleName();
    private Context mContext;
    private ProgressBar mProgressBar;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        initUI();
    }

    private void initUI() {
        mContext = this;
        mProgressBar = findViewById(R.id.progress_circular);
        mEmailEditText = findViewById(R.id.sign_in_edittext_email);
        mPasswordEditText = findViewById(R.id.sign_in_edittext_password);

        findViewById(R.id.sign_in_imageview_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.sign_in_button_sign_in).setOnClickListener(v -> {
            if (verifyFields())
                fetchFCMTokenTask();
        });
        findViewById(R.id.sign_in_textview_forgot_password).setOnClickListener(v ->
                startActivity(new Intent(mContext, ForgotPasswordActivity.class)));
        findViewById(R.id.sign_in_textview_signup).setOnClickListener(v ->
                startActivity(new Intent(mContext, SignupActivity.class)));
    }

    /**
     * Checks run in order and stop at the first failure, each with its own alert: empty email,
     * email format per CommonUtils.isEmailValid, then empty password. The password's length and
     * content are not checked.
     */
    private boolean verifyFields() {
        String email = mEmailEditText.getText().toString();
        if (TextUtils.isEmpty(email)) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.signup_email_empty_alert_message));
            return false;
        }
        if (!CommonUtils.isEmailValid(email)) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.signup_email_invalid_alert_message));
            return false;
        }
        if (TextUtils.isEmpty(mPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.activity_sign_in_password_empty_alert_message));
            return false;
        }
        return true;
    }

    private void fetchFCMTokenTask() {
        // Connectivity is checked once, before the token fetch; signInTask does not check again.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        UserController.getInstance().executeFetchTokenTask(TAG, new IFCMView() {
            @Override
            public void onTokenReceived(String deviceToken) {
                // The bar shown above stays visible until one of signInTask's callbacks hides it.
                signInTask(deviceToken);
            }

            @Override
            public void onFCMError(String errorMessage) {
                mProgressBar.setVisibility(View.GONE);
                // A token failure ends the attempt, and no sign-in request is sent.
                AppAlertDialog.showAlertDialog(SignInActivity.this, errorMessage);
            }
        });
    }

    private void signInTask(String deviceToken) {
        SignInRequest signInRequest = new SignInRequest();
        // Fields are read again at send time, so any edit made while the token was loading is what
        // gets sent.
        signInRequest.email = mEmailEditText.getText().toString();
        signInRequest.password = mPasswordEditText.getText().toString();
        signInRequest.deviceToken = deviceToken;
        // Fixed platform value sent with every sign-in from this screen.
        signInRequest.osType = "android";

        UserController.getInstance().executeSignInTask(TAG, signInRequest, new IAutheticationView() {
            @Override
            public void onAuthenticationSuccess(GettUserDetailsResponseInfo responseInfo) {
                mProgressBar.setVisibility(View.GONE);
                // A response without data or a user only hides the bar and leaves this screen
                // open.
                if (responseInfo != null && responseInfo.data != null && responseInfo.data.user != null) {
                    // Same rule as the eBay sign-in: a first sign-in goes to profile creation.
                    if (responseInfo.data.user.firstSignin) {
                        CommonUtils.openCreateProfileActivity(SignInActivity.this);
                    } else {
                        CommonUtils.openHomeActivity(SignInActivity.this);
                    }
                }
            }

            @Override
            public void onAutheticationError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                // True means the error is not an expired session, so the server message is shown.
                // On false, the base class has already shown its own dialog.
                if (checkRefreshTokenValidity(errorMessage, errorCode)) {
                    AppAlertDialog.showErrorDialog(SignInActivity.this, errorMessage);
                }
            }
        });
    }
}
