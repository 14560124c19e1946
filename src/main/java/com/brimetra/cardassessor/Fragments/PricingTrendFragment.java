/*
 * Shows a card's details and its price trend. On view creation it reads the card from the fragment
 * arguments, fills the name, year and player labels, and asks the server to create a pricing job.
 * Once a job ID arrives, it sets up one tab per grading title and starts a Timer that, every ten
 * seconds on the main thread, polls the job status and fetches price analytics for the chosen
 * daily or monthly period. Status replies are stored, and polling stops once both grading and
 * price data are reported fetched. Analytics replies are drawn as a line chart with index-based x
 * labels. The mStatusPricingDataFetch flag makes the first fetch issued after price data is
 * reported ready the last one, until the period changes or a fetch fails; onResume and onStop
 * start and cancel the polling.
 */
package com.brimetra.cardassessor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.Activities.EbayPricingActivity;
import com.brimetra.cardassessor.CustomUIViews.MyMarkerView;
import com.brimetra.cardassessor.Model.Enums.Level;
import com.brimetra.cardassessor.Model.Enums.PricingPeriod;
import com.brimetra.cardassessor.Model.RequestModel.CreateJobRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.GetJobRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.PricingFetchRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.CardDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetPriceAnalyticsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.Model.ResponseModel.JobResponseInfo;
import com.brimetra.cardassessor.Presenter.PricingAnalyticsController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.core.Point;

/**
 * Holds the job ID, poll timer, period and chart state shared by the lifecycle callbacks, the API
 * callbacks and the timer ticks. The timer posts its work through runOnUiThread, so each tick's
 * status and analytics calls start on the main thread.
 */
public class PricingTrendFragment extends Fragment {
    /**
     * Also the tag every API request here is sent under, which onDestroy passes to
     * cancelAPIRequests.
     */
    private static final String TAG = "PricingTrendFragment";
    private static final String PARAM1_KEY = "PARAM1_KEY";
    /**
     * Pattern for daily x-axis labels: two-digit day of month, then the short month name.
     */
    private static final String DATE_FORMAT = "dd MMM";
    private static final long Y_AXIS_MIN_VALUE = -500000;
    private static final long Y_AXIX_ADD_EXTRA = 100000;

    /**
     * Period between polling ticks; the first tick runs with no delay.
     */
    public static final int JOB_STATUS_TIMER_REFRESH_TIME = 10000; // 10 seconds

    /**
     * Decides whether job creation shows a progress dialog and what flag is passed to
     * EbayPricingActivity.
     */
    private Level mLevel = Level.LEVEL1;
    private TabLayout mTabLayout;
    private ViewPager mGradingDetailsViewPager;
    private String mPlayerNames = "";
    private TextView mPricingTrendTitle, mGradingAlertTextView;
    private ImageView mPricingTrendImageView;
    private String[] gradedCompaniesArr;
    private ProgressBar mProgressBar;
    private CardDetailsResponseInfo mCardDetailsResponseInfo;
    /**
     * Period sent with every analytics request and used to pick the x-label style and visible
     * range.
     */
    private PricingPeriod mPricingPeriod = PricingPeriod.DAILY;
    private LineChart mLineChart;
    /**
     * Set by a successful create-job reply. While it is empty, the real-time button does nothing
     * and no polling starts.
     */
    private String mJobID;
    /**
     * Null when no polling runs; a non-null value also serves as the "already polling" guard.
     */
    private Timer mJobStatusTimerTask;
    /**
     * Latest job status data from getJobStatusTask. It stays null until the first status reply.
     */
    private JobResponseInfo.Data mJobResponseInfo;
    /**
     * True once a fetch was issued after the job reported price data fetched; while true,
     * getPriceAnalyticsTask returns at once.
     */
    private boolean mStatusPricingDataFetch;
    private GetPriceAnalyticsResponseInfo mPriceAnalyticsResponseInfo;
    private NestedScrollView mScrollView;

