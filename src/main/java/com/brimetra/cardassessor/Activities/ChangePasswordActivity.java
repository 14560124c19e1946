/*
 * Lets the user change their password by reading three text fields when the change button is
 * tapped. verifyField checks them in order, and only if every check passes does changePasswordTask
 * send the old and new values through the UserController singleton. Validation stops at the first
 * failed check and shows one alert for it. The progress bar shown before the request is hidden
 * again in both callbacks. On error, checkRefreshTokenValidity from BaseActivity decides whether
 * the server's message is then shown in an error dialog.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brimetra.cardassessor.Model.RequestModel.ChangePasswordRequestInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IChangePasswordView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Passed as the tag argument of executeChangePasswordTask.
     */
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();
    private Context mContext;
    private ProgressBar mProgressBar;
    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmPasswordEditText;

    /**
     * function is overridden to perform on Activity Created action
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set content view
        setContentView(R.layout.activity_change_password);

        //function to initialize the UI
        initUI();
    }

    /**
     * function to initialize the UI
     */
    private void initUI() {

        //initialize variables
        mContext = this;

        //call to UI
        ImageView backImageView = findViewById(R.id.change_password_imageview_back);

        //set on click listeners
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mProgressBar = findViewById(R.id.progress_circular);

        //initialize variables
        mOldPasswordEditText = findViewById(R.id.change_password_edittext_oldpassword);
        mNewPasswordEditText = findViewById(R.id.change_password_edittext_new_password);
        mConfirmPasswordEditText = findViewById(R.id.change_password_edittext_confirm_password);
        Button changePasswordButton = findViewById(R.id.change_password_button_change_password);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //on click perform the change password task
                if (verifyField()) {
                    // Runs only after verifyField has returned true, so both password fields are
                    // non-empty and equal here.
                    changePasswordTask();
                }
            }
        });
    }

    /**
     * function to perform input field validation
     *
     * @return status of input field validation success
     */
    private boolean verifyField() {

        // The checks run in field order, so with old and new both empty only the old-password
        // alert appears; TextUtils.isEmpty is true only for zero length, so text made only of
        // spaces passes.
        if (TextUtils.isEmpty(mOldPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.change_password_old_password_empty_alert_message));

            return false;
        }

        if (TextUtils.isEmpty(mNewPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.change_password_new_password_empty_alert_message));

            return false;
        }

        if (TextUtils.isEmpty(mConfirmPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.change_password_confirm_password_empty_alert_message));

            return false;
        }

        // An exact, case-sensitive comparison, so "abc1" against "abc1 " fails and shows the
        // mismatch alert.
        if (!mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.change_password_new_confirm_password_not_matching_alert_message));

            return false;
        }

        return true;
    }

    /**
     * function to perform the change password API task
     */
    private void changePasswordTask() {
        //return in case of no internet connection
        if (!CommonUtils.isInternetAvailable(this)) {
            // On this path no progress bar is shown and no request is sent; the fields keep their
            // text so the user can tap again.
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        ChangePasswordRequestInfo changePasswordRequestInfo = new ChangePasswordRequestInfo();
        // The confirm field is not sent, since verifyField already required it to equal the new
        // password.
        changePasswordRequestInfo.newPassword = mNewPasswordEditText.getText().toString();
        changePasswordRequestInfo.oldPassword = mOldPasswordEditText.getText().toString();

        // The callbacks run once the request completes; the field values were copied into the
        // request above.
        UserController.getInstance().executeChangePasswordTask(TAG, changePasswordRequestInfo, new IChangePasswordView() {
            @Override
            public void onChangePasswordSuccess() {
                mProgressBar.setVisibility(View.GONE);

                // The fields are not cleared and the screen stays open after a successful change.
                Toast.makeText(getApplicationContext(), R.string.change_password_password_changed_successfully_alert_message, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onChangePasswordError(String errorMessage, int responseCode) {
                mProgressBar.setVisibility(View.GONE);

                // A false result ends error handling here, so no error dialog is shown for that
                // response.
                if(!checkRefreshTokenValidity(errorMessage,responseCode))
                    return;
                AppAlertDialog.showErrorDialog(ChangePasswordActivity.this, errorMessage);
            }
        });

    }


}
