package com.brimetra.cardassessor.Activities;

import androidx.appcompat.app.AppCompatActivity;

import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Volley.APIErrorHandler;

public class BaseActivity extends AppCompatActivity {

    /**
     * Handles an expired session (error 106): shows the message and, once it is acknowledged,
     * opens the welcome screen. Returns false when it handled the error, true when the caller
     * should handle it.
     */
    public boolean checkRefreshTokenValidity(String message, int code) {
        if (code == APIErrorHandler.REFRESH_TOKEN_INVALID_OR_EXPIRED) {
            AppAlertDialog.showErrorDialog(this, message, () -> CommonUtils.openWelcomeActivity(this));
            return false;
        }
        return true;
    }
}
