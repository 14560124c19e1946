/*
 * Shows the price and duration of the SubscriptionPlan passed in SUBSCRIPTION_PLAY_KEY, lists the
 * user's saved cards and pays for the plan with the selected one. The card list starts empty and
 * is reloaded from CardController on every resume. The add button opens AddPaymentMethodActivity,
 * so a card saved there shows up on return. Paying sends the card id, the plan price parsed to a
 * double and the plan id through PaymentController, with the pay button disabled until an answer
 * arrives. A successful payment without a client secret closes the screen.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.PaymentMethodAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Model.RequestModel.PaymentRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetPaymentStatusResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSubscriptionResponseInfo.SubscriptionPlan;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.PaymentController;
import com.brimetra.cardassessor.Presenter.Views.IGetSavedPaymentCardView;
import com.brimetra.cardassessor.Presenter.Views.IPaymentProcessView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;

/**
 * Pays for the plan passed in SUBSCRIPTION_PLAY_KEY with one of the user's saved cards.
 */
public class PaymentActivity extends BaseActivity {

    private static final String TAG = PaymentActivity.class.getSimpleName();
    /**
     * Spacing passed to VerticalSpaceItemDecoration between card rows.
     */
    private static final int VERTICAL_ITEM_SPACE = 40;
    /**
     * Kept so the anonymous callback classes below can start activities; inside them, this would
     * refer to the callback object.
     */
    private Context mContext;
    private ProgressBar mProgressBar;
    private Button mPayButton;
    private PaymentMethodAdapter mPaymentMethodAdapter;
    /**
     * Read from the intent in initUI. Its price string becomes the payment amount and its _id the
     * subscription id.
     */
    private SubscriptionPlan mPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        initUI();
    }

    private void initUI() {
        mContext = this;
        mPlan = (SubscriptionPlan) getIntent().getSerializableExtra("SUBSCRIPTION_PLAY_KEY");
        mProgressBar = findViewById(R.id.progress_circular);
        TextView planTextView = findViewById(R.id.payment_textview_plan);
        planTextView.setText(getString(R.string.manage_subscription_plan_title, mPlan.price, mPlan.duration));

        RecyclerView paymentMethodsRecyclerView = findViewById(R.id.payment_recyclerview_payment_methods);
        paymentMethodsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        paymentMethodsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        // Starts with an empty list that getSavedCardsTask fills once the cards load.
        mPaymentMethodAdapter = new PaymentMethodAdapter(this, new ArrayList<>());
        paymentMethodsRecyclerView.setAdapter(mPaymentMethodAdapter);

        findViewById(R.id.payment_imageview_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.payment_imagebutton_add_payment_method).setOnClickListener(v ->
                startActivity(new Intent(mContext, AddPaymentMethodActivity.class)));
        mPayButton = findViewById(R.id.payment_button_pay);
        mPayButton.setOnClickListener(v -> {
            // The adapter tracks the selected card. Null means none is selected, which gets an
            // alert instead of a payment.
            GetSavedPaymentCardsResponseInfo.Cards card = mPaymentMethodAdapter.getSelectedPaymentMethod();
            if (card == null)
                AppAlertDialog.showAlertDialog(this, getString(R.string.activity_payment_select_card_alert_message));
            else
                paymentTask(card.id);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so a card added on AddPaymentMethodActivity shows up.
        getSavedCardsTask();
    }

    private void getSavedCardsTask() {
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        CardController.getInstance().executeGetSavedCardTask(TAG, new IGetSavedPaymentCardView() {
            @Override
            public void onGetSavedPaymentCardsSuccess(GetSavedPaymentCardsResponseInfo respInfo) {
                mProgressBar.setVisibility(View.GONE);
                // A null response leaves the current list in place; the bar is hidden either way.
                if (respInfo != null) {
                    mPaymentMethodAdapter.setCardsList(respInfo.data.cards);
                }
            }

            @Override
            public void onGetSavedPaymentCardsError(String message, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                if (!checkRefreshTokenValidity(message, errorCode)) return;
                AppAlertDialog.showErrorDialog(PaymentActivity.this, message);
            }
        });
    }

    private void paymentTask(String paymentMethodId) {
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        // Disabled so a second tap cannot send another payment while this one is pending; both
        // callbacks re-enable it.
        mPayButton.setEnabled(false);

        PaymentRequestInfo paymentRequestInfo = new PaymentRequestInfo();
        paymentRequestInfo.paymentMethod = paymentMethodId;
        // The plan's price is a string: for example, "9.99" becomes the amount 9.99.
        paymentRequestInfo.amount = Double.parseDouble(mPlan.price);
        paymentRequestInfo.subscriptionId = mPlan._id;

        PaymentController.getInstance().executePaymentTask(TAG, paymentRequestInfo, new IPaymentProcessView() {
            @Override
            public void onPaymentSuccess(GetPaymentStatusResponseInfo responseInfo) {
                mProgressBar.setVisibility(View.GONE);
                mPayButton.setEnabled(true);
                // A client secret means the card needs an extra confirmation step, which the app
                // does not do (same as PaymentBottomSheetDialog).
                if (responseInfo.data != null && !TextUtils.isEmpty(responseInfo.data.clientSecret)) {
                    AppAlertDialog.showAlertDialog(PaymentActivity.this, "This payment method is not yet supported in the app.");
                    return;
                }
                // Coming from card details, ManageSubscriptionsActivity must resume: its reload finds
                // the new plan and returns RESULT_OK, so the card submission goes on. Success
                // screen otherwise (it leaves for Home).
                if (!getIntent().getBooleanExtra(CardDetailsActivity.OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY, false))
                    startActivity(new Intent(mContext, PaymentSuccessActivity.class));
                // finish runs on both paths, so in the card-details flow the screen below resumes
                // directly.
                finish();
            }

            @Override
            public void onPaymentError(int errorCode, String errorMessage) {
                mProgressBar.setVisibility(View.GONE);
                mPayButton.setEnabled(true);
                // Expired sessions are left to checkRefreshTokenValidity. Other errors show the
                // server message and keep the selection for a retry.
                if (!checkRefreshTokenValidity(errorMessage, errorCode)) return;
                AppAlertDialog.showErrorDialog(PaymentActivity.this, errorMessage);
            }
        });
    }
}
