package com.brimetra.cardassessor.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.Adapter.CarouselPageAdapter;
import com.brimetra.cardassessor.Model.RequestModel.CardInfoRequest;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.CardDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetUserPlanResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.SubscriptionController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Volley.APIErrorHandler;

/**
 * Shows the card from the intent in a carousel. It reloads the user's plan on every resume and
 * submits the card for assessment only while the plan has cards left.
 */
public class CheckoutActivity extends BaseActivity {

    /**
     * Intent extra set to true when HomeActivity is opened after a bad-image outcome.
     */
    public static final String BAD_IMAGE_ERROR_KEY = "BAD_IMAGE_ERROR_KEY";
    /**
     * Side margin in dp, converted to pixels when the carousel page margin is sized.
     */
    private static final int STANDARD_SIDE_MARGIN_SCREEN = 80;
    private static final String TAG = CheckoutActivity.class.getSimpleName();
    private Context mContext;
    private TextView mCardsLeftTextView;
    private ViewPager mViewPager;
    private ProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    private Card mCardDetails;
    private GetUserPlanResponseInfo mCurrentUserPlan;
    private Button mBrimeTraButton;

    /**
     * function is overridden to perform on Activity Created action
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set content view
        setContentView(R.layout.activity_checkout);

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
        mCardsLeftTextView = findViewById(R.id.checkout_cards_textview_cards_left);
        mProgressBar = findViewById(R.id.progress_circular);

        //retrieve the card details from intent
        Intent checkoutIntent = getIntent();
        // Without this extra, or with a null card, the view pager gets no adapter and mCardDetails
        // stays null.
        if (checkoutIntent.hasExtra("CARD_DETAILS_KEY")) {
            mCardDetails = (Card) checkoutIntent.getSerializableExtra("CARD_DETAILS_KEY");

            if (mCardDetails != null) {
                //on receiving the card details add to the view pager and draw UI
                mViewPager = findViewById(R.id.checkout_view_pager);

                // The integer division happens before doubling. For example, a 1080 px screen at
                // density 3 gives 80 dp = 240 px, then (1080 - 240) / 4 = 210, and 210 * 2 = 420.
                // The margin of -420 makes neighbouring pages overlap the current one.
                int extraMargin = ((CommonUtils.getScreenWidthInPxs(this) - CommonUtils.dpToPx(STANDARD_SIDE_MARGIN_SCREEN)) / 4) * 2;
                mViewPager.setPageMargin(-extraMargin);

                CarouselPageAdapter adapter = new CarouselPageAdapter(getSupportFragmentManager(), 1, mCardDetails, mViewPager.getId());
                mViewPager.setAdapter(adapter);

                // Notify the adapter of the data change
                adapter.notifyDataSetChanged();
                // Let the adapter listen to page changes

                mViewPager.addOnPageChangeListener(adapter);
                mViewPager.setCurrentItem(0);
                // Keeps up to two pages on each side of the current one alive.
                mViewPager.setOffscreenPageLimit(2);
            }
        }

        ImageView backButton = findViewById(R.id.checkout_imageview_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mBrimeTraButton = findViewById(R.id.checkout_button_proceed_payment);
        mBrimeTraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //if there are cards left, proceed to do final submission. Else, do nothing
                if (mCurrentUserPlan != null && mCurrentUserPlan.data != null &&
                        !TextUtils.isEmpty(mCurrentUserPlan.data.cardsLeft) &&
                        !mCurrentUserPlan.data.cardsLeft.equals("0")) {
                    //submit cards for assessment
                    finalSubmissionCardsTask(mCardDetails.id);
                }

            }
        });

        Button manageSubscriptionButton = findViewById(R.id.checkout_button_manage_subscription);
        manageSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mangeSubscriptionIntent = new Intent(CheckoutActivity.this, ManageSubscriptionsActivity.class);
                startActivity(mangeSubscriptionIntent);
            }
        });

    }

    //on activity resume refresh the user subscription details
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including a return from ManageSubscriptionsActivity, so the
        // cards-left text reflects any plan change.
        getUserSubscriptionTask();
    }

    // stop all pending requests and dismiss alert in case activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        // Both controllers received requests under TAG, so both are cancelled by it.
        SubscriptionController.getInstance().cancelAPIRequests(TAG);
        CardController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * function to dismiss progress dialog
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * function to update the UI with response received from API
     *
     * @param getUserPlanResponseInfo
     */
    private void updateUI(GetUserPlanResponseInfo getUserPlanResponseInfo) {
        // A null response or null data leaves the previous plan and text unchanged.
        if (getUserPlanResponseInfo == null || getUserPlanResponseInfo.data == null)
            return;

        mCurrentUserPlan = getUserPlanResponseInfo;

        mCardsLeftTextView.setText(getString(R.string.checkout_monthly_balance_left, getUserPlanResponseInfo.data.cardsLeft));
    }

