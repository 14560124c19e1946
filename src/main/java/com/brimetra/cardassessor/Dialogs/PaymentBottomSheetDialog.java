/*
 * Shows a purchase sheet for one sale item, with the title and price taken from the item stored in
 * the fragment arguments. Once the view exists, it loads the user's saved cards and fills the
 * payment and shipping rows from the first card. The purchase button then either sends a sale
 * payment request with that card's id or, when the two rows are not both filled, hands the item to
 * a shared controller and opens the shipping or add-payment sheet in place of this one. Requests
 * are started under TAG so that onDestroy can cancel them. Stripe confirmation results come back
 * through onActivityResult.
 */
package com.brimetra.cardassessor.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brimetra.cardassessor.Model.RequestModel.SaleItemPaymentRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetPaymentStatusResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.SaleItemRequestInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.PaymentController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IGetSavedPaymentCardView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;

import java.text.MessageFormat;
import java.util.List;

public class PaymentBottomSheetDialog extends BottomSheetDialogFragment {
    protected static final String TAG = "PaymentBottomSheetDialog";
    private SaleItemRequestInfo mSaleItem;
    private TextView mShippingDetailsTextView;
    private TextView mPaymentDetailsTextView;
    private Button mPurchaseButton;
    /**
     * Set true by updateUI once both the shipping and payment rows hold text; the purchase button
     * reads it to choose between paying now and moving to another sheet.
     */
    private boolean isPaymentDetailsAdded;
    private ConstraintLayout mShippingView;
    private ConstraintLayout mPaymentView;
    /**
     * Created in processPayment; onActivityResult hands the returned result to it.
     */
    private Stripe mStripeSDK;
    private ProgressBar mProgressBar;
    /**
     * Id of the first saved card, sent as the payment method of the sale request.
     */
    private String mPaymentMethodId;

    /**
     * The framework rebuilds a shown sheet with this after a rotation or a restore; the sale item
     * then comes back from the arguments.
     */
    public PaymentBottomSheetDialog() {
    }

