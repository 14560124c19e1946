/*
 * Shows the details of one graded card. It reads the card id from the launching intent, fetches
 * the details through CardController, and builds a two-page tabbed pager only when the response
 * carries a non-null card. Both pages are built from the stored response field, so updateUI must
 * set that field before it creates the adapter. The back action depends on a boolean extra: it
 * pops normally when the screen was opened from home, and otherwise opens the home screen.
 */
package com.brimetra.cardassessor.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brimetra.cardassessor.Fragments.PricingTrendFragment;
import com.brimetra.cardassessor.Fragments.QualityAssessmentFragment;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.CardDetailsResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.AppEvents;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.EventTracker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class GradedCardDetailsActivity extends BaseActivity {

    /**
     * Intent extra holding the card id that initUI passes to the details fetch.
     */
    public final static String GRADED_CARD_ID_KEY = "GRADED_CARD_ID_KEY";
    /**
     * Boolean intent extra; when it is false or absent, back opens the home screen instead of
     * returning to the previous one.
     */
    public final static String OPEN_CARD_DETAILS_FROM_HOME_KEY = "OPEN_CARD_DETAILS_FROM_HOME_KEY";

    private static final String TAG = "GradedCardDetailsActivity";

    /**
     * Set only in updateUI, just before the adapter is attached, because the pager fragments read
     * it when createFragment runs.
     */
    private CardDetailsResponseInfo mCardDetailResponseInfo;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graded_card_details);
        initUI();
    }

    private void initUI() {

        // the card id we want to get details for
        String cardId = getIntent().getStringExtra(GRADED_CARD_ID_KEY);

        mProgressBar = findViewById(R.id.progress_circular);

        ImageView imageViewBack = findViewById(R.id.graded_card_details_imageview_back);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // get card details task
        getCardDetailsTask(cardId);

    }

    @Override
    public void onBackPressed() {
        // The default of false means an intent without this extra always goes to home on back.
        boolean isFromHome = getIntent().getBooleanExtra(OPEN_CARD_DETAILS_FROM_HOME_KEY, false);
        if (isFromHome) {
            super.onBackPressed();
        } else {
            CommonUtils.openHomeActivity(this);
        }
    }

    private void updateUI(CardDetailsResponseInfo cardDetailResponseInfo) {

        // Both checks return before the pager and tabs are built, so a response without a card
        // leaves the screen empty once the progress bar is hidden.
        if (cardDetailResponseInfo == null) {
            return;
        }

        if (cardDetailResponseInfo.card == null) {
            return;
        }

        mCardDetailResponseInfo = cardDetailResponseInfo;

        ViewPager2 cardTypeViewPager = findViewById(R.id.graded_card_details_viewpager);
        cardTypeViewPager.setAdapter(new GradedCardsAdapter(this));
        // Swiping is disabled, so pages change only when a tab is tapped.
        cardTypeViewPager.setUserInputEnabled(false);

        TabLayout tabLayout = findViewById(R.id.graded_card_details_tablayout);
        // Tab titles follow the adapter's page order: position 0 is quality assessment and every
        // other position is price trend.
        final TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, cardTypeViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                if (position == 0) {
                    tab.setText(R.string.graded_cards_quality_assessment_title);
                } else {
                    tab.setText(R.string.graded_card_details_price_trend_title);
                }
            }
        });
        // Attaching links the tabs to the pager and creates one tab per adapter item, so it must
        // come after setAdapter.
        tabLayoutMediator.attach();

    }

    /**
     * Kept as an inner class rather than static so createFragment can read mCardDetailResponseInfo
     * from the enclosing activity.
     */
    private class GradedCardsAdapter extends FragmentStateAdapter {
        private static final int FRAGMENTS_COUNT = 2;

        public GradedCardsAdapter(FragmentActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return QualityAssessmentFragment.newInstance(mCardDetailResponseInfo);
            } else {
                return PricingTrendFragment.newInstance(mCardDetailResponseInfo);
            }
        }

        @Override
        public int getItemCount() {
            return FRAGMENTS_COUNT;
        }
    }

    // Get Card Details Task
    private void getCardDetailsTask(String cardId) {

        // With no connection the method returns before the progress bar is shown, so nothing loads
        // and no error dialog appears.
        boolean isInternetAvailable = CommonUtils.isInternetAvailable(this);
        if (!isInternetAvailable) {
            return;
        }

        EventTracker.track(AppEvents.SNAP_SCORE_SUBMIT, GradedCardDetailsActivity.this);

        // showing the loading indicator
        mProgressBar.setVisibility(View.VISIBLE);

        CardController.getInstance().executeFetchCardDetails(TAG, cardId, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {

                // dismissing the loading indicator
                mProgressBar.setVisibility(View.GONE);

                // A successful response of any other type only hides the progress bar and leaves
                // the screen unchanged.
                if (responseInfo instanceof CardDetailsResponseInfo) {
                    CardDetailsResponseInfo cardDetailsResponseInfo = (CardDetailsResponseInfo) responseInfo;
                    updateUI(cardDetailsResponseInfo);
                }
            }

            @Override
            public void onError(String message, int statusCode) {
                // dismissing the loading indicator
                mProgressBar.setVisibility(View.GONE);

                // Only the message is shown; the status code is not used here.
                AppAlertDialog.showErrorDialog(GradedCardDetailsActivity.this, message);
            }
        });

    }

}
