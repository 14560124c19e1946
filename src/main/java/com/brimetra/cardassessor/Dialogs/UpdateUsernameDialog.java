/*
 * Shows a dialog where the user enters a new username, which is sent through UserController. On
 * success it shows a toast, starts the Intent supplied by the caller from the host activity and
 * closes. The context passed in must be an Activity, since it is cast and used for hiding the
 * keyboard, starting the intent and showing errors.
 */
package com.brimetra.cardassessor.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brimetra.cardassessor.Model.RequestModel.UpdateUserNameRequest;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IUpdateUsernameView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class UpdateUsernameDialog extends Dialog {
    private static final String TAG = "UpdateUsernameDialog";
    private final Activity mActivity;
    private final Intent mIntent;
    private Button mUpdateUsernameButton;
    private ImageView mDismissImageView;

    public UpdateUsernameDialog(Context context, Intent intent) {
        super(context);
        // The cast throws ClassCastException for a non-Activity context such as the application
        // context.
        mActivity = (Activity) context;
        mIntent = intent;

        // Back presses and outside taps don't close the dialog; only the dismiss icon or a
        // finished request does.
        setCancelable(false);
        setContentView(R.layout.dialog_update_username);

        initUI();
    }

    private void initUI() {
        mDismissImageView = findViewById(R.id.update_username_imageview_dismiss);
        EditText usernameEditText = findViewById(R.id.update_username_edittext_username);
        mUpdateUsernameButton = findViewById(R.id.update_username_button_update_username);

        mDismissImageView.setOnClickListener(v -> dismiss());

        mUpdateUsernameButton.setOnClickListener(v -> {
            // Only a fully empty field is ignored; whitespace-only text is still sent.
            if (usernameEditText.getText().toString().isEmpty()) {
                return;
            }

            CommonUtils.hideSoftKeyboard(mActivity);
            updateUserNameTask(usernameEditText.getText().toString());
        });
    }

    private void updateUserNameTask(String username) {
        // When offline, the tap does nothing and both controls stay enabled.
        if (!CommonUtils.isInternetAvailable(mActivity)) {
            return;
        }

        // Both controls are disabled while the request runs, so the dialog can't be closed or
        // resubmitted; each callback enables them again.
        mUpdateUsernameButton.setEnabled(false);
        mDismissImageView.setEnabled(false);

        UpdateUserNameRequest request = new UpdateUserNameRequest();
        request.username = username;


        UserController.getInstance().executeUpdateUserNameTask(TAG, request, new IUpdateUsernameView() {
            @Override
            public void onUpdateUserNameSuccess() {
                mUpdateUsernameButton.setEnabled(true);
                mDismissImageView.setEnabled(true);

                Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.create_profile_username_updated_successfully_alert_message), Toast.LENGTH_LONG).show();
                mActivity.startActivity(mIntent);
                dismiss();
            }

            @Override
            public void onUpdateUserNameError(String message, int errorCode) {
                mUpdateUsernameButton.setEnabled(true);
                mDismissImageView.setEnabled(true);

                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(mActivity, message, () -> CommonUtils.openWelcomeActivity(mActivity));
                } else {
                    AppAlertDialog.showErrorDialog(mActivity, message);
                }
                // The dialog closes after an error as well, so the user must reopen it to retry.
                dismiss();
            }
        });
    }
}
