package com.brimetra.cardassessor.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brimetra.cardassessor.Model.RequestModel.BillingRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.CardRequestInfo;
import com.brimetra.cardassessor.Presenter.PaymentController;
import com.brimetra.cardassessor.Presenter.Views.ISaveCardClientSecretView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CardEntryForm;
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

    protected static final String TAG = "AddPaymentMethodBottomSheetDialog";

    private CardEntryForm mCardEntryForm;
    private Button mAddPaymentMethodButton;

    private BillingRequestInfo mBillingDetails;
    private CardRequestInfo mCard;

    private Stripe mStripe;
    private String mClientSecret;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bottom_sheet_add_payment_method, container, false);

        initUI(rootView);

        return rootView;
    }

    /**
     * Flow: the button validates the fields, fetches a client secret, then saves the card. The
     * Stripe result comes back through onActivityResult.
     */
    private void initUI(View rootView) {

        mCardEntryForm = new CardEntryForm(rootView);
        mProgressBar = rootView.findViewById(R.id.progress_circular);

        ImageView backImageView = rootView.findViewById(R.id.add_payment_method_imageview_back);
        backImageView.setOnClickListener(view -> dismiss());

        mAddPaymentMethodButton = rootView.findViewById(R.id.add_payment_method_button_add_payment_method);
        mAddPaymentMethodButton.setOnClickListener(view -> {

            if(verifyFields()) {
                mCard = mCardEntryForm.card();
                mBillingDetails = mCardEntryForm.billingDetails();
                getClientSecretTask();
            }

        });
    }

    /**
     * Returns false without a message once the activity is gone.
     */
    private boolean verifyFields() {
        if(getActivity() == null || getActivity().isFinishing()) return false;

        return mCardEntryForm.verifyFields(getActivity());
    }

    private void resetUI() {
        mCardEntryForm.reset();

        mAddPaymentMethodButton.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels requests registered under TAG, the tag the client-secret request is issued with.
        PaymentController.getInstance().cancelAPIRequests(TAG);
    }

    private void launchAddShipmentDetailsDialog() {
        if(getActivity() == null || getActivity().isFinishing()) return;

        // The next dialog is shown on the activity's fragment manager before this one is
        // dismissed, so it does not depend on this dialog staying open.
        AddShipmentDetailsBottomSheetDialog addShipmentDetailsDialog = new AddShipmentDetailsBottomSheetDialog();
        addShipmentDetailsDialog.show(getActivity().getSupportFragmentManager(), AddShipmentDetailsBottomSheetDialog.TAG);
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(getActivity() == null || getActivity().isFinishing()) return;

        // Handle the result of the card setup
        mStripe.onSetupResult(requestCode, data, new ApiResultCallback<SetupIntentResult>() {
            @Override
            public void onSuccess(@NonNull SetupIntentResult result) {
                mProgressBar.setVisibility(View.GONE);
                mAddPaymentMethodButton.setEnabled(true);

                SetupIntent setupIntent = result.getIntent();
                StripeIntent.Status status = setupIntent.getStatus();
                // Every branch re-enables the button, so the user can always retry after a result.
                if (status == StripeIntent.Status.Succeeded) {
                    // Setup Intent Succeeded; the intent is serialized to JSON but the result is not used.
                    new GsonBuilder().create().toJson(setupIntent);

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
                AppAlertDialog.showAlertDialog(getActivity(), e.getMessage());

                mAddPaymentMethodButton.setEnabled(true);
            }
        });
    }

    private void saveCardTask() {
        if(getActivity() == null || getActivity().isFinishing()) return;

        // With no connection this returns without a message. The progress bar shown earlier is
        // already hidden, but the button stays disabled.
        if(!CommonUtils.isInternetAvailable(getActivity())) return;

        mProgressBar.setVisibility(View.VISIBLE);

        mStripe = new Stripe(getActivity(), "YOUR_STRIPE_PUBLISHABLE_KEY");

        PaymentController.getInstance().executeSaveCardTask(this,
                mStripe,
                mCard,
                mBillingDetails,
                mClientSecret);
    }

    private void getClientSecretTask() {
        if(getActivity() == null || getActivity().isFinishing()) return;

        // Returns before disabling the button, so with no connection nothing changes on screen.
        if(!CommonUtils.isInternetAvailable(getActivity())) return;

        // Disabled until the client-secret request or the card setup finishes, so a second tap
        // cannot start a parallel save.
        mAddPaymentMethodButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        PaymentController.getInstance().executeSaveCardClientSecretTask(TAG, new ISaveCardClientSecretView() {
            @Override
            public void onSavedCardClientSecretSuccess(String clientSecret) {
                mClientSecret = clientSecret;
                // The bar is hidden here and shown again by saveCardTask.
                mProgressBar.setVisibility(View.GONE);

                saveCardTask();
            }

            @Override
            public void onsavedCardClientSecretError(String message, int status) {
                mProgressBar.setVisibility(View.GONE);
                mAddPaymentMethodButton.setEnabled(true);

                // Status 106 opens the welcome activity once the dialog is dismissed. Any other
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
