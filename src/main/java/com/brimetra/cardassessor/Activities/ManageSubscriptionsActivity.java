/*
 * Shows three subscription plans fetched from the server each time the screen resumes, lets the
 * user pick one, and passes the chosen plan to PaymentActivity. On resume, getSubscriptionTask
 * requests the plans. When exactly three plans arrive, updateUI fills the three cards, stores the
 * list and the active plan, and preselects a card by simulating a click on it. Each card's click
 * listener sets mSelectedPlan and the shared details text, and the payment button checks that
 * choice with verifyFields before opening the payment screen. Cards map to list indices out of
 * order: the first card uses index 0, the second index 2 and the third index 1.
 */
package com.brimetra.cardassessor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSubscriptionResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSubscriptionResponseInfo.ActivePlan;
import com.brimetra.cardassessor.Model.ResponseModel.GetSubscriptionResponseInfo.SubscriptionPlan;
import com.brimetra.cardassessor.Presenter.SubscriptionController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.List;

public class ManageSubscriptionsActivity extends BaseActivity {
    /**
     * Passed as the request tag to SubscriptionController.
     */
    private static final String TAG = ManageSubscriptionsActivity.class.getSimpleName();

    private ProgressBar mProgressBar;
    private ConstraintLayout mPlan1ConstraintLayout;
    private ConstraintLayout mPlan2ConstraintLayout;
    private ConstraintLayout mPlan3ConstraintLayout;
    private ImageView mSelectPlan1ImageView;
    private ImageView mSelectPlan2ImageView;
    private ImageView mSelectPlan3ImageView;
    private TextView mPlanDetailsTextView;
    private TextView mPlanExplanationTextView;
    private TextView mPlan1PriceTextView;
    private TextView mPlan2PriceTextView;
    private TextView mPlan3PriceTextView;
    private TextView mPlan1DurationTextView;
    private TextView mPlan2DurationTextView;
    private TextView mPlan3DurationTextView;
    private TextView mPlan1NumberOfCardsTextView;
    private TextView mPlan2NumberOfCardsTextView;
    private TextView mPlan3NumberOfCardsTextView;
    /**
     * Stays null until a card is clicked, either by the user or through performClick in updateUI.
     * verifyFields refuses to continue to payment while it is null.
     */
    private SubscriptionPlan mSelectedPlan;
    /**
     * Set only in updateUI, and only when the server list holds exactly three entries. The fixed
     * indices 0 to 2 in the card listeners rely on that.
     */
    private List<SubscriptionPlan> mPlans;
    /**
     * The user's current plan from the last response. It may be null, and verifyFields compares
     * its subId with the selected plan's _id.
     */
    private ActivePlan mActivePlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscriptions);
        initUI();
    }

    /**
     * Binds the views and wires the listeners. The card listeners read mPlans only when clicked,
     * so they use whatever list updateUI stored last.
     */
    private void initUI() {
        mProgressBar = findViewById(R.id.progress_circular);
        mPlan1ConstraintLayout = findViewById(R.id.manage_subscriptions_constraintlayout_plan1);
        mPlan2ConstraintLayout = findViewById(R.id.manage_subscriptions_constraintlayout_plan2);
        mPlan3ConstraintLayout = findViewById(R.id.manage_subscriptions_constraintlayout_plan3);
        mSelectPlan1ImageView = findViewById(R.id.manage_subscriptions_imageview_selectplan1);
        mSelectPlan2ImageView = findViewById(R.id.manage_subscriptions_imageview_selectplan2);
        mSelectPlan3ImageView = findViewById(R.id.manage_subscriptions_imageview_selectplan3);
        mPlanDetailsTextView  = findViewById(R.id.manage_subscription_textview_plan_details);
        mPlanExplanationTextView  = findViewById(R.id.manage_subscription_textview_plan_explanation);
        mPlan1PriceTextView = findViewById(R.id.manage_subscriptions_textview_plan1_price);
        mPlan2PriceTextView = findViewById(R.id.manage_subscriptions_textview_plan2_price);
        mPlan3PriceTextView = findViewById(R.id.manage_subscriptions_textview_plan3_price);
        mPlan1DurationTextView = findViewById(R.id.manage_subscriptions_textview_per_month_title);
        mPlan2DurationTextView = findViewById(R.id.manage_subscriptions_textview_per_month2_title);
        mPlan3DurationTextView = findViewById(R.id.manage_subscriptions_textview_per_month3_title);
        mPlan1NumberOfCardsTextView = findViewById(R.id.manage_subscriptions_textview_plan1_number_of_cards);
        mPlan2NumberOfCardsTextView = findViewById(R.id.manage_subscriptions_textview_plan2_number_of_cards);
        mPlan3NumberOfCardsTextView = findViewById(R.id.manage_subscriptions_textview_plan3_number_of_cards);
        // The first card maps to index 0. Each card listener sets the check icon on its own card
        // and the uncheck icon on the other two, so only one card ever appears checked.
        mPlan1ConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedPlan = mPlans.get(0);
                mSelectPlan1ImageView.setImageResource(R.drawable.ic_check_plan);
                // The details line is formatted with the full price and duration strings, unlike
                // the card texts, which split them in updateUI.
                mPlanDetailsTextView.setText(getString(R.string.manage_subscription_plan_title, mPlans.get(0).price, mPlans.get(0).duration));
                mPlanExplanationTextView.setText(mPlans.get(0).detail);
                mSelectPlan2ImageView.setImageResource(R.drawable.ic_uncheck);
                mSelectPlan3ImageView.setImageResource(R.drawable.ic_uncheck);
            }
        });
        // The second card maps to index 2, not index 1. updateUI fills this card from the same
        // index.
        mPlan2ConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedPlan = mPlans.get(2);
                mSelectPlan1ImageView.setImageResource(R.drawable.ic_uncheck);
                mSelectPlan2ImageView.setImageResource(R.drawable.ic_check_plan);
                mPlanDetailsTextView.setText(getString(R.string.manage_subscription_plan_title, mPlans.get(2).price, mPlans.get(2).duration));
                mPlanExplanationTextView.setText(mPlans.get(2).detail);
                mSelectPlan3ImageView.setImageResource(R.drawable.ic_uncheck);
            }
        });
        // The third card maps to index 1, which matches how updateUI fills its texts.
        mPlan3ConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedPlan = mPlans.get(1);
                mSelectPlan1ImageView.setImageResource(R.drawable.ic_uncheck);
                mSelectPlan2ImageView.setImageResource(R.drawable.ic_uncheck);
                mSelectPlan3ImageView.setImageResource(R.drawable.ic_check_plan);
                mPlanDetailsTextView.setText(getString(R.string.manage_subscription_plan_title, mPlans.get(1).price, mPlans.get(1).duration));
                mPlanExplanationTextView.setText(mPlans.get(1).detail);
            }
        });
        ImageView backImageView = findViewById(R.id.manage_subscriptions_imageview_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button paymentMethodButton = findViewById(R.id.manage_subscriptions_button_payment_method);
        paymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When verifyFields refuses, it has already shown an alert, so nothing more is
                // done here.
                if (verifyFields()) {
                    openPaymentMethodActivity();
                }
            }
        });
    }

    /**
     * Sends the selected plan as an extra, so SubscriptionPlan must be Serializable or Parcelable
     * for this putExtra call to compile. The card-details flag this screen received is passed on,
     * defaulting to false.
     */
    private void openPaymentMethodActivity() {
        Intent paymentIntent = new Intent(this, PaymentActivity.class);
        paymentIntent.putExtra("SUBSCRIPTION_PLAY_KEY", mSelectedPlan);
        paymentIntent.putExtra(CardDetailsActivity.OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY, getIntent().getBooleanExtra(CardDetailsActivity.OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY, false));
        startActivity(paymentIntent);
    }

    /**
     * Refuses in two cases: no plan is selected, or the selected plan's _id equals the active
     * plan's subId. For example, if the active subId is "sub_low" and the user picks the plan
     * whose _id is "sub_low", the user is asked to pick a different plan.
     */
    private boolean verifyFields() {
        if (mSelectedPlan == null) {
            AppAlertDialog.showAlertDialog(ManageSubscriptionsActivity.this, getString(R.string.manage_subscription_select_plan_before_proceed_to_payment));
            return  false;
        } else if(mActivePlan != null && !TextUtils.isEmpty(mActivePlan.subId) && mActivePlan.subId.equals(mSelectedPlan._id)) {
            AppAlertDialog.showAlertDialog(ManageSubscriptionsActivity.this, getString(R.string.manage_subscription_select_different_plan));
            return  false;
        }
        return true;
    }

    /**
     * Reloads the plans every time the screen becomes visible, for example on returning from
     * PaymentActivity. This keeps the active plan and the preselected card in line with the
     * server.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSubscriptionTask();
    }

    private void updateUI(final GetSubscriptionResponseInfo responseInfo) {
        // If any level of the response is missing, or the plan count is not exactly three, the
        // method returns before touching fields or views. The cards are not made visible here in
        // that case.
        if (responseInfo.data == null || responseInfo.data.subscription == null || responseInfo.data.subscription.plans == null || !(responseInfo.data.subscription.plans.size() == 3)) {
            return;
        }
        mPlans = responseInfo.data.subscription.plans;
        mActivePlan = responseInfo.data.activePlan;
        mPlan1ConstraintLayout.setVisibility(View.VISIBLE);
        mPlan2ConstraintLayout.setVisibility(View.VISIBLE);
        mPlan3ConstraintLayout.setVisibility(View.VISIBLE);
        // The price is split at its dot, and only the part before the dot is shown here. For
        // example, "9.99" shows "9", and "99" goes into the duration text below. Each price must
        // contain a dot for these lines.
        mPlan1PriceTextView.setText(getString(R.string.manage_subscription_plan_price, responseInfo.data.subscription.plans.get(0).price.split("\\.")[0]));
        mPlan2PriceTextView.setText(getString(R.string.manage_subscription_plan_price, responseInfo.data.subscription.plans.get(2).price.split("\\.")[0]));
        mPlan3PriceTextView.setText(getString(R.string.manage_subscription_plan_price, responseInfo.data.subscription.plans.get(1).price.split("\\.")[0]));
        // Combines the price's fractional part with the first two characters of the duration. For
        // example, "12 months" gives "12", so every duration needs at least two characters.
        mPlan1DurationTextView.setText(getString(R.string.manage_subscription_plan_duration, responseInfo.data.subscription.plans.get(0).price.split("\\.")[1], responseInfo.data.subscription.plans.get(0).duration.substring(0, 2)));
        mPlan2DurationTextView.setText(getString(R.string.manage_subscription_plan_duration, responseInfo.data.subscription.plans.get(2).price.split("\\.")[1], responseInfo.data.subscription.plans.get(2).duration.substring(0, 2)));
        mPlan3DurationTextView.setText(getString(R.string.manage_subscription_plan_duration, responseInfo.data.subscription.plans.get(1).price.split("\\.")[1], responseInfo.data.subscription.plans.get(1).duration.substring(0, 2)));
        mPlan1NumberOfCardsTextView.setText(getString(R.string.manage_subscription_plan_no_of_cards, responseInfo.data.subscription.plans.get(0).cardsInPlan));
        mPlan2NumberOfCardsTextView.setText(getString(R.string.manage_subscription_plan_no_of_cards, responseInfo.data.subscription.plans.get(2).cardsInPlan));
        mPlan3NumberOfCardsTextView.setText(getString(R.string.manage_subscription_plan_no_of_cards, responseInfo.data.subscription.plans.get(1).cardsInPlan));
        // An active plan with a non-empty subId leads to the matching card being preselected.
        // Otherwise the first card is selected.
        if (responseInfo.data.activePlan != null && !TextUtils.isEmpty(responseInfo.data.activePlan.subId)) {
            // When opened from the card-details screen, this reports RESULT_OK once a plan is
            // active. finish() does not return early, so the switch below still runs.
            if (getIntent().getBooleanExtra("OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY", false)) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            // performClick runs the card's listener at once. "sub_high" selects the second card
            // (index 2), "sub_low" the first (index 0) and "sub_med" the third (index 1). Any
            // other subId selects no card and leaves mSelectedPlan unchanged.
            switch (responseInfo.data.activePlan.subId) {
                case "sub_high":
                    mPlan2ConstraintLayout.performClick();
                    break;
                case "sub_low":
                    mPlan1ConstraintLayout.performClick();
                    break;
                case "sub_med":
                    mPlan3ConstraintLayout.performClick();
                    break;
                default:
                    break;
            }
        } else {
            // With no active plan, the first card (index 0) is preselected, so mSelectedPlan is
            // never null after a successful load.
            mPlan1ConstraintLayout.performClick();
        }
    }


    private void getSubscriptionTask() {
        // Without a connection this returns silently, with no progress bar and no message, so the
        // cards keep their previous state.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        SubscriptionController.getInstance().executeGetSubscriptionsTask(TAG, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                mProgressBar.setVisibility(View.GONE);
                // Any response of another type only hides the progress bar.
                if (response instanceof GetSubscriptionResponseInfo) {
                    GetSubscriptionResponseInfo responseInfo = (GetSubscriptionResponseInfo) response;
                    updateUI(responseInfo);
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                // Error code 106 shows a dialog whose button opens the welcome screen through
                // CommonUtils. Every other code just shows the message.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(ManageSubscriptionsActivity.this, errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(ManageSubscriptionsActivity.this);
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(ManageSubscriptionsActivity.this, errorMessage);
                }
            }
        });
    }
}
