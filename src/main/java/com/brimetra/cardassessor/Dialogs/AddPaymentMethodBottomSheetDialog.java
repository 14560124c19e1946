/*
 * A bottom sheet that collects card details and saves the card through Stripe in a chain of steps.
 * A button tap runs verifyFields, builds the card and billing request objects, and asks
 * PaymentController for a client secret. On success, saveCardTask creates a Stripe instance and
 * passes it to PaymentController together with the card, billing details and secret. The setup
 * result returns through onActivityResult, where mStripe.onSetupResult routes it to success,
 * failure or cancel handling. A successful save clears the form and replaces this sheet with the
 * shipment details sheet. Text watchers insert separators into the card number and expiry while
 * the user types.
 */
package com.brimetra.cardassessor.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.google.gson.GsonBuilder;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.SetupIntent;
import com.stripe.android.model.StripeIntent;

/**
 * Class which represents the dialog which is shown to enter the
 * payment method details.
 */
public class AddPaymentMethodBottomSheetDialog extends BaseBottomSheetDialog
{

    /**
     * Used as the key for client-secret requests, so onPause can cancel them under the same tag.
     */
    protected static final String TAG = "AddPaymentMethodBottomSheetDialog";

    private EditText mCardNumberEditText;
    private EditText mCardHoldersNameEditText;
    private EditText mExpiryDateEditText;
    private EditText mCvvEditText;
    private Button mAddPaymentMethodButton;

    /**
     * Built on a valid button tap and read later by saveCardTask; they stay null until then.
     */
    private BillingRequestInfo mBillingDetails;
    private CardRequestInfo mCard;

