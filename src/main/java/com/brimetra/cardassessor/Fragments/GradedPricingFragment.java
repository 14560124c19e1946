/*
 * Polls grade analytics for one job and one grading company and shows them in a list. newInstance
 * stores the grader title and job ID as arguments, and initUI builds the list and reads them back.
 * onResume and onPause start and stop a Timer that every ten seconds posts getGradeAnalyticsTask
 * to the UI thread. Each task sends a request through PricingAnalyticsController and, on success,
 * either replaces the rows shown by the adapter or shows the no-item text. Polling ends once the
 * parent PricingTrendFragment's job reports statusGradingDataFetch as 1 and one more request
 * succeeds; an error clears that state so polling goes on.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.GradingAnalyticsAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Model.RequestModel.GetGradeAnalyticsRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetGradeAnalyticsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.JobResponseInfo;
import com.brimetra.cardassessor.Presenter.PricingAnalyticsController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GradedPricingFragment extends Fragment {
    private static final String TAG = GradedPricingFragment.class.getSimpleName();
    /**
     * Gap between list rows, passed to VerticalSpaceItemDecoration.
     */
    private static final int VERTICAL_ITEM_SPACE = 30;
    /**
     * Argument keys: PARAM1 holds the grading company title and PARAM2 the job ID; newInstance
     * writes both and initUI reads them.
     */
    private static final String PARAM1 = "PARAM1";
    private static final String PARAM2 = "PARAM2";
    //Instance Variables
    private List<GetGradeAnalyticsResponseInfo.Data> mGradeAnalyticsList;
    private TextView mNoItemFoundTextView;
    private ProgressBar mProgressBar;
    private RecyclerView mGradesRecyclerView;
    private String mGradingCompanyTitle;
    private String mJobID;
    private GradingAnalyticsAdapter mGradingAnalyticsAdapter;
    /**
     * Polling timer; non-null only while polling runs, so initTimer uses it to avoid starting a
     * second timer, and stopTimer nulls it after cancelling.
     */
    private Timer mGradingTimer;
    /**
     * Set to true when the parent's job reports the fetch finished; while true, initTimer and
     * getGradeAnalyticsTask send no requests. onError sets it back to false.
     */
    private boolean mStatusGradingDataFetch;

    public boolean ismStatusGradingDataFetch() {
        return mStatusGradingDataFetch;
    }

    public void setmStatusGradingDataFetch(boolean mStatusGradingDataFetch) {
        this.mStatusGradingDataFetch = mStatusGradingDataFetch;
    }

    public GradedPricingFragment() {
        //Required empty constructor
        mGradeAnalyticsList = new ArrayList<>();
    }


    /**
     * Packs both values into the arguments Bundle, so they are still there when the system
     * recreates the fragment through the empty constructor.
     */
    public static GradedPricingFragment newInstance(String gradingCompanyTitle, String jobID) {
        GradedPricingFragment fragment = new GradedPricingFragment();
        Bundle args = new Bundle();
        args.putString(PARAM1, gradingCompanyTitle);
        args.putString(PARAM2, jobID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graded_pricing_adapter, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        mProgressBar = view.findViewById(R.id.progress_circular);
        mNoItemFoundTextView = view.findViewById(R.id.graded_pricing_trend_no_item_found_title);
        mGradesRecyclerView = view.findViewById(R.id.graded_pricing_trend_recyclerview_grades);
        mGradesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mGradesRecyclerView.setLayoutManager(linearLayoutManager);
        mGradesRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        mGradingAnalyticsAdapter = new GradingAnalyticsAdapter(getActivity(), mGradeAnalyticsList);
        mGradesRecyclerView.setAdapter(mGradingAnalyticsAdapter);

        // Requires arguments set by newInstance; with none, bundle is null and the containsKey
        // call throws.
        Bundle bundle = getArguments();
        if (bundle.containsKey(PARAM1)) {
            mGradingCompanyTitle = bundle.getString(PARAM1);
        }
        if (bundle.containsKey(PARAM2)) {
            mJobID = bundle.getString(PARAM2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while the fragment is resumed; onPause cancels it.
        initTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * Job state comes from the parent fragment; returns null when this fragment is not nested in a
     * PricingTrendFragment, and then the finished flag is never set.
     */
    private JobResponseInfo.Data getJobResponseInfo() {
        Fragment parent = getParentFragment();
        if (parent instanceof PricingTrendFragment) {
            return ((PricingTrendFragment) parent).getJobResponseInfo();
        }
        return null;
    }

    private void initTimer() {
        // Nothing left to fetch: only show the empty-state text if no rows were ever loaded, and
        // start no timer.
        if (ismStatusGradingDataFetch()) {
            if (mGradeAnalyticsList == null || mGradeAnalyticsList.size() == 0) {
                mNoItemFoundTextView.setVisibility(View.VISIBLE);
                mGradesRecyclerView.setVisibility(View.GONE);
            }
            return;
        }
        // A timer already running means a second one would double the requests.
        if (mGradingTimer != null) {
            return;
        }
        Log.d(TAG, "initTimer()");
        mGradingTimer = new Timer();
        // The Timer runs its task on its own background thread, so the fetch is posted to the UI
        // thread, where views and the adapter may be touched. The first run is immediate (delay
        // 0), then every 10 * 1000 ms, which is ten seconds.
        mGradingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skips this tick when there is no activity or it is finishing; the timer itself
                // keeps running until stopTimer.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> getGradeAnalyticsTask());
                }
            }
        }, 0, 10 * 1000);
    }

    private void stopTimer() {
        Log.d(TAG, "stopTimer()");
        if (mGradingTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and initTimer
            // makes a new one.
            mGradingTimer.cancel();
            mGradingTimer = null;
        }
    }

    private void getGradeAnalyticsTask() {
        Log.d(TAG, "getGradeAnalyticsTask()");
        // A tick may already be queued on the UI thread when the flag turns true, so the flag is
        // checked again here.
        if (ismStatusGradingDataFetch()) {
            return;
        }

        //Handle No Internet Scenario
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            // With no connection this tick is skipped; the timer tries again ten seconds later.
            return;
        }

        //Handle Grading Data Fetch
        JobResponseInfo.Data jobResponseInfo = getJobResponseInfo();
        // If the parent's job reports statusGradingDataFetch == 1, this request is marked as the
        // last one, and its success stops the timer.
        if (!ismStatusGradingDataFetch()) {
            if (jobResponseInfo != null && jobResponseInfo.statusGradingDataFetch == 1) {
                setmStatusGradingDataFetch(true);
            }
        }

        //Hide the No Item Found Text Title
        if (mGradeAnalyticsList.size() > 0) {
            mNoItemFoundTextView.setVisibility(View.GONE);
        } else {
            //Show Progressing icon here
            mProgressBar.setVisibility(View.VISIBLE);
            mNoItemFoundTextView.setVisibility(View.VISIBLE);
        }

        // The request carries the job ID and filters by the grading company title taken from the
        // arguments.
        GetGradeAnalyticsRequestInfo getGradeAnalyticsRequestInfo = new GetGradeAnalyticsRequestInfo();
        getGradeAnalyticsRequestInfo.jobId = mJobID;
        getGradeAnalyticsRequestInfo.filters.grader = mGradingCompanyTitle;
        // Requests are tagged with TAG. The jobResponseInfo read above is captured, so onSuccess
        // checks the job state as it was when this request was sent.
        PricingAnalyticsController.getInstance().executeGetGradeAnalyticsTask(TAG, getGradeAnalyticsRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                //Handle Grading Data Fetch
                if (jobResponseInfo != null && jobResponseInfo.statusGradingDataFetch == 1) {
                    // Polling stops only when this request was sent after the job reported
                    // finished and the flag is still true.
                    if (ismStatusGradingDataFetch()) {
                        stopTimer();
                    }
                }

                //Hide Progress Bar
                mProgressBar.setVisibility(View.GONE);

                // Any other response type changes nothing but the progress bar.
                if (response instanceof GetGradeAnalyticsResponseInfo) {
                    GetGradeAnalyticsResponseInfo getGradeAnalyticsResponseInfo = (GetGradeAnalyticsResponseInfo) response;
                    if (getGradeAnalyticsResponseInfo.data != null && getGradeAnalyticsResponseInfo.data.size() > 0) {
                        // The list is cleared, then the field is pointed at the response's list,
                        // which is handed to the adapter; a null or empty answer leaves the field
                        // as it was.
                        mGradeAnalyticsList.clear();
                        mGradeAnalyticsList = getGradeAnalyticsResponseInfo.data;
                        //Set Adapter
                        mGradingAnalyticsAdapter.setGetGradeAnalytics(mGradeAnalyticsList);
                        //Hide the No Item Found Text Title
                        mNoItemFoundTextView.setVisibility(View.GONE);
                        mGradesRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        //Show the No Item Found Text Title
                        mNoItemFoundTextView.setVisibility(View.VISIBLE);
                        mGradesRecyclerView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                //Hide Progress Bar
                mProgressBar.setVisibility(View.GONE);
                //Handle Grading Data Fetch
                if (ismStatusGradingDataFetch()) {
                    // Clearing the flag lets the timer's next tick fetch again, so a failed last
                    // request does not end polling.
                    setmStatusGradingDataFetch(false);
                }

                //Handle the Session Expire Case
                if (errorCode == 106) {
                    //Show message to the user and redirect for login
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> {
                        //Open WelcomeActivity to Login Again
                        CommonUtils.openWelcomeActivity(getActivity());
                    });
                } else {
                    //Show general error message alert dialog
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }
}
