/*
 * Shows a graded card's assessment report and polls a pricing job for its price history and
 * per-grade values. initUI binds the views, requests the card details (which updateUI spreads over
 * the image, text and grade sections) and creates a pricing job. Once the job id arrives, a Timer
 * fires every ten seconds and, on the UI thread, requests the job status, the price analytics and
 * the grade analytics. The stored job status tells each analytics request when its part is done,
 * after which it stops sending. onStop cancels the timer, and onResume restarts it while the job
 * is unfinished.
 */
package com.brimetra.cardassessor.Activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.CustomUIViews.CarouselConstraintLayout;
import com.brimetra.cardassessor.CustomUIViews.MyMarkerView;
import com.brimetra.cardassessor.Fragments.ImageScannerFragment;
import com.brimetra.cardassessor.Fragments.QualityAssessmentCardDetailsFragment;
import com.brimetra.cardassessor.Model.Enums.PricingPeriod;
import com.brimetra.cardassessor.Model.RequestModel.CreateJobRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetGradeAnalyticsRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetJobRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.PricingFetchRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.CardFACResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetGradeAnalyticsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetPriceAnalyticsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.Model.ResponseModel.JobResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.PricingAnalyticsController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.AppEvents;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.EventTracker;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.core.Point;

/**
 * Expects the GRADED_CARD_KEY extra set by newStartIntent. initUI reads that card and uses its id
 * and fields at once, so the activity has to be started with a non-null card.
 */
public class CardFACActivity extends AppCompatActivity {
    private static final String TAG = CardFACActivity.class.getSimpleName();
    /**
     * Horizontal space in dp taken from the screen width before the surface carousel's page margin
     * is worked out in updateUI.
     */
    private static final int STANDARD_SIDE_MARGIN_SCREEN = 80;
    /**
     * Pattern for the price chart's x-axis labels, a two-digit day then the abbreviated month
     * name, passed to CommonUtils.convertToDateFormatFromMillis.
     */
    private static final String DATE_FORMAT = "dd MMM";
    /**
     * Polling period in milliseconds: 10 * 1000 gives one round of status and analytics requests
     * every ten seconds, after a first round with no delay.
     */
    public static final int JOB_STATUS_TIMER_REFRESH_TIME = 10 * 1000;
    private View mBackImageView;
    private ImageView mCardImageView;
    private ImageView mFrontCardImageView;
    private ImageView mBackCardImageView;
    private View mFrontCardView;
    private View mBackCardView;
    private TextView mPlayerNamesTextView;
    private TextView mBrandTextView;
    private TextView mOtherInfoTextView;
    private ConstraintLayout mGrade1ConstraintLayout;
    private ConstraintLayout mGrade2ConstraintLayout;
    private ConstraintLayout mGrade3ConstraintLayout;
    private ConstraintLayout mGrade4ConstraintLayout;
    private ConstraintLayout mGrade5ConstraintLayout;
    private TextView mGrade1TitleTextView;
    private TextView mGrade2TitleTextView;
    private TextView mGrade3TitleTextView;
    private TextView mGrade4TitleTextView;
    private TextView mGrade5TitleTextView;
    private TextView mGrade1ValueTextView;
    private TextView mGrade2ValueTextView;
    private TextView mGrade3ValueTextView;
    private TextView mGrade4ValueTextView;
    private TextView mGrade5ValueTextView;
    private TextView mLearnTitleTextView;
    private TextView mCornersOverallGradeTextView;
    private TextView mTopLeftCornerValueTextView;
    private TextView mBottomLeftCornerValueTextView;
    private TextView mTopRightCornerValueTextView;
    private TextView mBottomRightCornerValueTextView;
    private TextView mCenteringOverallGradeTextView;
    private TextView mCenteringTextTextView;
    private TextView mSurfaceOverallGradeTextView;
    private TextView mEdgeOverallGradeTextView;
    private TextView mTopEdgeValueTextView;
    private TextView mLeftEdgeValueTextView;
    private TextView mBottomEdgeValueTextView;
    private TextView mRightEdgeValueTextView;
    private ImageView mSellerProfilePicImageView;
    private TextView mSellerFirstNameTextView;
    private TextView mSellerUsernameTextView;
    private LineChart mLineChart;
    private TextView mCurrentDayPriceTextView;
    /**
     * Grade rows kept from the latest non-empty grade analytics response, filtered to whole grades
     * 6 to 10. The next request reads its size to decide whether the no-item message shows.
     */
    private List<GetGradeAnalyticsResponseInfo.Data> mGradeAnalyticsList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private ConstraintLayout mSurfaceConstraintLayout;
    private ConstraintLayout mEdgesConstraintLayout;
    private ImageView mDefaultCardImageView;
    private TextView mNoItemFoundTextView;
    private TextView mCardOverallGradeTextView;
    private TextView mSellerSubtitleTextView;
    private ImageView mDropdownImageView;
    private LinearLayout mSurfaceDotsLinearlayout;
    private ViewPager mSurfaceViewPager;
    private TextView mPricingTrendTextView;
    private ImageView mPricingTrendImageView;
    /**
     * Id of the pricing job created by createJobTask. It stays empty until that request succeeds,
     * and no timer starts while it is empty.
     */
    private String mJobID;
    /**
     * Latest job status data from getJobStatusTask. Its two status fields, where 1 is read as
     * finished, gate the analytics fetches and the timer.
     */
    private JobResponseInfo.Data mJobResponseInfo;
    /**
     * Set once the job reports grading data fetched; while true, getGradeAnalyticsTask returns
     * before sending. A failed request clears it so the next tick retries.
     */
    private boolean mStatusGradingDataFetch;
    /**
     * Set once the job reports price data fetched; while true, getPriceAnalyticsTask returns
     * before sending. A failed request clears it so the next tick retries.
     */
    private boolean mStatusPricingDataFetch;
    /**
     * True while the front side fills the main image. The side thumbnails use it to ignore taps on
     * the side already shown.
     */
    private boolean isFrontViewEnabled = true;
    /**
     * Card from the details response. It is null until updateUI runs, and the side thumbnails
     * ignore taps until then.
     */
    private GradedCard mGradedCard;
    /**
     * Polling timer, where null means none is running. createJobStatusTimerTask checks for null,
     * so at most one timer exists at a time.
     */
    private Timer mJobStatusTimerTask;
    private NestedScrollView mScrollView;
    /**
     * Latest price analytics response whose data was non-null.
     */
    private GetPriceAnalyticsResponseInfo mPriceAnalyticsResponseInfo;
    private ConstraintLayout mCardFacAssessmentConstraintLayout;

    /**
     * Builds the launch intent. The card goes in as a Serializable extra under the key that initUI
     * reads back with getSerializableExtra, so GradedCard has to stay serializable.
     */
    public static Intent newStartIntent(Context context, GradedCard gradedCard) {
        Intent intent = new Intent(context, CardFACActivity.class);
        intent.putExtra("GRADED_CARD_KEY", gradedCard);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_fac);