    //open home activity with bad image error
    private void openHomeActivity() {
        Intent homeIntent = new Intent(mContext, HomeActivity.class);
        // Clearing the task stops Back from returning to this checkout screen.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        homeIntent.putExtra(BAD_IMAGE_ERROR_KEY, true);
        startActivity(homeIntent);
    }

    /**
     * function to perform the API call to the backend services to fetch the user subscription details
     */
    private void getUserSubscriptionTask() {
        //return in case of no internet connection
        if (!CommonUtils.isInternetAvailable(this))
            return;

        mProgressBar.setVisibility(View.VISIBLE);

        // action to be done on the return of the API
        Callback callback = new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {

                mProgressBar.setVisibility(View.GONE);
                //handle the response object as per the requirements
                if (baseResponseInfo instanceof GetUserPlanResponseInfo) {
                    GetUserPlanResponseInfo getUserPlanResponseInfo = (GetUserPlanResponseInfo) baseResponseInfo;
                    updateUI(getUserPlanResponseInfo);
                }

            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                //unauthorised user
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(CheckoutActivity.this, errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(CheckoutActivity.this);
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(CheckoutActivity.this, errorMessage);
                }
            }
        };

        // fetch the active plan of the user
        SubscriptionController.getInstance().executeActivePlanTask(TAG, callback);
    }

    /**
     * function to perform the API call to the backend services to perform a final submission of the card assessment
     *
     * @param cardId
     */
    private void finalSubmissionCardsTask(final String cardId) {

        //return in case of no internet connection
        if (!CommonUtils.isInternetAvailable(this))
            return;

        // The disabled button and the non-cancelable dialog block a second submission while one is
        // in flight. Both are restored in either callback.
        mBrimeTraButton.setEnabled(false);

        mProgressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.alert_message_checkout_assessing_card_message));
        mProgressDialog.show();

        CardInfoRequest requestInfo = new CardInfoRequest();
        requestInfo.cardId = cardId;

        // action to be done on the return of the API
        Callback callback = new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {

                // The callback may arrive after the activity is finishing or destroyed. Touching
                // the dialog or starting activities is skipped then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                mBrimeTraButton.setEnabled(true);
                dismissProgressDialog();

                //handle the response object as per the requirements
                if (baseResponseInfo instanceof CardDetailsResponseInfo) {
                    CardDetailsResponseInfo cardDetailsResponseInfo = (CardDetailsResponseInfo) baseResponseInfo;
                    // If success is false or any nested object is null, the dialog closes and the
                    // user stays on this screen with no message.
                    if (cardDetailsResponseInfo.success && cardDetailsResponseInfo.card != null &&
                            cardDetailsResponseInfo.card.grading != null && cardDetailsResponseInfo.card.grading.surface != null) {
                        // A successful surface grading opens the graded card details. Otherwise
                        // the user goes home with the bad-image flag.
                        if (cardDetailsResponseInfo.card.grading.surface.success) {
                            //open the graded card details
                            Intent gradeDetailIntent = new Intent(mContext, GradedCardDetailsActivity.class);
                            gradeDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            gradeDetailIntent.putExtra("GRADED_CARD_ID_KEY", cardId);
                            startActivity(gradeDetailIntent);


                        } else {
                            //go to Home activity details
                            openHomeActivity();

                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {

                if (isFinishing() || isDestroyed()) {
                    return;
                }

                dismissProgressDialog();
                mBrimeTraButton.setEnabled(true);

                //unauthorised user
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(CheckoutActivity.this, errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(CheckoutActivity.this);
                        }
                    });
                } else if (errorCode == APIErrorHandler.ASSESSMENT_ERROR_CODE) {
                    //bad image: navigate to home activity with flag for the same

                    openHomeActivity();

                } else {
                    AppAlertDialog.showErrorDialog(CheckoutActivity.this, errorMessage);
                }
            }
        };

        CardController.getInstance().executeFinalSubmissionCardData(TAG, requestInfo, callback);

    }


}
