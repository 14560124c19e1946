/*
 * Shows a paged list of priced cards for one job and polls that job's status while the screen is
 * visible. initUI reads the job id, wires the RecyclerView and its scroll listener, starts the
 * status timer and requests page one. Each page that holds cards is appended to mCards, handed to
 * the adapter and advances mPageNumber. The timer runs getJobStatusTask on the UI thread every
 * seven seconds, which sets mStatusPricingDataFetch once the server reports statusPriceDataFetch
 * as 1. That flag decides whether an empty first page is requested again or ends in the no-items
 * message, and isLoading keeps scroll events from starting overlapping requests.
 */
package com.brimetra.cardassessor.Activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.EbayPricingAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Model.RequestModel.EbayCardsRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetJobRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.EbayCardResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.EbayPricingResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.JobResponseInfo;
import com.brimetra.cardassessor.Presenter.PricingAnalyticsController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EbayPricingActivity extends BaseActivity {

    private static final String TAG = EbayPricingActivity.class.getSimpleName();

    public static final String JOB_ID_KEY = "JOB_ID_KEY";

    private RecyclerView mEbayPricingRecyclerView;
    private ProgressBar mProgressBar;
    private ConstraintLayout mNoDataConstraintLayout;
    private TextView mNoItemFoundTextView;
    private TextView mCardsFetchPlaceholderTextView;
    /**
     * Status-poll timer; null whenever no poll is scheduled, which is what
     * createJobStatusTimerTask checks and cancelJobStatusTimer restores.
     */
    private Timer mJobStatusTimerTask;

    /**
     * Accumulates every page received so far; the adapter is given this same list instance.
     */
    private List<EbayCardResponseInfo> mCards = new ArrayList<>();
    private EbayPricingAdapter mEbayPricingAdapter;
    private static final int PAGE_SIZE = 20;
    private static final int VERTICAL_ITEM_SPACE = 30;
    /**
     * 1-based page to request next; it only advances after a page that held cards, so an empty
     * page is asked for again with the same number.
     */
    private int mPageNumber = 1;
    /**
     * True from the moment a cards request starts until its success or error callback runs; the
     * scroll listener won't request while it is set.
     */
    private boolean isLoading;
    /**
     * Taken from each cards response; it stays 0 until the first response, so mPageNumber (1) <= 0
     * fails and scrolling can't page early.
     */
    private int mTotalPages;

    /**
     * Set true by the status poll and never reset here; once true, no new timer is created and an
     * empty first page shows the no-items message.
     */
    private boolean mStatusPricingDataFetch;
    private String mJobID;

    public static final String LEVEL_KEY = "LEVEL_KEY";
    /**
     * Milliseconds between status polls: 7000 ms is 7 seconds.
     */
    private static final int JOB_STATUS_TIMER_REFRESH_TIME = 7000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebay_pricing);

        initUI();
    }

    private void initUI() {
        // If the intent carries no job id, no status timer is created, but the cards request is
        // still sent with a null jobId.
        mJobID = getIntent().getStringExtra(JOB_ID_KEY);
        mProgressBar = findViewById(R.id.progress_circular);
        mNoDataConstraintLayout = findViewById(R.id.ebay_pricing_constraintlayout_no_data_layout);
        mNoItemFoundTextView = findViewById(R.id.ebay_pricing_no_item_found_title);
        mCardsFetchPlaceholderTextView = findViewById(R.id.ebay_pricing_card_are_being_fetched_title);

        ImageView backImageView = findViewById(R.id.ebay_pricing_imageview_back);
        backImageView.setOnClickListener(v -> onBackPressed());

        // Get a handle to the RecyclerView.
        mEbayPricingRecyclerView = findViewById(R.id.ebay_pricing_recyclerview_cards);

        // Block the recyclerView changes in its content.
        mEbayPricingRecyclerView.setHasFixedSize(true);

        // Create an EbayPricingAdapter to bind the cards to the RecyclerView.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mEbayPricingRecyclerView.setLayoutManager(linearLayoutManager);
        mEbayPricingRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

        mEbayPricingAdapter = new EbayPricingAdapter(this, mCards);
        mEbayPricingRecyclerView.setAdapter(mEbayPricingAdapter);

        mEbayPricingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Worked example: 5 children visible, first visible at 16, 20 items loaded gives 5
                // + 16 = 21 >= 20, so the bottom is reached and the next page is requested; a list
                // shorter than PAGE_SIZE never asks for more.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && (mPageNumber <= mTotalPages) && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                    // We can try to fetch more data if it's available
                    getEbayCardsAsynCall();
                }
            }
        });

        // Started before the first cards request; the initial delay of 0 makes the first status
        // poll fire at once.
        createJobStatusTimerTask();

        // GET ALL THE CARDS
        getEbayCardsAsynCall();
    }

    private void createJobStatusTimerTask() {
        // Verify that we have a jobId and that the timer hasn't already been created
        if (!TextUtils.isEmpty(mJobID) && mJobStatusTimerTask == null && !mStatusPricingDataFetch) {
            // The null check also stops onResume from scheduling a second timer on top of the one
            // initUI started on first launch.
            mJobStatusTimerTask = new Timer();
            // Perform a task every 7 seconds
            mJobStatusTimerTask.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own background thread, so the poll is posted
                    // to the UI thread where the flags and views are touched.
                    EbayPricingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getJobStatusTask();
                        }
                    });
                }
            }, 0, JOB_STATUS_TIMER_REFRESH_TIME);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Create the job status timer
        createJobStatusTimerTask();
    }

    @Override
    public void onStop() {
        // Stopping the poll here and recreating it in onResume limits polling to while the
        // activity is visible.
        super.onStop();
        //cancel job status timer
        cancelJobStatusTimer();
    }

    private void cancelJobStatusTimer() {
        if (mJobStatusTimerTask != null) {
            // A cancelled java.util.Timer can't schedule again, so the field is nulled to let
            // createJobStatusTimerTask build a fresh one.
            mJobStatusTimerTask.cancel();
            mJobStatusTimerTask = null;
        }
    }

    private void getEbayCardsAsynCall() {
        // Offline, the call returns without touching isLoading or any indicator.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        final EbayCardsRequestInfo requestInfo = new EbayCardsRequestInfo();
        requestInfo.jobId = mJobID;
        requestInfo.perPage = PAGE_SIZE;
        requestInfo.page = mPageNumber;

        // SHOW THE LOADING INDICATORS
        isLoading = true;
        // The no-data overlay doubles as the loading view; it is hidden again only on success.
        mNoDataConstraintLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        // The "cards are being fetched" text appears only while the first page loads, not for
        // later pages.
        if (mPageNumber > 1) {
            mCardsFetchPlaceholderTextView.setVisibility(View.GONE);
        }
        else {
            mCardsFetchPlaceholderTextView.setVisibility(View.VISIBLE);
        }

        PricingAnalyticsController.getInstance().executeGetEbayCardsTask(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                isLoading = false;
                mNoDataConstraintLayout.setVisibility(View.GONE);
                if (responseInfo instanceof EbayPricingResponseInfo) {
                    EbayPricingResponseInfo ebayPricingResponseInfo = (EbayPricingResponseInfo) responseInfo;
                    if (ebayPricingResponseInfo.data != null && ebayPricingResponseInfo.data.cards != null) {
                        mTotalPages = ebayPricingResponseInfo.data.totalPages;
                        if (ebayPricingResponseInfo.data.cards.size() > 0) {
                            // Appending keeps earlier pages; the adapter then receives the grown
                            // list.
                            mCards.addAll(ebayPricingResponseInfo.data.cards);
                            mEbayPricingAdapter.setCards(mCards);
                            mPageNumber++;
                            mEbayPricingRecyclerView.setVisibility(View.VISIBLE);
                        }
                        else if (mCards.size() == 0) {
                            // CARDS WERE RETURNED AS BLANK -- and this is the first page -- so fetch again
                            if (!mStatusPricingDataFetch) {
                                // While the job is still fetching prices, page one is requested
                                // again straight away.
                                getEbayCardsAsynCall();
                            }
                            else {
                                // THE JOB HAS FINISHED FETCHING PRICE DATA AND NO CARDS WERE FOUND
                                mNoItemFoundTextView.setText(getString(R.string.graded_pricing_no_item_found_title));
                                mNoItemFoundTextView.setVisibility(View.VISIBLE);
                                // The job is done and nothing was found, so polling its status has
                                // no further use.
                                cancelJobStatusTimer();
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(String message, int errorCode) {
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                // The error dialog appears only when BaseActivity's checkRefreshTokenValidity
                // returns true for this message and code.
                if (checkRefreshTokenValidity(message, errorCode)) {
                    AppAlertDialog.showErrorDialog(EbayPricingActivity.this, message);
                }
            }
        });
    }

    private void getJobStatusTask(){
        if(!CommonUtils.isInternetAvailable(this)){
            return;
        }
        final GetJobRequestInfo requestInfo = new GetJobRequestInfo();
        requestInfo.jobId = mJobID;
        PricingAnalyticsController.getInstance().executeJobStatusTask(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                // The poll only sets the flag; the timer is cancelled later, when an empty first
                // page arrives after the flag is true.
                if(responseInfo instanceof JobResponseInfo){
                    JobResponseInfo jobResponseInfo = (JobResponseInfo)responseInfo;
                    if(jobResponseInfo.data != null && jobResponseInfo.data.statusPriceDataFetch == 1){
                        mStatusPricingDataFetch = true;
                    }
                }
            }

            @Override
            public void onError(String message, int errorCode) {
                // Code 106 gets a dialog whose click opens the welcome screen; any other code
                // shows the message alone.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(EbayPricingActivity.this, message, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(EbayPricingActivity.this);
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(EbayPricingActivity.this, message);
                }
            }
        });
    }

}