    /**
     * Puts the card in the arguments bundle, where initUI reads it back, so the system keeps it
     * when it re-creates the fragment. The card type must be Serializable for putSerializable.
     */
    public static PricingTrendFragment newInstance(CardDetailsResponseInfo info) {
        PricingTrendFragment fragment = new PricingTrendFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM1_KEY, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view runs initUI again, which asks for a new job for the card.
        View view = inflater.inflate(R.layout.fragment_pricing_trend, container, false);
        initUI(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the controller to drop requests issued under TAG, so late replies do not reach this
        // fragment.
        PricingAnalyticsController.getInstance().cancelAPIRequests(TAG);
    }

    private void initUI(View view) {
        // The card stored by newInstance. A null card, or one without card data, skips the labels
        // and job creation below.
        mCardDetailsResponseInfo = (CardDetailsResponseInfo) getArguments().getSerializable(PARAM1_KEY);

        mScrollView = view.findViewById(R.id.pricing_trend_scrollview);
        mProgressBar = view.findViewById(R.id.progress_circular);
        mGradingDetailsViewPager = view.findViewById(R.id.pricing_trend_viewpager);
        mTabLayout = view.findViewById(R.id.pricing_trend_tablayout);
        mPricingTrendTitle = view.findViewById(R.id.pricing_trend_textview_positive_pricing_trend_title);
        mGradingAlertTextView = view.findViewById(R.id.pricing_trend_textview_grading_alert);
        mPricingTrendImageView = view.findViewById(R.id.pricing_trend_imageview_trending_up);

        TextView cardName = view.findViewById(R.id.pricing_trend_textview_card_name_value);
        TextView cardYear = view.findViewById(R.id.pricing_trend_textview_card_year_value);
        TextView cardPlayerName = view.findViewById(R.id.pricing_trend_textview_card_player_value);
        mLineChart = view.findViewById(R.id.pricing_trend_line_chart);
        TextView selectedViewTitle = view.findViewById(R.id.pricing_trend_textview_selected_view_title);
        Button realTimePricingButton = view.findViewById(R.id.pricing_trend_button_real_time_pricing);

        // Tapping the period title opens the daily/monthly picker anchored to it; picking a period
        // copies its text into this title.
        selectedViewTitle.setOnClickListener(v -> showPeriodPopupWindow(selectedViewTitle));

        // initChart runs before any job exists, so the chart shows its no-data text until
        // analytics arrive.
        initChart();

        realTimePricingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before job creation succeeds open nothing, since the pricing screen needs a
                // job ID.
                if (TextUtils.isEmpty(mJobID)) return;
                Intent intent = new Intent(getActivity(), EbayPricingActivity.class);
                intent.putExtra("JOB_ID_KEY", mJobID);
                // Sends true when the level is anything other than LEVEL1.
                intent.putExtra("LEVEL_KEY", mLevel != Level.LEVEL1);
                startActivity(intent);
            }
        });

        // Without a card, nothing is labeled and no job is created. The timer then never starts,
        // because it needs a job ID.
        if (mCardDetailsResponseInfo != null && mCardDetailsResponseInfo.card != null) {
            GradedCard gradedCardData = mCardDetailsResponseInfo.card;
            cardName.setText(gradedCardData.brand); // passing brand here instead of Name
            cardYear.setText(gradedCardData.year);
            // The names are joined with ", " and no trailing separator, e.g. ["A", "B"] gives "A,
            // B". A re-created view starts from no names.
            mPlayerNames = "";
            for (int i = 0; i < gradedCardData.playerNames.size(); i++) {
                if (gradedCardData.playerNames.size() - 1 == i) {
                    mPlayerNames = mPlayerNames + mCardDetailsResponseInfo.card.playerNames.get(i);
                } else {
                    mPlayerNames = mPlayerNames + mCardDetailsResponseInfo.card.playerNames.get(i) + ", ";
                }
            }
            cardPlayerName.setText(mPlayerNames);

            //--Create Job--//
            createJobTask();
        }
    }


    private void showPeriodPopupWindow(View v) {
        // Both are needed to inflate and style the popup; a detached fragment shows nothing.
        if (getContext() == null || getActivity() == null) return;
        //--Coordinates where popup has to show
        int[] location = new int[2];
        // Window coordinates of the anchor's top-left corner.
        v.getLocationInWindow(location);
        Point p = new Point();
        p.x = location[0];
        p.y = location[1];

        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflated view using the layout
        View popupView = layoutInflater.inflate(R.layout.period_popup, null);

        //instantiating the popupWindow by providing layout and width, height of the window
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Places the popup 120 px left of and 30 px below the anchor's corner; an anchor at (400,
        // 900) puts it at (280, 930). The popup is focusable, so it takes touches until dismissed.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, (int) (p.x + -120), (int) (p.y + 30));

        final TextView dailyViewTextview = popupView.findViewById(R.id.period_popup_textview_daily_view);
        final TextView monthlyViewTextView = popupView.findViewById(R.id.period_popup_textview_monthly_view);
        // The selected period gets semibold white text with a check icon; the other gets medium
        // light-gray text with the unchecked icon.
        if (mPricingPeriod == PricingPeriod.DAILY) {
            CommonUtils.setTypeFace(getContext(), dailyViewTextview, R.font.poppins_semibold);
            CommonUtils.setTypeFace(getContext(), monthlyViewTextView, R.font.poppins_medium);

            dailyViewTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            monthlyViewTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.light_gray1));

            dailyViewTextview.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check,
                    null), null,
                    null, null);
            monthlyViewTextView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_noncheck,
                    null), null,
                    null, null);
        } else {
            CommonUtils.setTypeFace(getContext(), dailyViewTextview, R.font.poppins_medium);
            CommonUtils.setTypeFace(getContext(), monthlyViewTextView, R.font.poppins_semibold);

            monthlyViewTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            dailyViewTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.light_gray1));

            monthlyViewTextView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check,
                    null), null,
                    null, null);
            dailyViewTextview.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_noncheck,
                    null), null,
                    null, null);
        }

        dailyViewTextview.setOnClickListener(option -> {
            // Choosing the current period only closes the popup. A new period clears the
            // fetch-stop flag first, since getPriceAnalyticsTask returns at once while it is set,
            // then fetches for the new period.
            if (mPricingPeriod != PricingPeriod.DAILY) {
                mPricingPeriod = PricingPeriod.DAILY;
                setmStatusPricingDataFetch(false);
                // The anchor is passed as a View, so its text is copied only if it really is a
                // TextView.
                if (v instanceof TextView) {
                    ((TextView) v).setText(dailyViewTextview.getText().toString());
                }

                // Fetch latest records
                getPriceAnalyticsTask(mPricingPeriod);
            }
            // Dismissed whether or not the period changed.
            popupWindow.dismiss();
        });
        monthlyViewTextView.setOnClickListener(option -> {
            // Same steps as the daily option, for the monthly period.
            if (mPricingPeriod != PricingPeriod.MONTHLY) {
                mPricingPeriod = PricingPeriod.MONTHLY;
                setmStatusPricingDataFetch(false);
                if (v instanceof TextView) {
                    ((TextView) v).setText(monthlyViewTextView.getText().toString());
                }

                // Fetch latest records
                getPriceAnalyticsTask(mPricingPeriod);
            }
            popupWindow.dismiss();
        });
    }

    private void initChart() {
        // Shown while the chart has no data set, which is the case until the first analytics
        // reply.
        mLineChart.setNoDataText(getString(R.string.alert_message_chart_data_is_being_calculated));
        mLineChart.setNoDataTextColor(Color.WHITE);
        mLineChart.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue2));
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setTouchEnabled(true);

        // On ACTION_DOWN, this stops the surrounding NestedScrollView from taking over the
        // gesture, so drags and pinches reach the chart. UP or CANCEL hands scrolling back.
        // Returning false lets the chart still handle every event.
        mLineChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // Selecting or deselecting a value runs no code of its own.
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        mLineChart.setDrawGridBackground(false);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.layout_custom_marker);
        mv.setChartView(mLineChart); // For bounds control
        mLineChart.setMarker(mv); // Set the marker to the chart

        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(true);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // The axis line uses the same color as the chart background, so it does not show against
        // it.
        xAxis.setAxisLineColor(ContextCompat.getColor(getActivity(), R.color.blue2));
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.white1));
        xAxis.setTypeface(ResourcesCompat.getFont(getContext(), R.font.poppins_semibold));

        // Animates drawing along the x direction over 1500 ms.
        mLineChart.animateX(1500);
        // Adds 25 on the left and right and 5 at the bottom around the plot area, in the library's
        // dp units.
        mLineChart.setExtraOffsets(25, 0, 25, 5);
        mLineChart.getLegend().setEnabled(false);
    }

    /**
     * Within this class, getPriceAnalyticsTask sets the flag, while the period picker and the
     * fetch error path clear it.
     */
    public boolean ismStatusPricingDataFetch() {
        return mStatusPricingDataFetch;
    }

    public void setmStatusPricingDataFetch(boolean mStatusPricingDataFetch) {
        this.mStatusPricingDataFetch = mStatusPricingDataFetch;
    }

    /**
     * Only getJobStatusTask stores data here. The timer guard and getPriceAnalyticsTask read it.
     */
    public void setJobResponseInfo(JobResponseInfo.Data jobResponseInfo) {
        mJobResponseInfo = jobResponseInfo;
    }

    public JobResponseInfo.Data getJobResponseInfo() {
        return mJobResponseInfo;
    }

    private void initViewPager() {
        // Repeated successful job creations attach the adapter to a pager only once; a re-created
        // view's new pager gets its own. The array must be filled before the adapter is attached,
        // because getCount reads its length.
        if (mGradingDetailsViewPager.getAdapter() != null) return;
        // Three tab titles in a fixed order. getCount, getItem and getPageTitle all index this
        // array by position.
        gradedCompaniesArr = new String[]
                {
                        getString(R.string.pricing_trend_psa_title),
                        getString(R.string.pricing_trend_beckett_title),
                        getString(R.string.pricing_trend_sgc_title)
                };
        //--Adding Adapter to ViewPager--
        FragmentPagerAdapter graded_companies_adapter = new GradedPricingAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mGradingDetailsViewPager.setAdapter(graded_companies_adapter);
        //--Attaching Adapter to TabLayout--
        mTabLayout.setupWithViewPager(mGradingDetailsViewPager);
    }

    // Create timer task
    private void createJobStatusTimerTask() {

        // No job ID means nothing to poll. An onResume before job creation succeeds returns here,
        // and the create-job reply starts the timer instead.
        if (TextUtils.isEmpty(mJobID)) return;

        // A running timer is kept, so repeated onResume calls or create-job replies never stack a
        // second poller.
        if (mJobStatusTimerTask != null) {
            return;
        }

        //--Get JobStatus from Job--
        JobResponseInfo.Data jobResponseInfo = getJobResponseInfo();
        // A job already reported fully fetched is not polled again, for example when the screen is
        // resumed after completion.
        if (jobResponseInfo != null && jobResponseInfo.statusGradingDataFetch == 1 && jobResponseInfo.statusPriceDataFetch == 1) {
            return;
        }

        mJobStatusTimerTask = new Timer();
        // Delay 0 polls at once, then every JOB_STATUS_TIMER_REFRESH_TIME ms at a fixed rate.
        mJobStatusTimerTask.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // run() executes on the Timer's own thread. A tick with no activity, or a
                // finishing one, is skipped; otherwise the work is posted to the main thread,
                // where views are touched.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                // Both calls go out on each tick. The analytics call reads the job info stored at
                // that moment, so a status reply marking price data fetched makes the next
                // analytics call the final one.
                getActivity().runOnUiThread(() -> {
                    //-- Fetch Job Status --//
                    getJobStatusTask();

                    //-- Fetch Analytics --//
                    getPriceAnalyticsTask(mPricingPeriod);
                });
            }
        }, 0, JOB_STATUS_TIMER_REFRESH_TIME);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling stopped by onStop. It returns early if there is no job, a timer already
        // runs, or the job is complete.
        createJobStatusTimerTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops whenever the fragment stops, and onResume restarts it.
        cancelJobStatusTimer();
    }

    //=================
    // Job Status Timer Task
    //=================
    private void cancelJobStatusTimer() {
        // Clearing the field after cancel lets createJobStatusTimerTask build a new Timer, since a
        // cancelled java.util.Timer cannot be scheduled again.
        if (mJobStatusTimerTask != null) {
            mJobStatusTimerTask.cancel();
            mJobStatusTimerTask = null;
        }
    }

    //=================
    //  Chart
    //=================
    private void loadPriceAnalyticsOnChart(List<GetPriceAnalyticsResponseInfo.PriceAnalyticsInfo> analyticsData) {
        // Replies that arrive after the activity is gone or finishing are dropped.
        if (getActivity() == null || getActivity().isFinishing()) return;

        // Old values are cleared before the new list is applied.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            mLineChart.getData().clearValues();
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        }

        // setData reads the list's last element, so an empty list never reaches it; only the
        // no-data text is reset.
        if (analyticsData.size() == 0) {
            mLineChart.setNoDataText(getString(R.string.alert_message_chart_data_is_being_calculated));
            mLineChart.setNoDataTextColor(Color.WHITE);
        } else {
            setData(analyticsData);
        }
    }

    private void setData(List<GetPriceAnalyticsResponseInfo.PriceAnalyticsInfo> analyticsData) {
        Log.d(TAG, "setData() Data size: " + analyticsData.size());

        // Both y axes are hidden; values are seen only through the line and the marker.
        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);

        //--Chart X Data Population
        String[] xAxisData = new String[analyticsData.size()];
        for (int i = 0; i < analyticsData.size(); i++) {
            GetPriceAnalyticsResponseInfo.PriceAnalyticsInfo priceAnalyticsInfo = analyticsData.get(i);
            if (mPricingPeriod == PricingPeriod.DAILY) {

                // Server date is converted to a timestamp and formatted for the axis label.
                long calendar = CommonUtils.getTimestamp(priceAnalyticsInfo.date);
                // A date whose timestamp is 0 or less leaves its label unset.
                if (calendar > 0) {
                    xAxisData[i] = CommonUtils.convertToDateFormatFromMillis(calendar, DATE_FORMAT);
                }
            } else {
                // Monthly points carry a month number in _id, and 1 is subtracted before
                // getMonthName, so "3" is looked up as 2. A non-numeric _id makes parseInt throw
                // NumberFormatException.
                xAxisData[i] = CommonUtils.getMonthName((Integer.parseInt(priceAnalyticsInfo._id) - 1));
            }
        }
        mLineChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xAxisData));

        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < analyticsData.size(); i++) {
            GetPriceAnalyticsResponseInfo.PriceAnalyticsInfo priceAnalyticsInfo = analyticsData.get(i);
            //--Chart Y Data Population
            entries.add(new Entry(i, (float) priceAnalyticsInfo.avgValue));
        }

        Log.d(TAG, "Last-X-Entry: " + xAxisData[analyticsData.size() - 1] + "," +
                "Last-Y-Entry: " + entries.get(analyticsData.size() - 1).getY());

        //--Check for the existing Data Set
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            Log.d(TAG, "setData() notifyDataSetChanged() size:" + (xAxisData.length == entries.size() ? entries.size() : 0));
            LineDataSet set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            set1.setEntries(entries);
            set1.notifyDataSetChanged();
            ((LineData) mLineChart.getData()).notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            Log.d(TAG, "setData() CreateDataSet() size:" + (xAxisData.length == entries.size() ? entries.size() : 0));
            // The data set is created and styled only on the first non-empty reply; later replies
            // reuse it.
            LineDataSet dataset = new LineDataSet(entries, "");
            dataset.setDrawIcons(false);
            dataset.setDrawValues(false);
            dataset.enableDashedLine(10, 0, 0);
            dataset.setColor(ContextCompat.getColor(getActivity(), R.color.green5));
            dataset.setCircleColor(ContextCompat.getColor(getActivity(), R.color.white));
            dataset.setCircleHoleColor(ContextCompat.getColor(getActivity(), R.color.green5));
            dataset.setLineWidth(2f);
            dataset.setCircleRadius(7f);
            dataset.setCircleHoleRadius(6f);
            dataset.setDrawCircleHole(true);
            dataset.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataset.setValueTextSize(12f);
            dataset.setDrawHorizontalHighlightIndicator(false);
            dataset.setHighLightColor(ContextCompat.getColor(mLineChart.getContext(), R.color.green5));
            dataset.setHighlightLineWidth(2f);
            dataset.enableDashedHighlightLine(10f, 5f, 0f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataset);
            LineData lineData = new LineData(dataSets);
            mLineChart.setData(lineData);

            // Limit the visible X range depending on the period
            if (mPricingPeriod == PricingPeriod.DAILY) {
                // Daily view shows between 1 and 3 x units at once, so further points are reached
                // by dragging. Monthly shows between 3 and 4.
                mLineChart.setVisibleXRange(1, 3);
            } else {
                mLineChart.setVisibleXRange(3, 4);
            }
            // Redraws with the new data set.
            mLineChart.invalidate();
        }

        if (entries.size() >= 2) {
            mPricingTrendTitle.setVisibility(View.VISIBLE);
            mPricingTrendImageView.setVisibility(View.VISIBLE);
            // Compares only the first two points. For example, y values 120 then 100, or two equal
            // values, give the positive title, while 100 then 120 gives the negative one. The
            // image is made visible in both cases.
            if (entries.get(0).getY() >= entries.get(1).getY()) {
                //--Positive
                mPricingTrendTitle.setText(getString(R.string.pricing_trend_positive_pricing_trend_title));

            } else {
                //--Negative
                mPricingTrendTitle.setText(getString(R.string.pricing_trend_negative_pricing_trend_title));
            }
        } else {
            // With fewer than two points no trend is shown, but both views keep their space as
            // INVISIBLE.
            mPricingTrendTitle.setVisibility(View.INVISIBLE);
            mPricingTrendImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void resetJobData() {
        Log.d(TAG, "resetJobData()");
        if (mLevel == Level.LEVEL1) {
            //--Showing alert text only on Level 1. Not on Level 2--
            mGradingAlertTextView.setVisibility(View.VISIBLE);
            mGradingAlertTextView.setTextSize(getResources().getDimension(R.dimen.defaultTextSizeSmall) / getResources().getDisplayMetrics().density);
            mGradingAlertTextView.setText(getString(R.string.pricing_trends_level2_alert_message));
        }
        mJobID = null;
        cancelJobStatusTimer();
        setJobResponseInfo(null);
    }

    //=================
    // API Request
    //=================
    private void createJobTask() {
        // When offline, it returns without creating a job, so no job ID, pager or polling follows.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        // The dialog is shown only at LEVEL1 and is not cancelable, so it stays until a reply
        // arrives.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.MyAlertDialogStyle);
        if (mLevel == Level.LEVEL1) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.alert_message_creating_job_progress));
            progressDialog.show();
        }

        CreateJobRequestInfo requestInfo = new CreateJobRequestInfo();
        // All fields come from the card in the arguments; initUI checks that the card is non-null
        // before calling this.
        requestInfo.cardType = mCardDetailsResponseInfo.card.cardType;
        // A season range such as "2019-20" sends its first year; an empty year sends 0, no year.
        requestInfo.year = mCardDetailsResponseInfo.card.year != null && mCardDetailsResponseInfo.card.year.trim().matches("\\d{4}.*") ? Integer.parseInt(mCardDetailsResponseInfo.card.year.trim().substring(0, 4)) : 0;
        requestInfo.brand = mCardDetailsResponseInfo.card.brand;
        requestInfo.playerNames = mCardDetailsResponseInfo.card.playerNames;
        requestInfo.modelNo = mCardDetailsResponseInfo.card.modelNo;
        requestInfo.cardNumber = mCardDetailsResponseInfo.card.cardNumber;

        Log.d(TAG, "Create Job Payload: " + requestInfo.toString());
        PricingAnalyticsController.getInstance().executeCreateJobTask(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {

                // isShowing is false when the dialog was never shown, which happens at a level
                // other than LEVEL1, so dismiss is guarded.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (responseInfo instanceof JobResponseInfo) {
                    JobResponseInfo jobResponseInfo = (JobResponseInfo) responseInfo;
                    if (jobResponseInfo.data != null) {
                        // A null or empty id leaves the screen without pager or polling.
                        mJobID = jobResponseInfo.data._id;
                        if (!TextUtils.isEmpty(mJobID)) {
                            // The pager is set up before polling starts, and getItem passes the
                            // job ID set just above to each page.
                            initViewPager();
                            createJobStatusTimerTask();
                        }
                    }
                }
            }

            @Override
            public void onError(String error, int errorCode) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Error code 106 shows a dialog whose button opens the welcome screen; other codes
                // only show the message.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), error, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            // Open Welcome Activity
                            CommonUtils.openWelcomeActivity(getActivity());
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), error);
                }
            }
        });
    }

    private void getJobStatusTask() {
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        //-- Send Job Payload for status
        GetJobRequestInfo jobRequestInfo = new GetJobRequestInfo();
        // Uses the current mJobID; ticks only run once it is set.
        jobRequestInfo.jobId = mJobID;

        //-- Call API --//
        PricingAnalyticsController.getInstance().executeJobStatusTask(TAG, jobRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                if (responseInfo instanceof JobResponseInfo) {
                    JobResponseInfo jobResponseInfo = (JobResponseInfo) responseInfo;

                    if (jobResponseInfo.data != null) {
                        Log.d(TAG, "getJobStatusTask() GradingStatus="+jobResponseInfo.data.statusGradingDataFetch+"&PricingStatus="+jobResponseInfo.data.statusPriceDataFetch);

                        //--If status is received, stop the timer
                        setJobResponseInfo(jobResponseInfo.data);
                        // Polling is cancelled only when both grading and price are 1; a reply
                        // with just one of them set keeps the timer running.
                        if(jobResponseInfo.data.statusGradingDataFetch == 1 && jobResponseInfo.data.statusPriceDataFetch == 1){
                            cancelJobStatusTimer();
                        }

                        //--Stop the alert message once the Grading records is darived
                        if (jobResponseInfo.data.statusGradingDataFetch == 1) {
                            // GONE also removes the alert's space, and nothing here shows it
                            // again.
                            mGradingAlertTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onError(String error, int errorCode) {
                // Handles error 106 in the same way as job creation does.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), error, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            // Open Welcome Activity
                            CommonUtils.openWelcomeActivity(getActivity());
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), error);
                }
            }
        });
    }

    private void getPriceAnalyticsTask(PricingPeriod pricingPeriod) {
        // Once set, every call returns here, including timer ticks, until the period picker or a
        // fetch error clears the flag.
        if (ismStatusPricingDataFetch()) return;

        Log.d(TAG, "getPriceAnalyticsTask() PERIOD: " + pricingPeriod.name());

        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        //-- First time check the Job status
        if (!ismStatusPricingDataFetch() && getJobResponseInfo() != null && getJobResponseInfo().statusPriceDataFetch == 1) {
            //-- Set Flag to TRUE
            setmStatusPricingDataFetch(true);
        }

        // If the price status was already 1 when this call began, the flag is now set, so this
        // request still goes out but later calls return at the top.
        PricingFetchRequestInfo requestInfo = new PricingFetchRequestInfo();
        requestInfo.jobId = mJobID;
        // Sends the enum name in lower case; DAILY becomes "daily".
        requestInfo.period = pricingPeriod.name().toLowerCase();
        PricingAnalyticsController.getInstance().executeGetPriceAnalyticsTask(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                if (responseInfo instanceof GetPriceAnalyticsResponseInfo) {
                    GetPriceAnalyticsResponseInfo priceAnalyticsResponseInfo = (GetPriceAnalyticsResponseInfo) responseInfo;
                    // A reply with null data leaves the chart as it is.
                    if (priceAnalyticsResponseInfo.data != null) {
                        mPriceAnalyticsResponseInfo = priceAnalyticsResponseInfo;
                        loadPriceAnalyticsOnChart(priceAnalyticsResponseInfo.data);
                    }
                }
            }

            @Override
            public void onError(String error, int errorCode) {
                // A failed fetch clears the flag, so a later tick or period change is not skipped.
                if (ismStatusPricingDataFetch()) {
                    setmStatusPricingDataFetch(false);
                }
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), error, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            // Open Welcome Activity
                            CommonUtils.openWelcomeActivity(getActivity());
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), error);
                }
            }
        });
    }

    /**
     * Builds each page as a GradedPricingFragment for one title and the job ID current when that
     * page is created. FragmentPagerAdapter calls getItem only for pages its fragment manager does
     * not already hold, so existing pages keep the ID they were given.
     */
    private class GradedPricingAdapter extends FragmentPagerAdapter {

        public GradedPricingAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return gradedCompaniesArr.length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return GradedPricingFragment.newInstance(gradedCompaniesArr[position], mJobID);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return gradedCompaniesArr[position];
        }
    }
}