    /**
     * Created in saveCardTask, or in onActivityResult if that runs first.
     */
    private Stripe mStripe;
    /**
     * Set only when the client-secret request succeeds, just before saveCardTask passes it on.
     */
    private String mClientSecret;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bottom_sheet_add_payment_method, container, false);

        initUI(rootView);

        return rootView;
    }

    private void initUI(View rootView) {

        mCardNumberEditText = rootView.findViewById(R.id.add_payment_method_edittext_cardnumber);
        mCardHoldersNameEditText = rootView.findViewById(R.id.add_payment_method_edittext_cardholders_name);
        mExpiryDateEditText = rootView.findViewById(R.id.add_payment_method_edittext_expiry);
        mCvvEditText = rootView.findViewById(R.id.add_payment_method_edittext_cvv);
        mProgressBar = rootView.findViewById(R.id.progress_circular);

        ImageView backImageView = rootView.findViewById(R.id.add_payment_method_imageview_back);
        backImageView.setOnClickListener(view -> dismiss());

        mAddPaymentMethodButton = rootView.findViewById(R.id.add_payment_method_button_add_payment_method);
        mAddPaymentMethodButton.setOnClickListener(view -> {

            if(verifyFields()) {
                mCard = new CardRequestInfo();
                mCard.cardNumber = mCardNumberEditText.getText().toString();
                // For "08/27", the split gives "08" and "27", so the month is 8 and the year is
                // 27. verifyFields has already required exactly five characters.
                mCard.expiryMonth = Integer.parseInt(mExpiryDateEditText.getText().toString().split("/")[0]);
                mCard.expiryYear = Integer.parseInt(mExpiryDateEditText.getText().toString().split("/")[1]);
                mCard.cvv = mCvvEditText.getText().toString();

                mBillingDetails = new BillingRequestInfo();
                mBillingDetails.customerName = mCardHoldersNameEditText.getText().toString();

                // The button is disabled inside getClientSecretTask, not here, so a tap with no
                // connection leaves it enabled.
                getClientSecretTask();
            }

        });

        mCardNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Remove a trailing separator
                if(editable.length() > 0 && (editable.length() % 5) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if (' ' == c) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }

                // Insert
                if(editable.length() > 0
                        && (editable.length() % 5) == 0
                        && Character.isDigit(editable.charAt(editable.length() - 1))
                        && TextUtils.split(editable.toString(), String.valueOf(' ')).length <= 4) {
                    editable.insert(editable.length() - 1, String.valueOf(' '));
                }

            }
        });

        mExpiryDateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Remove a trailing separator
                if(editable.length() > 0 && (editable.length() % 3) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if ('/' == c) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }

                // Insert
                if(editable.length() > 0
                        && (editable.length() % 3) == 0
                        && Character.isDigit(editable.charAt(editable.length() - 1))
                        && TextUtils.split(editable.toString(), "/").length <= 2) {
                    editable.insert(editable.length() - 1, "/");
                }
            }
        });

    }

    /**
     * Checks fields in a fixed order and shows the alert for the first one that fails. The card
     * number only has to be non-empty, the expiry must be exactly five characters, and the CVV
     * must be at least three.
     */
    private boolean verifyFields() {
        if(getActivity() == null || getActivity().isFinishing()) return false;

        if(TextUtils.isEmpty(mCardNumberEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_card_number_empty_alert_message));
            return false;
        }

        if(TextUtils.isEmpty(mCardHoldersNameEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_card_holders_name_empty_alert_message));
            return false;
        }

        if(TextUtils.isEmpty(mExpiryDateEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_expiry_date_empty_alert_message));
            return false;
        }

        if(TextUtils.isEmpty(mCvvEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_cvv_empty_alert_message));
            return false;
        }

        if(mExpiryDateEditText.getText().toString().length() != 5) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_invalid_expiry_date_alert_message));
            return false;
        }

        if(mCvvEditText.getText().toString().length() < 3) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_ininvalid_cvv_alert_message));
            return false;
        }

        return true;
    }

    /**
     * Clearing a field fires its watcher with length 0, which the length > 0 checks skip.
     */
    private void resetUI() {
        mCvvEditText.setText("");
        mCardHoldersNameEditText.setText("");
        mCardNumberEditText.setText("");
        mExpiryDateEditText.setText("");

        mAddPaymentMethodButton.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels requests registered under TAG, the tag getClientSecretTask uses, once the sheet
        // leaves the foreground.
        PaymentController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * Shows the shipment sheet on the activity's fragment manager first, then dismisses this one.
     */
    private void launchAddShipmentDetailsDialog() {
        if(getActivity() == null || getActivity().isFinishing()) return;

        AddShipmentDetailsBottomSheetDialog addShipmentDetailsDialog = new AddShipmentDetailsBottomSheetDialog();
        addShipmentDetailsDialog.show(getActivity().getSupportFragmentManager(), AddShipmentDetailsBottomSheetDialog.TAG);
        dismiss();
    }

    /**
     * Receives the result of the card setup started in saveCardTask. mStripe.onSetupResult uses
     * the request code and data to decide whether the callback runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(getActivity() == null || getActivity().isFinishing()) return;

        // A dialog rebuilt while the card was being saved has no Stripe instance of its own yet.
        if(mStripe == null) {
            mStripe = new Stripe(getActivity(), "YOUR_STRIPE_PUBLISHABLE_KEY");
        }

        // Handle the result of the card setup
        mStripe.onSetupResult(requestCode, data, new ApiResultCallback<SetupIntentResult>() {
            @Override
            public void onSuccess(@NonNull SetupIntentResult result) {
                // Whatever the status, the spinner is hidden and the button enabled again, so the
                // user can retry.
                mProgressBar.setVisibility(View.GONE);
                mAddPaymentMethodButton.setEnabled(true);

                SetupIntent setupIntent = result.getIntent();
                StripeIntent.Status status = setupIntent.getStatus();
                // Succeeded saves and moves on. RequiresPaymentMethod shows the failure message.
                // Canceled and RequiresAction show the cancelled message. Any other status gets a
                // generic alert.
                if (status == StripeIntent.Status.Succeeded) {
                    // Setup Intent Succeeded; the intent is serialized to JSON but the result is not used.
                    new GsonBuilder().create().toJson(setupIntent);

                    // The form is cleared before this sheet is dismissed in favour of the shipment
                    // sheet.
                    resetUI();

                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.add_payment_method_saved_card_succes_alert_message), Toast.LENGTH_LONG).show();

                    launchAddShipmentDetailsDialog();
                } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                    // Setup Intent Failed, allow your customer to retry the source creation.
                    AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_saved_card_failure_alert_message));

                    mAddPaymentMethodButton.setEnabled(true);
                } else if(status == StripeIntent.Status.Canceled || status == StripeIntent.Status.RequiresAction){
                    AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_payment_method_saved_card_cancelled_alert_message));

                    mAddPaymentMethodButton.setEnabled(true);
                } else {
                    // Setup Intent has another status.
                    AppAlertDialog.showAlertDialog(getActivity(), "Something went wrong, please try again later.");

                    mAddPaymentMethodButton.setEnabled(true);
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Setup failed
                mProgressBar.setVisibility(View.GONE);
                // The exception's message is shown as the alert text.
                AppAlertDialog.showAlertDialog(getActivity(), e.getMessage());

                mAddPaymentMethodButton.setEnabled(true);
            }
        });
    }

    /**
     * Runs only after a client secret arrives, and sends the saved card, billing details and
     * secret to PaymentController.
     */
    private void saveCardTask() {
        if(getActivity() == null || getActivity().isFinishing()) return;

        // With no connection this returns without a message. The progress bar shown earlier is
        // already hidden, and the button is enabled again so the user can retry.
        if(!CommonUtils.isInternetAvailable(getActivity())) {
            mAddPaymentMethodButton.setEnabled(true);
            return;
        }

        // Shown again because the client-secret success callback hid it just before calling this
        // method.
        mProgressBar.setVisibility(View.VISIBLE);

        // A fresh instance replaces any earlier one, so onActivityResult handles the result with
        // the same instance used to start the setup.
        mStripe = new Stripe(getActivity(), "YOUR_STRIPE_PUBLISHABLE_KEY");

        PaymentController.getInstance().executeSaveCardTask(this,
                mStripe,
                mCard,
                mBillingDetails,
                mClientSecret);
    }

    /**
     * First step of the save chain. With no connection it returns before disabling the button, so
     * nothing on screen changes.
     */
    private void getClientSecretTask() {
        if(getActivity() == null || getActivity().isFinishing()) return;

        if(!CommonUtils.isInternetAvailable(getActivity())) return;

        // Disabling the button blocks repeat taps until a callback, or the no-connection branch in
        // saveCardTask, enables it again.
        mAddPaymentMethodButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        PaymentController.getInstance().executeSaveCardClientSecretTask(TAG, new ISaveCardClientSecretView() {
            @Override
            public void onSavedCardClientSecretSuccess(String clientSecret) {
                mClientSecret = clientSecret;
                mProgressBar.setVisibility(View.GONE);

                saveCardTask();
            }

            @Override
            public void onsavedCardClientSecretError(String message, int status) {
                mProgressBar.setVisibility(View.GONE);
                mAddPaymentMethodButton.setEnabled(true);

                // For status 106, the error dialog's action opens the welcome activity; any other
                // status only shows the message.
                if(status == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), message, () -> {
                        CommonUtils.openWelcomeActivity(getActivity());
                    });
                }
                else {
                    AppAlertDialog.showErrorDialog(getActivity(), message);
                }
            }
        });
    }
}
