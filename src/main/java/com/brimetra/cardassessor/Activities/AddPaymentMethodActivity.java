/*
 * Collects card number, holder name, "MM/YY" expiry and CVV, then saves the card in two network
 * steps. First PaymentController fetches a SetupIntent client secret. When it arrives,
 * saveCardTask builds a Stripe instance and hands it, with the card, billing name and secret, to
 * executeSaveCardTask. The Stripe outcome comes back through onActivityResult, which reads it with
 * that same mStripe, so saveCardTask has to run before a result can be handled. The add button is
 * disabled when the secret request starts and is re-enabled in the error and result callbacks.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brimetra.cardassessor.Model.RequestModel.BillingRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.CardRequestInfo;
import com.brimetra.cardassessor.Presenter.PaymentController;
import com.brimetra.cardassessor.Presenter.Views.ISaveCardClientSecretView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.StripeIntent;

/**
 * Saves a new card with a Stripe SetupIntent: the client secret is fetched, the card is confirmed
 * and the result comes back through onActivityResult. Closes itself once the card is saved. The
 * Activity version of AddPaymentMethodBottomSheetDialog.
 */
public class AddPaymentMethodActivity extends BaseActivity {

    /**
     * Passed with the client-secret request and to cancelAPIRequests in onPause.
     */
    private static final String TAG = AddPaymentMethodActivity.class.getSimpleName();
    private EditText mCardNumberEditText;
    private EditText mCardHoldersNameEditText;
    private EditText mExpiryDateEditText;
    private EditText mCvvEditText;
    private Button mAddPaymentMethodButton;
    private ProgressBar mProgressBar;
    /**
     * mBillingDetails and mCard are rebuilt on each valid tap and read later by saveCardTask, once
     * the client secret has arrived.
     */
    private BillingRequestInfo mBillingDetails;
    private CardRequestInfo mCard;
    /**
     * Created in saveCardTask and used again in onActivityResult to read the setup result.
     */
    private Stripe mStripe;
    /**
     * Set by the client-secret callback just before saveCardTask sends it with the card.
     */
    private String mClientSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_method);
        initUI();
    }

    private void initUI() {
        mCardNumberEditText = findViewById(R.id.add_payment_method_edittext_cardnumber);
        mCardHoldersNameEditText = findViewById(R.id.add_payment_method_edittext_cardholders_name);
        mExpiryDateEditText = findViewById(R.id.add_payment_method_edittext_expiry);
        mCvvEditText = findViewById(R.id.add_payment_method_edittext_cvv);
        mProgressBar = findViewById(R.id.progress_circular);

        findViewById(R.id.add_payment_method_imageview_back).setOnClickListener(v -> onBackPressed());

        mAddPaymentMethodButton = findViewById(R.id.add_payment_method_button_add_payment_method);
        mAddPaymentMethodButton.setOnClickListener(v -> {
            // verifyFields shows an alert for the first failing field. Only when every check
            // passes is a new card and billing request built, replacing any left from an earlier
            // tap.
            if (verifyFields()) {
                mCard = new CardRequestInfo();
                mCard.cardNumber = mCardNumberEditText.getText().toString();
                // The field holds "MM/YY", e.g. "12/25" gives month 12 and year 25.
                mCard.expiryMonth = Integer.parseInt(mExpiryDateEditText.getText().toString().split("/")[0]);
                mCard.expiryYear = Integer.parseInt(mExpiryDateEditText.getText().toString().split("/")[1]);
                mCard.cvv = mCvvEditText.getText().toString();

                mBillingDetails = new BillingRequestInfo();
                mBillingDetails.customerName = mCardHoldersNameEditText.getText().toString();

                getClientSecretTask();
            }
        });

        // Groups the card number in blocks of four: "4242 4242 ...".
        mCardNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Handles a backspace over a separator: when the text ends in a space at length 5,
                // 10, 15 and so on, that space is removed too, so "4242 " becomes "4242".
                if (editable.length() > 0 && (editable.length() % 5) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if (' ' == c) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }
                // Typing a fifth digit after a full group, e.g. "4242" to "42422" (length 5), puts
                // a space before that digit, giving "4242 2". The edit fires this watcher again,
                // but length 6 is not a multiple of 5, so it stops there. A space is inserted only
                // while the text has at most four space-separated parts.
                if (editable.length() > 0
                        && (editable.length() % 5) == 0
                        && Character.isDigit(editable.charAt(editable.length() - 1))
                        && TextUtils.split(editable.toString(), String.valueOf(' ')).length <= 4) {
                    editable.insert(editable.length() - 1, String.valueOf(' '));
                }
            }
        });

        // Inserts the "/" of "MM/YY".
        mExpiryDateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same pattern with width 3: deleting back to "12/" also drops the slash, so one
                // backspace leaves "12".
                if (editable.length() > 0 && (editable.length() % 3) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if ('/' == c) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }
                // Typing the third digit, as in "122", puts a slash before it, giving "12/2" and
                // then "12/25". The re-fired watcher sees length 4 and stops. A slash is added
                // only while the text has at most two slash-separated parts.
                if (editable.length() > 0
                        && (editable.length() % 3) == 0
                        && Character.isDigit(editable.charAt(editable.length() - 1))
                        && TextUtils.split(editable.toString(), "/").length <= 2) {
                    editable.insert(editable.length() - 1, "/");
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, each with its own alert. The four empty
     * checks come first. Then the expiry must be exactly 5 characters, the "MM/YY" form the click
     * handler splits on "/". Last, the CVV needs at least 3 characters. The card number's length
     * and digits are not checked.
     */
    private boolean verifyFields() {
        if (TextUtils.isEmpty(mCardNumberEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.add_payment_method_card_number_empty_alert_message));
            return false;
        }
        if (TextUtils.isEmpty(mCardHoldersNameEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.add_payment_method_card_holders_name_empty_alert_message));
            return false;
        }
        if (TextUtils.isEmpty(mExpiryDateEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.add_payment_method_expiry_date_empty_alert_message));
            return false;
        }
        if (TextUtils.isEmpty(mCvvEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.add_payment_method_cvv_empty_alert_message));
            return false;
        }
        if (mExpiryDateEditText.getText().toString().length() != 5) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.add_payment_method_invalid_expiry_date_alert_message));
            return false;
        }
        if (mCvvEditText.getText().toString().length() < 3) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.add_payment_method_ininvalid_cvv_alert_message));
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels PaymentController requests tagged with TAG, such as a pending client-secret
        // request, when the screen leaves the foreground.
        PaymentController.getInstance().cancelAPIRequests(TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stripe uses requestCode and data to deliver the SetupIntent result to this callback.
        // Both branches hide the progress bar and re-enable the add button before reporting.
        mStripe.onSetupResult(requestCode, data, new ApiResultCallback<SetupIntentResult>() {
            @Override
            public void onSuccess(@NonNull SetupIntentResult result) {
                mProgressBar.setVisibility(View.GONE);
                mAddPaymentMethodButton.setEnabled(true);

                StripeIntent.Status status = result.getIntent().getStatus();
                // Only Succeeded closes the screen. RequiresPaymentMethod gets the failure
                // message, Canceled and RequiresAction get the cancelled message, and any other
                // status gets a generic alert, leaving the form open for another try.
                if (status == StripeIntent.Status.Succeeded) {
                    Toast.makeText(getApplicationContext(), getString(R.string.add_payment_method_saved_card_succes_alert_message), Toast.LENGTH_LONG).show();
                    finish();
                } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                    AppAlertDialog.showAlertDialog(AddPaymentMethodActivity.this, getString(R.string.add_payment_method_saved_card_failure_alert_message));
                } else if (status == StripeIntent.Status.Canceled || status == StripeIntent.Status.RequiresAction) {
                    AppAlertDialog.showAlertDialog(AddPaymentMethodActivity.this, getString(R.string.add_payment_method_saved_card_cancelled_alert_message));
                } else {
                    AppAlertDialog.showAlertDialog(AddPaymentMethodActivity.this, "Something went wrong, please try again later.");
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                mProgressBar.setVisibility(View.GONE);
                mAddPaymentMethodButton.setEnabled(true);
                AppAlertDialog.showAlertDialog(AddPaymentMethodActivity.this, e.getMessage());
            }
        });
    }

    private void saveCardTask() {
        // Without a connection nothing is sent. This runs only from the client-secret success
        // callback, after mClientSecret has been stored.
        if (!CommonUtils.isInternetAvailable(this)) return;

        mProgressBar.setVisibility(View.VISIBLE);
        // A new Stripe instance is made for each save; onActivityResult reads results with
        // whichever one was created last.
        mStripe = new Stripe(this, "YOUR_STRIPE_PUBLISHABLE_KEY");
        PaymentController.getInstance().executeSaveCardTask(this, mStripe, mCard, mBillingDetails, mClientSecret);
    }

    private void getClientSecretTask() {
        if (!CommonUtils.isInternetAvailable(this)) return;

        // Disabled until the card setup finishes, so a second tap cannot start a parallel save.
        mAddPaymentMethodButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        PaymentController.getInstance().executeSaveCardClientSecretTask(TAG, new ISaveCardClientSecretView() {
            @Override
            public void onSavedCardClientSecretSuccess(String clientSecret) {
                mClientSecret = clientSecret;
                // The bar is hidden here and shown again by saveCardTask; the add button stays
                // disabled across both steps.
                mProgressBar.setVisibility(View.GONE);
                saveCardTask();
            }

            @Override
            public void onsavedCardClientSecretError(String message, int status) {
                mProgressBar.setVisibility(View.GONE);
                mAddPaymentMethodButton.setEnabled(true);
                // checkRefreshTokenValidity returns false when it has already handled an expired
                // session, so the generic error dialog is shown only for other errors.
                if (!checkRefreshTokenValidity(message, status)) return;
                AppAlertDialog.showErrorDialog(AddPaymentMethodActivity.this, message);
            }
        });
    }
}
