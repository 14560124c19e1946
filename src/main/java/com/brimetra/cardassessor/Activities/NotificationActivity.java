/*
 * Shows the user's push-notification setting and saves changes to it through UserController.
 * initUI loads the current value from the server into both the switch and mNotificationsEnabled.
 * The save button compares the switch with that stored value and sends an update only when they
 * differ. The update callbacks then set the field and the switch to what the server returns, or
 * flip the switch back on error.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.brimetra.cardassessor.Model.ResponseModel.GetNotificationSettingsResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IGetNotificationSettingsView;
import com.brimetra.cardassessor.Presenter.Views.IUpdateNotificationSettingsView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class NotificationActivity extends BaseActivity {
    /**
     * Passed as the request tag to UserController.
     */
    private static final String TAG = NotificationActivity.class.getSimpleName();
    private Context mContext;
    private SwitchCompat mPushMessageSettingsSwitch;
    private ProgressBar mProgressBar;
    /** The setting as the server last reported it. */
    private boolean mNotificationsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        initUI();
    }

    private void initUI() {
        mContext = this;
        ImageView backImageView = findViewById(R.id.notifications_method_imageview_back);
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mPushMessageSettingsSwitch = findViewById(R.id.profile_settings_switch_pushmessage_settings);
        mProgressBar = findViewById(R.id.progress_circular);

        Button saveButton = findViewById(R.id.notification_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateNotificationsTask();
            }
        });
        // The setting is loaded once per creation from onCreate, not again on resume.
        getNotificationsTask();
    }

    private void getNotificationsTask() {
        // Without a connection the switch keeps its layout default and mNotificationsEnabled stays
        // false, the field's default value.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        UserController.getInstance().executeGetNotificationSettingsTask(TAG, new IGetNotificationSettingsView() {
            @Override
            public void onGetNotificationSettingsSuccess(GetNotificationSettingsResponseInfo response) {
                mProgressBar.setVisibility(View.GONE);
                // A null or unsuccessful response leaves the switch and the stored value unchanged
                // and shows no message. On success, response.data is read without a null check.
                if (response != null && response.success) {
                    mNotificationsEnabled = response.data.notifications;
                    mPushMessageSettingsSwitch.setChecked(response.data.notifications);
                }
            }

            @Override
            public void onGetNotificationSettingsError(int errorCode, String errorMessage) {
                mProgressBar.setVisibility(View.GONE);
                AppAlertDialog.showErrorDialog(NotificationActivity.this, errorMessage);
            }
        });
    }

    /**
     * Without a connection the save does nothing and shows no message. No progress bar is shown
     * while saving. The request toggles the stored setting, so it is sent only when the switch
     * differs from it.
     */
    private void updateNotificationsTask() {
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        // An unchanged switch still shows the saved toast, even though no request is sent.
        if (mPushMessageSettingsSwitch.isChecked() == mNotificationsEnabled) {
            Toast.makeText(getApplicationContext(), R.string.alert_message_push_notification_saved_successfully, Toast.LENGTH_LONG).show();
            return;
        }
        // No switch value is passed to the call. The reply decides the new state.
        UserController.getInstance().executePostNotificationSettingsTask(TAG, new IUpdateNotificationSettingsView() {
            @Override
            public void onUpdateNotificationSettingsSuccess(GetNotificationSettingsResponseInfo response) {
                if (response != null && response.success) {
                    // Both the field and the switch take the server's reply, so a reply that
                    // disagrees with the switch resets it.
                    mNotificationsEnabled = response.data.notifications;
                    mPushMessageSettingsSwitch.setChecked(response.data.notifications);
                    Toast.makeText(getApplicationContext(), R.string.alert_message_push_notification_saved_successfully, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onUpdateNotificationSettingsError(int errorCode, String errorMessage) {
                AppAlertDialog.showErrorDialog(NotificationActivity.this, errorMessage);
                // A request goes out only when the switch differs from mNotificationsEnabled, so
                // flipping it here restores the last stored value. For example, if the stored
                // value is false, the user turns the switch on and the save fails, the switch goes
                // back to off.
                mPushMessageSettingsSwitch.setChecked(!mPushMessageSettingsSwitch.isChecked());
            }
        });
    }
}