        // initUI both binds the views and starts the network requests, so every view is bound
        // before any callback can reach it.
        initUI();
    }

    /**
     * Binds every view, wires the click handlers and styled titles, and configures the chart. Then
     * it sends the card details request and the job creation request, both built from the intent's
     * card. The chart has to be set up before the polling callbacks can load data into it.
     */
    private void initUI() {
        // Card passed in by newStartIntent. Only its id and the fields sent to create the job are
        // used directly; the details shown on screen come from the card details response.
        GradedCard card = (GradedCard) getIntent().getSerializableExtra("GRADED_CARD_KEY");
        mScrollView = findViewById(R.id.card_fac_scrollview_parent);
        mBackImageView = findViewById(R.id.card_fac_imageview_back);
        mCardImageView = findViewById(R.id.card_fac_imageview_card);
        mFrontCardImageView = findViewById(R.id.card_fac_imageview_front);
        mBackCardImageView = findViewById(R.id.car_fac_imageview_back);
        mFrontCardView = findViewById(R.id.card_fac_view_front);
        mBackCardView = findViewById(R.id.card_fac_view_back);
        mPlayerNamesTextView = findViewById(R.id.card_fac_textview_player_names);
        mBrandTextView = findViewById(R.id.card_fac_textview_brand);
        mOtherInfoTextView = findViewById(R.id.card_fac_textview_other_info);
        mGrade1ConstraintLayout = findViewById(R.id.card_fac_constraintlayout_grade1);
        mGrade2ConstraintLayout = findViewById(R.id.card_fac_constraintlayout_grade2);
        mGrade3ConstraintLayout = findViewById(R.id.card_fac_constraintlayout_grade3);
        mGrade4ConstraintLayout = findViewById(R.id.card_fac_constraintlayout_grade4);
        mGrade5ConstraintLayout = findViewById(R.id.card_fac_constraintlayout_grade5);
        mGrade1TitleTextView = findViewById(R.id.card_fac_textview_grade1_title);
        mGrade2TitleTextView = findViewById(R.id.card_fac_textview_grade2_title);
        mGrade3TitleTextView = findViewById(R.id.card_fac_textview_grade3_title);
        mGrade4TitleTextView = findViewById(R.id.card_fac_textview_grade4_title);
        mGrade5TitleTextView = findViewById(R.id.card_fac_textview_grade5_title);
        mGrade1ValueTextView = findViewById(R.id.card_fac_textview_grade1_value);
        mGrade2ValueTextView = findViewById(R.id.card_fac_textview_grade2_value);
        mGrade3ValueTextView = findViewById(R.id.card_fac_textview_grade3_value);
        mGrade4ValueTextView = findViewById(R.id.card_fac_textview_grade4_value);
        mGrade5ValueTextView = findViewById(R.id.card_fac_textview_grade5_value);
        mLearnTitleTextView = findViewById(R.id.card_fac_textview_learn_title);
        mCornersOverallGradeTextView = findViewById(R.id.card_fac_textview_overall_grade);
        mTopLeftCornerValueTextView = findViewById(R.id.card_fac_textview_top_left_corner_value);
        mBottomLeftCornerValueTextView = findViewById(R.id.card_fac_textview_bottom_left_corner_value);
        mTopRightCornerValueTextView = findViewById(R.id.card_fac_textview_top_right_corner_value);
        mBottomRightCornerValueTextView = findViewById(R.id.card_fac_textview_bottom_right_corner_value);
        mCenteringOverallGradeTextView = findViewById(R.id.card_fac_textview_centering_overall_grade);
        mCenteringTextTextView = findViewById(R.id.card_fac_textview_centering_text);
        mSurfaceOverallGradeTextView = findViewById(R.id.card_fac_textview_surface_overall_grade);
        mSurfaceDotsLinearlayout = findViewById(R.id.card_fac_linearlayout_surface_dots);
        mSurfaceViewPager = findViewById(R.id.card_fac_viewpager_surface);
        mEdgeOverallGradeTextView = findViewById(R.id.card_fac_textview_edges_overall_grade);
        mTopEdgeValueTextView = findViewById(R.id.card_fac_textview_top_edge_value);
        mLeftEdgeValueTextView = findViewById(R.id.card_fac_textview_left_edge_value);
        mBottomEdgeValueTextView = findViewById(R.id.card_fac_textview_bottom_edge_value);
        mRightEdgeValueTextView = findViewById(R.id.card_fac_textview_right_edge_value);
        mSellerProfilePicImageView = findViewById(R.id.card_fac_imageview_seller_profile_pic);
        mSellerFirstNameTextView = findViewById(R.id.card_fac_textview_seller_firstname);
        mSellerUsernameTextView = findViewById(R.id.card_fac_textview_seller_username);
        mLineChart = findViewById(R.id.card_fac_pricing_trend_line_chart);
        mCurrentDayPriceTextView = findViewById(R.id.card_fac_textview_current_day_price);
        mProgressBar = findViewById(R.id.progress_circular);
        mSurfaceConstraintLayout = findViewById(R.id.card_fac_constraintlayout_surface);
        mEdgesConstraintLayout = findViewById(R.id.card_fac_constraintlayout_edges);
        mDefaultCardImageView = findViewById(R.id.card_fac_imageview_default_card);
        mNoItemFoundTextView = findViewById(R.id.card_fac_no_item_found_title);
        mCardOverallGradeTextView = findViewById(R.id.card_fac_textview_card_overall_grade);
        mSellerSubtitleTextView = findViewById(R.id.card_fac_textview_seller_subtitle);
        mDropdownImageView = findViewById(R.id.card_fac_imageview_dropdown);
        mPricingTrendTextView = findViewById(R.id.card_fac_textview_positive_pricing_trend_title);
        mPricingTrendImageView = findViewById(R.id.card_fac_imageview_trending_up);
        mCardFacAssessmentConstraintLayout = findViewById(R.id.card_fac_constraintlayout_assessment);

        // The drop-down takes the intent's card, so the report links work even before the details
        // response arrives.
        mDropdownImageView.setOnClickListener(v -> {
            showDropDownWindow(v, card);
        });

        // Switches the main image to the front side. The tap is ignored before the details arrive
        // (mGradedCard null) or when the front is already shown. The placeholder shows first and
        // is hidden only if the new image loads.
        mFrontCardImageView.setOnClickListener(v -> {
            if (mGradedCard == null)
                return;
            if (isFrontViewEnabled)
                return;

            isFrontViewEnabled = true;
            mDefaultCardImageView.setVisibility(View.VISIBLE);
            mFrontCardView.setVisibility(View.VISIBLE);
            mBackCardView.setVisibility(View.INVISIBLE);

            CommonUtils.loadImageWithoutPlaceholder(this, mCardImageView, "https://storage.example/public/" + mGradedCard.front, new ImageScannerFragment.ImageLoadListener() {
                @Override
                public void onSuccess() {
                    mDefaultCardImageView.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mDefaultCardImageView.setVisibility(View.VISIBLE);

                }
            });
        });

        // Mirror of the front handler for the back side. It is ignored when the back is already
        // shown; otherwise the indicator views swap and the back image loads over the placeholder.
        mBackCardImageView.setOnClickListener(v -> {
            if (mGradedCard == null)
                return;
            if (!isFrontViewEnabled)
                return;

            isFrontViewEnabled = false;
            mDefaultCardImageView.setVisibility(View.VISIBLE);
            mFrontCardView.setVisibility(View.INVISIBLE);
            mBackCardView.setVisibility(View.VISIBLE);

            CommonUtils.loadImageWithoutPlaceholder(this, mCardImageView, "https://storage.example/public/" + mGradedCard.back, new ImageScannerFragment.ImageLoadListener() {
                @Override
                public void onSuccess() {
                    mDefaultCardImageView.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mDefaultCardImageView.setVisibility(View.VISIBLE);

                }
            });
        });

        mBackImageView.setOnClickListener(v -> onBackPressed());

        String title = getString(R.string.card_fac_navigation_website_title);
        // Underlines and colors only the title's last space-separated word, because the span
        // starts at the title length minus that word's length. For a 20-character title whose last
        // word has 7 characters, the span runs from 13 to 20.
        SpannableStringBuilder builder = CommonUtils.constructSpannableUnderlineFontString(
                this,
                title,
                title.length() - title.split(" ")[title.split(" ").length -1].length(),
                title.length(),
                ContextCompat.getColor(CardFACActivity.this, R.color.green19)
        );

        mLearnTitleTextView.setText(builder);

        mLearnTitleTextView.setOnClickListener(v -> {
            CommonUtils.openWebsite(this, "https://website.example/");
        });

        String sub_title = getString(R.string.card_fac_seller_subtitle_text);
        // Characters 15 to 19 of the subtitle are bolded and colored. The range is fixed, so it
        // has to be kept in step with the text of the string resource.
        SpannableStringBuilder subTitleBuilder = CommonUtils.constructSpannableMultiColorBoldFontString(sub_title, 15, 19, ContextCompat.getColor(CardFACActivity.this, R.color.green20));

        mSellerSubtitleTextView.setText(subTitleBuilder);

        initChart();

        // The card details request and the job creation below are sent one after the other, and
        // each reports through its own callback; neither waits for the other.
        getCardDetailsTask(card.id);

        createJobTask(card);

    }

    private void showDropDownWindow(View parentView, GradedCard card) {
        int[] location = new int[2];
        parentView.getLocationInWindow(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        View contentView = layoutInflater.inflate(R.layout.card_fac_dropdown_window, null);

        // The final true makes the popup focusable, so it receives focus and the back key closes
        // it.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Elevation on a PopupWindow exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.setElevation(15.0f);
        }

        // The popup is placed from the anchor rect that CommonUtils.locateView returns, not from
        // the window location read above.
        Rect rect = CommonUtils.locateView(parentView);

        // Offsets are raw pixels from the window's top-start corner: 160 px left of the anchor's
        // left edge and 40 px below its bottom edge.
        popupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.START, rect.left - 160 , rect.bottom + 40);

        TextView viewReportTextView = contentView.findViewById(R.id.card_fac_button_view_report);
        TextView shareReportTextView = contentView.findViewById(R.id.card_fac_button_share_report);

        // Each option dismisses the popup first and then builds the report link from the card id.
        // View and share both log the same analytics event.
        viewReportTextView.setOnClickListener(v -> {
            popupWindow.dismiss();
            String url = "https://website.example/fac-report/" + card.id;
            CommonUtils.openWebsite(this, url);
            EventTracker.track(AppEvents.DOWNLOAD_OR_SHARE_SNAPSCORE_REPORT_LINK, this);
        });

        shareReportTextView.setOnClickListener(v -> {
            popupWindow.dismiss();
            String url = "https://website.example/fac-report/" + card.id;
            CommonUtils.shareLinkViaIntent(this, url);
            EventTracker.track(AppEvents.DOWNLOAD_OR_SHARE_SNAPSCORE_REPORT_LINK, this);
        });

    }
    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling when the activity returns to the foreground. If mJobID is still empty
        // here, as on first launch before job creation answers, nothing starts, and
        // createJobTask's success callback starts the timer instead.
        createJobStatusTimerTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the activity is not visible. Because cancelling leaves the field
        // null, onResume can start a new timer.
        cancelJobStatusTimer();
    }

    /**
     * Cancels and forgets the timer; the reset to null is what lets createJobStatusTimerTask
     * create a fresh one. With no timer running this does nothing.
     */
    private void cancelJobStatusTimer() {
        if (mJobStatusTimerTask != null) {
            mJobStatusTimerTask.cancel();
            mJobStatusTimerTask = null;
        }
    }

    /**
     * Set by the job status callback and read by both analytics tasks and by
     * createJobStatusTimerTask.
     */
    public void setJobResponseInfo(JobResponseInfo.Data jobResponseInfo) {
        this.mJobResponseInfo = jobResponseInfo;
    }

    public JobResponseInfo.Data getJobResponseInfo() {
        return this.mJobResponseInfo;
    }

    public boolean ismStatusGradingDataFetch() {
        return mStatusGradingDataFetch;
    }

    public void setmStatusGradingDataFetch(boolean mStatusGradingDataFetch) {
        this.mStatusGradingDataFetch = mStatusGradingDataFetch;
    }

    /**
     * Starts polling only when a job id exists and no timer is running. It does not start when the
     * stored job status already reports both grading and pricing at 1. A Timer runs its task on a
     * background thread, so each tick posts the three requests to the UI thread, where their
     * callbacks update views. With delay 0 the first round is immediate, and after that one round
     * runs every JOB_STATUS_TIMER_REFRESH_TIME.
     */
    private void createJobStatusTimerTask() {
        if (!TextUtils.isEmpty(mJobID) && mJobStatusTimerTask == null) {

            JobResponseInfo.Data jobResponseInfo = getJobResponseInfo();
            if (jobResponseInfo != null && jobResponseInfo.statusGradingDataFetch == 1 && jobResponseInfo.statusPriceDataFetch == 1)
                return;

            mJobStatusTimerTask = new Timer();
            mJobStatusTimerTask.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        // Stuff that updates the UI
                        getJobStatusTask();
                        // The job status request goes first, but the analytics tasks read whatever
                        // job info an earlier status response stored, not the answer to this
                        // tick's request.
                        getPriceAnalyticsTask();
                        getGradeAnalyticsTask();
                    });

                }
            }, 0, JOB_STATUS_TIMER_REFRESH_TIME);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateUI(CardFACResponseInfo cardFACResponseInfo) {
        if (cardFACResponseInfo != null && cardFACResponseInfo.data != null && cardFACResponseInfo.data.card != null) {
            mGradedCard = cardFACResponseInfo.data.card;
            // The main image starts on the front; the placeholder is hidden only after a
            // successful load.
            CommonUtils.loadImageWithoutPlaceholder(this, mCardImageView, "https://storage.example/public/" + mGradedCard.front, new ImageScannerFragment.ImageLoadListener() {
                @Override
                public void onSuccess() {
                    mDefaultCardImageView.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mDefaultCardImageView.setVisibility(View.VISIBLE);
                }
            });

            // Thumbnails for the two sides that the front and back handlers switch between.
            CommonUtils.loadImageWithoutPlaceholder(this, mFrontCardImageView, "https://storage.example/public/" + mGradedCard.front);
            CommonUtils.loadImageWithoutPlaceholder(this, mBackCardImageView, "https://storage.example/public/" + mGradedCard.back);

            // Joins player names with a comma and space and adds no separator after the last one:
            // ['A', 'B', 'C'] gives 'A, B, C', and an empty list gives an empty string.
            String playerName = "";
            for (int i = 0; i< mGradedCard.playerNames.size(); i++) {
                if ((mGradedCard.playerNames.size() - 1) == i) {
                    playerName += mGradedCard.playerNames.get(i);
                }
                else {
                    playerName += (mGradedCard.playerNames.get(i) + ", ");
                }
            }

            mPlayerNamesTextView.setText(playerName);

            mBrandTextView.setText(mGradedCard.brand);

            // Writes one line per present field, each followed by the platform line separator. An
            // empty type, model, number or serial is skipped, but the year and its separator are
            // always written. With type 'Base', an empty model, number '12', year Y and an empty
            // serial, the text is Base, 12 and Y on three lines, followed by a trailing separator.
            String cardInfo = String.format("%s%s%s%s%s%s",
                    !TextUtils.isEmpty(mGradedCard.cardType) ? mGradedCard.cardType + System.getProperty("line.separator") : "",
                    !TextUtils.isEmpty(mGradedCard.modelNo) ? mGradedCard.modelNo + System.getProperty("line.separator") : "",
                    !TextUtils.isEmpty(mGradedCard.cardNumber) ? mGradedCard.cardNumber + System.getProperty("line.separator") : "",
                    mGradedCard.year, System.getProperty("line.separator"),
                    !TextUtils.isEmpty(mGradedCard.serialNo) ? mGradedCard.serialNo + System.getProperty("line.separator") : ""
            );

            mOtherInfoTextView.setText(cardInfo);

            if (mGradedCard.grading != null) {
                // The overall grade is formatted first but shown only when non-empty, so an empty
                // grade leaves the text blank rather than a bare label.
                String overallGrade = getString(R.string.card_fac_overall_grade_title, mGradedCard.grading.overallGrade);
                mCardOverallGradeTextView.setText(TextUtils.isEmpty(mGradedCard.grading.overallGrade) ? "" : overallGrade);

                // Setting data for Corners
                if (mGradedCard.grading.corners != null) {
                    mTopLeftCornerValueTextView.setText(mGradedCard.grading.corners.topLeft);
                    mTopRightCornerValueTextView.setText(mGradedCard.grading.corners.topRight);
                    mBottomLeftCornerValueTextView.setText(mGradedCard.grading.corners.bottomLeft);
                    mBottomRightCornerValueTextView.setText(mGradedCard.grading.corners.bottomRight);

                    // setGradeValue returns null for an empty grade, and that null is shown as an
                    // empty string.
                    CharSequence cornersOverallGrade = setGradeValue(mGradedCard.grading.corners.cornerGrade);
                    mCornersOverallGradeTextView.setText(cornersOverallGrade == null ? "" : cornersOverallGrade);
                }

                // Setting data for Centering
                if (mGradedCard.grading.centering != null) {
                    String centeringOffCenterTitle = getString(R.string.quality_assessment_off_center_title);
                    // The headline takes the left/right and top/bottom centering values. The red
                    // bold span starts at character 14 and runs for the length of the off-center
                    // title, so the off-center phrase has to sit at index 14 of the formatted
                    // headline.
                    String centeringTitle = getString(R.string.quality_assessment_centering_headline_text, mGradedCard.grading.centering.leftRight, mGradedCard.grading.centering.topBottom);
                    int color = ContextCompat.getColor(this, R.color.red3);
                    SpannableStringBuilder centeringBuilder = CommonUtils.constructSpannableMultiColorBoldFontString(centeringTitle, 14, 14 + centeringOffCenterTitle.length(), color);
                    mCenteringTextTextView.setText(centeringBuilder);

                    CharSequence centeringOverallGrade = setGradeValue(mGradedCard.grading.centering.letterGrade);
                    mCenteringOverallGradeTextView.setText(centeringOverallGrade == null ? "" : centeringOverallGrade);
                }

                // Setting data for Surface Section
                if (mGradedCard.grading.surface != null) {
                    mSurfaceConstraintLayout.setVisibility(View.VISIBLE);

                    // A negative page margin lets neighbouring pages overlap the current one.
                    // Example: on a 1080 px screen where 80 dp converts to 240 px, (1080 - 240) /
                    // 4 = 210, doubled to 420, so pages sit 420 px closer together.
                    int screenWidth = CommonUtils.getScreenWidthInPxs(CardFACActivity.this);
                    int navigationWidth = CommonUtils.dpToPx(STANDARD_SIDE_MARGIN_SCREEN);

                    int sideMargin = (screenWidth - navigationWidth) / 4;
                    int actualMargin = sideMargin * 2;

                    mSurfaceViewPager.setPageMargin(-actualMargin);

                    // The front image always comes first, and the defect image is added only when
                    // present, so the carousel has one or two pages. The defect value is used as
                    // given, without the storage prefix.
                    List<String> surfaceImages = new ArrayList<>();
                    surfaceImages.add("https://storage.example/public/" + mGradedCard.front);
                    if (!TextUtils.isEmpty(mGradedCard.grading.surface.surfaceDefectImage))
                        surfaceImages.add(mGradedCard.grading.surface.surfaceDefectImage);

                    // With the resume-only-current behavior, only the visible page's fragment is
                    // resumed. The adapter is also registered as a page change listener so it can
                    // scale the pages during swipes.
                    CarouselPageAdapter cardDetailsImagesAdapter = new CarouselPageAdapter(
                            getSupportFragmentManager(),
                            mSurfaceViewPager,
                            surfaceImages, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                    mSurfaceViewPager.setAdapter(cardDetailsImagesAdapter);
                    cardDetailsImagesAdapter.notifyDataSetChanged();

                    mSurfaceViewPager.addOnPageChangeListener(cardDetailsImagesAdapter);

                    mSurfaceViewPager.setCurrentItem(0);
                    // Keeps every page's fragment alive, which getRootView relies on when it looks
                    // fragments up by tag during swipes.
                    mSurfaceViewPager.setOffscreenPageLimit(surfaceImages.size());
                    // A second listener redraws the dot indicator for each newly selected page.
                    mSurfaceViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            addDots(position, mSurfaceDotsLinearlayout, surfaceImages.size());
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    // Draws the indicator with page 0 marked right away; the listener above
                    // redraws it only when the page changes.
                    addDots(0, mSurfaceDotsLinearlayout, surfaceImages.size());

                    CharSequence surfaceOverallGrade = setGradeValue(mGradedCard.grading.surface.surfaceGrade);
                    mSurfaceOverallGradeTextView.setText(surfaceOverallGrade == null ? "" : surfaceOverallGrade);
                }
                else {
                    // Without surface data the whole surface section is hidden.
                    mSurfaceConstraintLayout.setVisibility(View.GONE);
                }

                // Setting data for Edges Section
                if (mGradedCard.grading.edges != null) {
                    mEdgesConstraintLayout.setVisibility(View.VISIBLE);

                    mTopEdgeValueTextView.setText(mGradedCard.grading.edges.top);
                    mRightEdgeValueTextView.setText(mGradedCard.grading.edges.right);
                    mBottomEdgeValueTextView.setText(mGradedCard.grading.edges.bottom);
                    mLeftEdgeValueTextView.setText(mGradedCard.grading.edges.left);

                    SpannableStringBuilder edgeOverallGradeValue = setGradeValue(mGradedCard.grading.edges.edgeGrade);
                    mEdgeOverallGradeTextView.setText(edgeOverallGradeValue == null ? "" : edgeOverallGradeValue);
                }
                else {
                    // Without edge data the whole edges section is hidden.
                    mEdgesConstraintLayout.setVisibility(View.GONE);
                }

            }

            // Seller details come from the response's user object, whether or not the card has
            // grading data.
            UserResponseInfo user = cardFACResponseInfo.data.user;
            if (user != null) {
                CommonUtils.loadImageWithoutPlaceholder(this, mSellerProfilePicImageView, "https://storage.example/public/" + user.profilePicture);
                mSellerFirstNameTextView.setText(user.fullName);
                mSellerUsernameTextView.setText(user.username);
            }
        }
    }

    /**
     * Formats a grade as the overall-grade title, with everything after the first ':' bolded and
     * colored for that grade. If the title is 'Grade: B+', the colon is at index 5, so the span
     * covers indices 6 to 9. Without a colon, indexOf gives -1, so the span starts at 0 and covers
     * the whole title. Returns null for a null or empty grade, and callers turn that into empty
     * text.
     */
    private SpannableStringBuilder setGradeValue(String gradeValue) {
        if (TextUtils.isEmpty(gradeValue))
            return null;

        String title = getString(R.string.card_fac_overall_grade_title, gradeValue);
        int color = CommonUtils.getColorAsPerGrade(CardFACActivity.this, gradeValue);
        return CommonUtils.constructSpannableMultiColorBoldFontString(title, title.indexOf(':') + 1, title.length(), color);
    }

    /**
     * Rebuilds the page indicator from scratch. It removes all children, adds totalCount dots and
     * then enlarges and whitens the dot at currentItem. currentItem has to be within 0 to
     * totalCount - 1; for the surface pager, totalCount is one or two.
     */
    private void addDots(int currentItem, LinearLayout sliderDotspanel, int totalCount) {

        TextView[] dots = new TextView[totalCount];
        sliderDotspanel.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // A 15 px left margin separates the dots; the first dot gets it too.
            params.setMargins(15, 0, 0, 0);

            dots[i] = new TextView(this);
            // Html.fromHtml renders an HTML character entity as the dot glyph.
            dots[i].setText(Html.fromHtml("&#9679;"));
            dots[i].setTextSize(17);
            dots[i].setTextColor(getResources().getColor(R.color.dark_grey));
            dots[i].setLayoutParams(params);

            sliderDotspanel.addView(dots[i]);


        }

        dots[currentItem].setTextSize(20);

        dots[currentItem].setTextColor(getResources().getColor(R.color.white));
    }

    private void initChart() {
        // This text shows until a price list with entries arrives; loadPriceAnalyticsOnChart sets
        // it again for an empty list.
        mLineChart.setNoDataText(getString(R.string.alert_message_chart_data_is_being_calculated));
        mLineChart.setNoDataTextColor(Color.WHITE);
        mLineChart.setBackgroundColor(ContextCompat.getColor(CardFACActivity.this, R.color.blue2));
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setTouchEnabled(true);
        // The chart sits inside a NestedScrollView. On touch down the scroll view is told not to
        // intercept, so drags pan the chart instead of scrolling the page; on up or cancel,
        // interception is allowed again. Returning false lets the chart still handle each event
        // itself.
        mLineChart.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Allow ScrollView to intercept touch events.
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

            }

            @Override
            public void onNothingSelected() {

            }
        });

        mLineChart.setDrawGridBackground(false);

        // The marker view shows the highlighted entry when a point is tapped. setChartView links
        // it to this chart, which MPAndroidChart markers use for placement.
        MyMarkerView mv = new MyMarkerView(CardFACActivity.this, R.layout.layout_custom_marker);
        // Set the marker to the chart
        mv.setChartView(mLineChart);
        mLineChart.setMarker(mv);

        // enable scaling and dragging
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(true);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(ContextCompat.getColor(CardFACActivity.this, R.color.blue2));
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(CardFACActivity.this, R.color.white1));
        xAxis.setTypeface(ResourcesCompat.getFont(CardFACActivity.this, R.font.poppins_semibold));

        // Animates the line being drawn along x over 1500 ms.
        mLineChart.animateX(1500);
        mLineChart.setExtraOffsets(25f, 0f, 25f, 5f);

        Legend legend = mLineChart.getLegend();
        legend.setEnabled(false);
    }

    /**
     * Clears the values of any existing data set before loading. An empty list only resets the
     * no-data text and leaves the chart cleared; otherwise setData fills it.
     */
    private void loadPriceAnalyticsOnChart(List<GetPriceAnalyticsResponseInfo.PriceAnalyticsInfo> priceAnalyticsList) {
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            mLineChart.getLineData().clearValues();
            mLineChart.getLineData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        }

        if (priceAnalyticsList.size() == 0) {
            mLineChart.setNoDataText(getString(R.string.alert_message_chart_data_is_being_calculated));
            mLineChart.setNoDataTextColor(Color.WHITE);
        }
        else {
            setData(priceAnalyticsList);
        }
    }

    private void setData(List<GetPriceAnalyticsResponseInfo.PriceAnalyticsInfo> priceAnalyticsList) {
        // Index 0 is shown as the current-day price, rounded to two decimals. The first entries
        // also decide the trend below, so the list is read with the latest value first.
        mCurrentDayPriceTextView.setText(String.format("$%s", CommonUtils.roundTwoDecimals(priceAnalyticsList.get(0).avgValue)));
        Log.d(TAG, "setData() Data size: " +priceAnalyticsList.size());
        XAxis xAxis = mLineChart.getXAxis();
        YAxis leftAxis = mLineChart.getAxisLeft();
        YAxis rightAxis = mLineChart.getAxisRight();

        rightAxis.setEnabled(false);

        leftAxis.setDrawLabels(false);
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);

        // Labels are stored by list index to match the entries' x values. A timestamp that parses
        // to zero or less leaves that label null.
        int size = priceAnalyticsList.size();
        String[] labels = new String[size];
        for (int i = 0; i < priceAnalyticsList.size(); i++) {
            long date = CommonUtils.getTimestamp(priceAnalyticsList.get(i).date);
            if (date > 0)
                labels[i] = CommonUtils.convertToDateFormatFromMillis(date, DATE_FORMAT);
        }

        // IndexAxisValueFormatter maps the x value x to labels[x], which is why each entry uses
        // its list index as x.
        IndexAxisValueFormatter indexAxisValueFormatter = new IndexAxisValueFormatter(labels);
        xAxis.setValueFormatter(indexAxisValueFormatter);

        List<Entry> entryList = new ArrayList<>();
        for (int i = 0; i < priceAnalyticsList.size(); i++) {
            GetPriceAnalyticsResponseInfo.PriceAnalyticsInfo info = priceAnalyticsList.get(i);
            // x is the position in the list, and y is the average value cast to float.
            entryList.add(new Entry(i, (float) info.avgValue));
        }
        Log.d(TAG, "Last-X-Entry: " + labels[priceAnalyticsList.size() - 1] + "," + "Last-Y-Entry: " + entryList.get(priceAnalyticsList.size() - 1).getY());
        LineDataSet set1;
        List<ILineDataSet> dataSets;

        // When a data set already exists, its entries are replaced in place, so the styling and
        // viewport stay as set, and the chart is told the data changed. Otherwise a new styled
        // data set is created.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            int size2 = 0;
            if (size == entryList.size()) {
                size2 = entryList.size();
            }
            Log.d(TAG, "setData() notifyDataSetChanged() size:" + size2);
            set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            set1.setEntries(entryList);
            set1.notifyDataSetChanged();

            mLineChart.getLineData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            int size2 = 0;
            if (size == entryList.size()) {
                size2 = entryList.size();
            }
            Log.d(TAG, "setData() CreateDataSet() size:" + size2);
            set1 = new LineDataSet(entryList, "");

            set1.setDrawIcons(false);
            set1.setDrawValues(false);

            // A dash length of 10 with a gap of 0 draws as a continuous line.
            set1.enableDashedLine(10f, 0f, 0f);
            set1.setColor(ContextCompat.getColor(CardFACActivity.this, R.color.green5));
            set1.setCircleColor(ContextCompat.getColor(CardFACActivity.this, R.color.white));
            set1.setCircleHoleColor(ContextCompat.getColor(CardFACActivity.this, R.color.green5));
            set1.setLineWidth(2f);
            set1.setCircleRadius(7f);
            set1.setCircleHoleRadius(6f);
            set1.setDrawCircleHole(true);
            // Cubic Bezier mode draws a smoothed curve through the points; values are not printed
            // on the points.
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setValueTextSize(12f);
            set1.setDrawHorizontalHighlightIndicator(false);
            set1.setHighLightColor(ContextCompat.getColor(CardFACActivity.this, R.color.green5));
            set1.setHighlightLineWidth(2f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);

            dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);

            mLineChart.setData(data);
            // Shows between 1 and 3 x units at a time, so longer histories are scrolled or zoomed.
            // This call has to come after setData, because MPAndroidChart's viewport limits depend
            // on the loaded data.
            mLineChart.setVisibleXRange(1, 3);
            mLineChart.invalidate();
        }

        // Showing Pricing Trend
        if (entryList.size() >= 2) {
            mPricingTrendTextView.setVisibility(View.VISIBLE);
            mPricingTrendImageView.setVisibility(View.VISIBLE);
            if (entryList.get(0).getY() >= entryList.get(1).getY()) {
                mPricingTrendTextView.setText(getString(R.string.pricing_trend_positive_pricing_trend_title));
            }
            else {
                mPricingTrendTextView.setText(getString(R.string.pricing_trend_negative_pricing_trend_title));
            }
        }
        else {
            mPricingTrendTextView.setVisibility(View.INVISIBLE);
            mPricingTrendImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Carousel adapter for the surface images. Each page is a card-details fragment for one image
     * URL, with the first created at full scale and the rest at 0.7. During a swipe it rescales
     * the current and next page views, so the incoming page grows as the outgoing one shrinks. It
     * keeps the fragment manager and the pager so it can find page fragments by their tags.
     */
    private static class CarouselPageAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener {

        private final FragmentManager mFragmentManager;
        private final List<String> mGradedImages;
        private final ViewPager mViewPager;
        /**
         * Scale bounds. DIFF_SCALE is 1.0 - 0.7 = 0.3, the amount a page grows or shrinks over one
         * full swipe.
         */
        private static final float SMALL_SCALE = 0.7f;
        public static final float BIG_SCALE = 1.0f;
        public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

        public CarouselPageAdapter(FragmentManager fm, ViewPager viewPager,
                                   List<String> gradedImages, int behavior) {
            super(fm, behavior);
            mFragmentManager = fm;
            mGradedImages = gradedImages;
            mViewPager = viewPager;
        }

        @SuppressLint("WrongConstant")
        @Override
        public Fragment getItem(int position) {
            // make the first pager bigger than others
            if (position == 0) {
                // Only position 0 starts big because it is the page shown first; the other pages
                // start small until a swipe scales them up.
                return QualityAssessmentCardDetailsFragment
                        .newInstance(mGradedImages.get(position), BIG_SCALE);
            }
            else
                return QualityAssessmentCardDetailsFragment
                        .newInstance(mGradedImages.get(position), SMALL_SCALE);
        }

        @Override
        public int getCount() {
            return mGradedImages.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The offset runs from 0 to 1 as the pager moves from position toward position + 1. At
            // offset 0.5 both pages are at 1.0 - 0.3 * 0.5 = 0.85; at offset 1 the current page is
            // at 0.7 and the next at 1.0.
            if (positionOffset >= 0f && positionOffset <= 1f) {
                // A failed lookup, such as a page with no fragment or view yet, is caught and
                // logged, which skips the scale update for that frame.
                try {
                    // This might be null if a fragment is being used
                    // and the views weren't created yet
                    CarouselConstraintLayout currentCard = getRootView(position);
                    CarouselConstraintLayout nextCard = getRootView(position + 1);
                    currentCard.setScaleBoth(BIG_SCALE - DIFF_SCALE * positionOffset);
                    nextCard.setScaleBoth(SMALL_SCALE + DIFF_SCALE * positionOffset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Finds a page's fragment by tag and returns its root carousel layout. It throws if the
         * fragment or its view does not exist, and onPageScrolled catches that.
         */
        private CarouselConstraintLayout getRootView(int position) {
            return (CarouselConstraintLayout)
                    mFragmentManager.findFragmentByTag(getFragmentTag(position)).getView()
                            .findViewById(R.id.quality_assessment_card_details_constraintlayout_parent);
        }

        private String getFragmentTag(int position) {
            // Matches the tag FragmentPagerAdapter gives its fragments: the prefix, then the
            // pager's view id, then the page position.
            return "android:switcher:" + mViewPager.getId() + ":" + position;
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public boolean ismStatusPricingDataFetch() {
        return mStatusPricingDataFetch;
    }

    public void setmStatusPricingDataFetch(boolean mStatusPricingDataFetch) {
        this.mStatusPricingDataFetch = mStatusPricingDataFetch;
    }

    /**
     * Loads the full card details and hands them to updateUI. Without internet it returns without
     * a message, so the views stay as laid out and the progress bar stays hidden. The analytics
     * event is logged only when the request is actually sent.
     */
    private void getCardDetailsTask(String cardId) {
        if (!CommonUtils.isInternetAvailable(CardFACActivity.this)) {
            return;
        }

        EventTracker.track(AppEvents.GENERATED_A_SNAPSCORE_REPORT, this);

        mProgressBar.setVisibility(View.VISIBLE);
        CardController.getInstance().executeCardFACDetails(TAG, cardId, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                mProgressBar.setVisibility(View.GONE);
                if (response instanceof CardFACResponseInfo) {
                    CardFACResponseInfo cardFACResponseInfo = (CardFACResponseInfo) response;
                    updateUI(cardFACResponseInfo);
                }
            }


            @Override
            public void onError(String errorMessage, int statusCode) {
                mProgressBar.setVisibility(View.GONE);

                mProgressBar.setVisibility(View.GONE);
                // Status 106 shows the error with a callback that opens the welcome activity; any
                // other status only shows the message. The other requests in this class branch the
                // same way.
                if (statusCode == 106) {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage, () -> {
                        CommonUtils.openWelcomeActivity(CardFACActivity.this);
                    });
                } else {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage);
                }
            }
        });
    }

    /**
     * Creates the pricing job from the card's descriptive fields behind a non-cancelable progress
     * dialog. On success the returned job id is stored and polling starts; without an id, or on
     * error, no polling happens. When offline, nothing is sent and no dialog appears.
     */
    private void createJobTask(GradedCard gradedCard) {
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.alert_message_creating_job_progress));
        progressDialog.show();

        CreateJobRequestInfo info = new CreateJobRequestInfo();
        info.cardType = gradedCard.cardType;
        // A season range such as "2019-20" sends its first year; an empty year sends 0, no year.
        info.year = gradedCard.year != null && gradedCard.year.trim().matches("\\d{4}.*") ? Integer.parseInt(gradedCard.year.trim().substring(0, 4)) : 0;
        info.brand = gradedCard.brand;
        info.playerNames = gradedCard.playerNames;
        info.modelNo = gradedCard.modelNo;
        info.cardNumber = gradedCard.cardNumber;

        Log.d(TAG, "Create Job Payload: " + info.toString());

        PricingAnalyticsController.getInstance().executeCreateJobTask(TAG, info, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                // The dialog is dismissed on both paths, and isShowing is checked first in case it
                // has already closed.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (response instanceof JobResponseInfo) {
                    JobResponseInfo jobResponseInfo = (JobResponseInfo) response;
                    if (jobResponseInfo.data != null) {
                        // mJobID has to be set before createJobStatusTimerTask runs, because that
                        // method returns when there is no job id.
                        mJobID = jobResponseInfo.data._id;

                        if (!TextUtils.isEmpty(mJobID)) {
                            createJobStatusTimerTask();
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (statusCode == 106) {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(CardFACActivity.this);
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage);
                }
            }
        });
    }

    /**
     * Polls the job and stores its data for the analytics tasks. When grading and pricing both
     * report 1, the timer is cancelled, ending the polling. When offline, a tick skips this
     * request but the timer keeps running.
     */
    private void getJobStatusTask() {
        if (!CommonUtils.isInternetAvailable(CardFACActivity.this)) {
            return;
        }

        GetJobRequestInfo getJobRequestInfo = new GetJobRequestInfo();
        getJobRequestInfo.jobId = mJobID;

        PricingAnalyticsController.getInstance().executeJobStatusTask(TAG, getJobRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {

                if (response instanceof JobResponseInfo) {
                    JobResponseInfo jobResponseInfo = (JobResponseInfo) response;
                    if (jobResponseInfo.data != null) {
                        Log.d(TAG, "getJobStatusTask() " + "GradingStatus=" + jobResponseInfo.data.statusGradingDataFetch + "&PricingStatus=" + jobResponseInfo.data.statusPriceDataFetch);

                        // Setting Job Response Object Reference in Activity
                        setJobResponseInfo(jobResponseInfo.data);

                        // Job finished completely, so stop task
                        if (jobResponseInfo.data.statusGradingDataFetch == 1 && jobResponseInfo.data.statusPriceDataFetch == 1) {
                            cancelJobStatusTimer();
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                if (statusCode == 106) {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(CardFACActivity.this);
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage);
                }
            }
        });
    }

    private void getPriceAnalyticsTask() {
        // Fetches daily price analytics for the job and loads them on the chart. Once the stored
        // job info reports pricing fetched, the flag is set before the request, so that request is
        // the last one and later ticks return here.
        if (ismStatusPricingDataFetch())
            return;

        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }

        // Getting Job Status to check whether we can fetch PriceAnalytics or not.
        if (getJobResponseInfo() != null && getJobResponseInfo().statusPriceDataFetch == 1) {
            setmStatusPricingDataFetch(true);
        }

        PricingFetchRequestInfo pricingFetchRequestInfo = new PricingFetchRequestInfo();
        pricingFetchRequestInfo.jobId = mJobID;
        // The period is sent as the lowercase enum name, whatever the device's language.
        pricingFetchRequestInfo.period = PricingPeriod.DAILY.name().toLowerCase(Locale.ROOT);

        PricingAnalyticsController.getInstance().executeGetPriceAnalyticsTask(TAG, pricingFetchRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                if (response instanceof GetPriceAnalyticsResponseInfo) {
                    GetPriceAnalyticsResponseInfo getPriceAnalyticsResponseInfo = (GetPriceAnalyticsResponseInfo) response;
                    if (getPriceAnalyticsResponseInfo.data != null) {
                        // Only a response with non-null data replaces the stored response and
                        // redraws the chart.
                        mPriceAnalyticsResponseInfo = getPriceAnalyticsResponseInfo;
                        loadPriceAnalyticsOnChart(getPriceAnalyticsResponseInfo.data);
                    }
                }

            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                // Clearing the flag undoes an early stop set just before a failed final request,
                // so the next tick fetches again.
                if (ismStatusPricingDataFetch()) {
                    setmStatusPricingDataFetch(false);
                }

                if (statusCode == 106) {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(CardFACActivity.this);
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage);
                }
            }
        });

    }

    /**
     * Fetches market values per grade for the job and fills up to five grade rows. It follows the
     * same flag rule as getPriceAnalyticsTask: the flag is set before the final request once
     * grading reports done, and it is cleared on failure.
     */
    private void getGradeAnalyticsTask() {
        Log.d(TAG, "getGradeAnalyticsTask()");

        if (ismStatusGradingDataFetch())
            return;

        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }

        // Getting Job Status to check whether we can fetch GradeAnalytics or not.
        if (getJobResponseInfo() != null && getJobResponseInfo().statusGradingDataFetch == 1) {
            setmStatusGradingDataFetch(true);
        }

        // This visibility comes from the rows kept from the previous response, before this request
        // returns.
        if (mGradeAnalyticsList.size() > 0) {
            mNoItemFoundTextView.setVisibility(View.GONE);
        }
        else {
            mNoItemFoundTextView.setVisibility(View.VISIBLE);
        }

        GetGradeAnalyticsRequestInfo getGradeAnalyticsRequestInfo = new GetGradeAnalyticsRequestInfo();
        getGradeAnalyticsRequestInfo.jobId = mJobID;
        // Results are limited to a single grader by a fixed filter value.
        getGradeAnalyticsRequestInfo.filters.grader = "PSA";

        PricingAnalyticsController.getInstance().executeGetGradeAnalyticsTask(TAG, getGradeAnalyticsRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                if (response instanceof GetGradeAnalyticsResponseInfo) {
                    GetGradeAnalyticsResponseInfo getGradeAnalyticsResponseInfo = (GetGradeAnalyticsResponseInfo) response;
                    // A null or empty data list shows the no-item message but keeps the rows and
                    // list from earlier responses, because the list is cleared only when the data
                    // is non-empty.
                    if (getGradeAnalyticsResponseInfo.data != null && getGradeAnalyticsResponseInfo.data.size() > 0) {
                        mGradeAnalyticsList.clear();
                        // Keeps only rows whose grade is exactly 10, 9, 8, 7 or 6, in response
                        // order. The five checks cannot overlap, so each row is added at most
                        // once; a grade such as 8.5 or 5 is dropped.
                        for (GetGradeAnalyticsResponseInfo.Data data : getGradeAnalyticsResponseInfo.data) {
                            if (data.gradeInfo != null) {

                                // Adding Grade-10
                                if (data.gradeInfo.grade == 10f) {
                                    mGradeAnalyticsList.add(data);
                                }

                                // Adding Grade-9
                                if (data.gradeInfo.grade == 9f) {
                                    mGradeAnalyticsList.add(data);
                                }

                                // Adding Grade-8
                                if (data.gradeInfo.grade == 8f) {
                                    mGradeAnalyticsList.add(data);
                                }

                                // Adding Grade-7
                                if (data.gradeInfo.grade == 7f) {
                                    mGradeAnalyticsList.add(data);
                                }

                                // Adding Grade-6
                                if (data.gradeInfo.grade == 6f) {
                                    mGradeAnalyticsList.add(data);
                                }

                            }

                        }

                        // Rows 0 to 4 fill slots 1 to 5 in list order, and rows past index 4 are
                        // not shown. Slots are only ever made visible here, so a shorter later
                        // list leaves earlier slots showing their old values. The title shows the
                        // grade as an int, and the value is rounded to whole dollars, so 1234.6
                        // becomes $1235. If no row matched, the no-item message keeps its earlier
                        // state.
                        for (int i = 0; i < mGradeAnalyticsList.size(); i++) {
                            mNoItemFoundTextView.setVisibility(View.GONE);
                            GetGradeAnalyticsResponseInfo.Data data = mGradeAnalyticsList.get(i);
                            if (i == 0) {
                                mGrade1ConstraintLayout.setVisibility(View.VISIBLE);
                                mGrade1TitleTextView.setText(getString(R.string.card_fac_grade_title, String.valueOf((int) data.gradeInfo.grade)));
                                mGrade1ValueTextView.setText(String.format("$%s",  Math.round(data.avgValue)));
                            }

                            if (i == 1) {
                                mGrade2ConstraintLayout.setVisibility(View.VISIBLE);
                                mGrade2TitleTextView.setText(getString(R.string.card_fac_grade_title, String.valueOf((int) data.gradeInfo.grade)));
                                mGrade2ValueTextView.setText(String.format("$%s", Math.round(data.avgValue)));
                            }

                            if (i == 2) {
                                mGrade3ConstraintLayout.setVisibility(View.VISIBLE);
                                mGrade3TitleTextView.setText(getString(R.string.card_fac_grade_title, String.valueOf((int) data.gradeInfo.grade)));
                                mGrade3ValueTextView.setText(String.format("$%s", Math.round(data.avgValue)));
                            }

                            if (i == 3) {
                                mGrade4ConstraintLayout.setVisibility(View.VISIBLE);
                                mGrade4TitleTextView.setText(getString(R.string.card_fac_grade_title, String.valueOf((int) data.gradeInfo.grade)));
                                mGrade4ValueTextView.setText(String.format("$%s", Math.round(data.avgValue)));
                            }

                            if (i == 4) {
                                mGrade5ConstraintLayout.setVisibility(View.VISIBLE);
                                mGrade5TitleTextView.setText(getString(R.string.card_fac_grade_title, String.valueOf((int) data.gradeInfo.grade)));
                                mGrade5ValueTextView.setText(String.format("$%s", Math.round(data.avgValue)));
                            }
                        }
                    }
                    else {
                        mNoItemFoundTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                // Clearing the flag lets the next tick retry after a failed final request; status
                // 106 is handled as in the other requests.
                if (ismStatusGradingDataFetch()) {
                    setmStatusGradingDataFetch(false);
                }

                if (statusCode == 106) {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(CardFACActivity.this);
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(CardFACActivity.this, errorMessage);
                }
            }
        });
    }

}