    /**
     * The sale item is required; its name, price and objectId are read without null checks. It is
     * kept in the arguments, so it outlives a rebuild of the sheet.
     */
    public PaymentBottomSheetDialog(SaleItemRequestInfo saleItem) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("SALE_ITEM_KEY", saleItem);
        setArguments(arguments);
    }

    public boolean isPaymentDetailsAdded() {
        return isPaymentDetailsAdded;
    }

    public void setPaymentDetailsAdded(boolean paymentDetailsAdded) {
        isPaymentDetailsAdded = paymentDetailsAdded;
    }

    public String getPaymentMethodId() {
        return mPaymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        mPaymentMethodId = paymentMethodId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bottom_sheet_payment, container, false);
        // The sale item must be read before initUI, which reads its name and price;
        // requireArguments throws if the sheet was built without arguments.
        mSaleItem = (SaleItemRequestInfo) requireArguments().getSerializable("SALE_ITEM_KEY");
        initUI(root);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts here, after initUI has bound the progress bar and rows that the callbacks
        // update.
        getSavedCardsTask();
    }

    private void initUI(View root) {
        mShippingView = root.findViewById(R.id.payment_constraintlayout_shipping_info);
        mPaymentView = root.findViewById(R.id.payment_constraintlayout_payment_method_info);
        mShippingDetailsTextView = root.findViewById(R.id.payment_textview_shipping_value);
        mPaymentDetailsTextView = root.findViewById(R.id.payment_textview_payment_value);
        mProgressBar = root.findViewById(R.id.progress_circular);
        TextView saleItemTitleTextView = root.findViewById(R.id.payment_textview_sale_item_title);
        TextView priceTextView = root.findViewById(R.id.payment_textview_price);
        ImageView dismissImageView = root.findViewById(R.id.payment_imageview_dismiss);

        saleItemTitleTextView.setText(mSaleItem.itemName);
        // The price is divided by 100 for display, so 1999 becomes 19.99 before rounding and is
        // shown after a dollar sign.
        priceTextView.setText(MessageFormat.format("${0}", CommonUtils.roundTwoDecimals(mSaleItem.price / 100f)));
        dismissImageView.setOnClickListener(v -> dismiss());

        mPurchaseButton = root.findViewById(R.id.payment_button_purchase);
        // The flag is true only after saved-card loading filled both rows; before that, or when
        // either row is empty, a tap stores the item in the shared controller and moves to another
        // sheet.
        mPurchaseButton.setOnClickListener(v -> {
            if (isPaymentDetailsAdded()) {
                executeSaleItemPaymentTask();
            } else {
                DillyLiveController.getInstance().setSelectedSaleItem(mSaleItem);
                launchDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both controllers were given requests under TAG by this sheet, so both are told to cancel
        // them when it is destroyed.
        CardController.getInstance().cancelAPIRequests(TAG);
        PaymentController.getInstance().cancelAPIRequests(TAG);
    }

    private void launchDialog() {
        // Nothing is shown if the host activity is gone or finishing, since show() needs its
        // fragment manager.
        if (getActivity() != null && !getActivity().isFinishing()) {

            // The payment text is set by updateUI from a saved card, so a card without a usable
            // address leads to the shipment sheet, while no card at all leads to adding a payment
            // method first.
            if (mPaymentDetailsTextView.getText().toString().length() > 0) {        //This means user is having a saved card
                AddShipmentDetailsBottomSheetDialog shipmentDetailsBottomSheetDialog = new AddShipmentDetailsBottomSheetDialog();
                shipmentDetailsBottomSheetDialog.show(getActivity().getSupportFragmentManager(), AddShipmentDetailsBottomSheetDialog.TAG);
            } else {
                AddPaymentMethodBottomSheetDialog addPaymentMethodBottomSheetDialog = new AddPaymentMethodBottomSheetDialog();
                addPaymentMethodBottomSheetDialog.show(getActivity().getSupportFragmentManager(), AddPaymentMethodBottomSheetDialog.TAG);
            }
            // This sheet closes itself in both branches, leaving the follow-up sheet on screen.
            dismiss();
        }
    }

    /**
     * Fills the rows from one saved card; a null card, null card details or null billing address
     * leaves the matching row unchanged.
     */
    private void updateUI(GetSavedPaymentCardsResponseInfo.Cards savedCard) {
        if (savedCard != null) {

            if (savedCard.card != null) {
                mPaymentView.setVisibility(View.VISIBLE);
                //Example: Visa - 4242 - 12/30
                mPaymentDetailsTextView.setText(String.format("%s - %s - %s", savedCard.card.brand, savedCard.card.last4, savedCard.card.expMonth + "/" + savedCard.card.expYear));
            }

            if (savedCard.billingDetails != null && savedCard.billingDetails.address != null) {
                // Each present part except country is followed by a separator, e.g. name Ann,
                // line1 1 Main St, city Austin and country US give "Ann", a line break, then "1
                // Main St, Austin, US"; with an empty country the text ends in ", ".
                String name = TextUtils.isEmpty(savedCard.billingDetails.name) ? "" : savedCard.billingDetails.name + System.lineSeparator();
                String addressLine1 = TextUtils.isEmpty(savedCard.billingDetails.address.line1) ? "" : savedCard.billingDetails.address.line1 + ", ";
                String addressLine2 = TextUtils.isEmpty(savedCard.billingDetails.address.line2) ? "" : savedCard.billingDetails.address.line2 + ", ";
                String city = TextUtils.isEmpty(savedCard.billingDetails.address.city) ? "" : savedCard.billingDetails.address.city + ", ";
                String state = TextUtils.isEmpty(savedCard.billingDetails.address.state) ? "" : savedCard.billingDetails.address.state + ", ";
                String postalCode = TextUtils.isEmpty(savedCard.billingDetails.address.postal_code) ? "" : savedCard.billingDetails.address.postal_code + ", ";
                String country = TextUtils.isEmpty(savedCard.billingDetails.address.country) ? "" : savedCard.billingDetails.address.country;

                // The name alone does not count: the shipping row is shown only if at least one
                // address part is non-empty.
                if (!TextUtils.isEmpty(addressLine1 + addressLine2 + city + state + postalCode + country)) {
                    mShippingView.setVisibility(View.VISIBLE);
                    mShippingDetailsTextView.setText(String.format("%s%s%s%s%s%s%s", name, addressLine1, addressLine2, city, state, postalCode, country));
                }
            }

            //----------------- Validating
            if (mShippingDetailsTextView.getText().toString().length() > 0 && mPaymentDetailsTextView.getText().toString().length() > 0) {
                setPaymentDetailsAdded(true);   // This means user is having a saved card and selecting shipping for it
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is handled only while the activity is alive, because each branch may show an
        // alert on it.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mStripeSDK.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(@NonNull PaymentIntentResult result) {
                    mProgressBar.setVisibility(View.GONE);
                    // Outcome 1 closes the sheet; outcomes 2, 3 and 4 re-enable purchase and show
                    // the matching alert; any other value only hides the progress bar.
                    if (result.getOutcome() == 1) {
                        dismiss();
                    } else if (result.getOutcome() == 2) {
                        mPurchaseButton.setEnabled(true);
                        AppAlertDialog.showAlertDialog(getActivity(), "Transaction Failed!!");
                    } else if (result.getOutcome() == 3) {
                        mPurchaseButton.setEnabled(true);
                        AppAlertDialog.showAlertDialog(getActivity(), "Transaction Cancelled!!");
                    } else if (result.getOutcome() == 4) {
                        mPurchaseButton.setEnabled(true);
                        AppAlertDialog.showAlertDialog(getActivity(), "Transaction Timeout!!");
                    }
                }

                @Override
                public void onError(@NonNull Exception e) {
                    // Any error re-enables purchase so the user can try again, and shows the
                    // exception message.
                    mProgressBar.setVisibility(View.GONE);
                    mPurchaseButton.setEnabled(true);
                    AppAlertDialog.showAlertDialog(getActivity(), e.getMessage());
                }
            });
        }
    }

    /**
     * Builds the Stripe client and asks it to confirm the intent behind clientSecret with the
     * given payment method; passing this fragment sends the result back through onActivityResult.
     */
    private void processPayment(String paymentMethodId, String clientSecret) {
        mProgressBar.setVisibility(View.VISIBLE);
        mStripeSDK = new Stripe(getActivity().getApplicationContext(), "YOUR_STRIPE_PUBLISHABLE_KEY");

        ConfirmPaymentIntentParams confirmPaymentIntentParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, clientSecret, "");
        mStripeSDK.confirmPayment(this, confirmPaymentIntentParams);
    }


    public void getSavedCardsTask() {
        // Returns silently when the activity is gone or when offline, so the rows stay empty and a
        // purchase tap leads to the add-payment sheet.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        CardController.getInstance().executeGetSavedCardTask(TAG, new IGetSavedPaymentCardView() {
            @Override
            public void onGetSavedPaymentCardsSuccess(GetSavedPaymentCardsResponseInfo responseInfo) {
                mProgressBar.setVisibility(View.GONE);

                if (responseInfo != null) {
                    // Only the first card is used: its id becomes the payment method and it fills
                    // the rows; an empty list leaves the sheet as it was.
                    List<GetSavedPaymentCardsResponseInfo.Cards> cards = responseInfo.data.cards;
                    if (cards.size() > 0) {
                        setPaymentMethodId(cards.get(0).id);
                        updateUI(cards.get(0));
                    }
                }
            }

            @Override
            public void onGetSavedPaymentCardsError(String message, int errorCode) {
                mProgressBar.setVisibility(View.GONE);

                // Error code 106 gets an error dialog whose callback opens the welcome activity;
                // other codes get a plain error dialog.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), message, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), message);
                }
            }
        });
    }


    private void executeSaleItemPaymentTask() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // Disabled so repeated taps can't send a second request; the error callback and a response
        // without data re-enable it.
        mPurchaseButton.setEnabled(false);

        SaleItemPaymentRequestInfo requestInfo = new SaleItemPaymentRequestInfo();
        requestInfo.amount = mSaleItem.price;
        requestInfo.paymentMethod = mPaymentMethodId;
        // The amount sent is the price divided by 100 and rounded, e.g. 1999 gives 19.99.
        requestInfo.amount = CommonUtils.roundTwoDecimals(mSaleItem.price / 100f);
        requestInfo.objectId = mSaleItem.objectId;


        PaymentController.getInstance().executeSaleItemPaymentTask(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                // Only a payment-status response is handled; any other type leaves the progress
                // bar visible and purchase disabled.
                if (responseInfo instanceof GetPaymentStatusResponseInfo) {
                    mProgressBar.setVisibility(View.GONE);

                    GetPaymentStatusResponseInfo paymentResponseInfo = (GetPaymentStatusResponseInfo) responseInfo;
                    if (paymentResponseInfo.data != null) {
                        // A non-empty clientSecret gets an alert and leaves the sheet open with
                        // purchase still disabled; an empty one is treated as completion and
                        // closes the sheet.
                        if (!TextUtils.isEmpty(paymentResponseInfo.data.clientSecret)) {
                            AppAlertDialog.showAlertDialog(getActivity(), "This payment method is not yet supported in the app.");
                        } else {
                            dismiss();
                        }
                    } else {
                        mPurchaseButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onError(String message, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                mPurchaseButton.setEnabled(true);

                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), message, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), message);
                }
            }
        });
    }
}
