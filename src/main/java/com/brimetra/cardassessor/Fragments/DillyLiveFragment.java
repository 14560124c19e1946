/*
 * Lists breaks that are live, loading them through DillyLiveController, and reloads the whole list
 * whenever a Parse Live Query subscription on LiveBreak objects with isLive true reports an event.
 * onResume and each event call resetData, which cancels pending loads and clears the list, and
 * then getLiveBreaks, which keeps only entries flagged isLive and switches between the list and a
 * placeholder. Tapping a break opens BuyerPlayerActivity and the go-live button opens
 * PostDillyBreakActivity, but when the stored username is empty UpdateUsernameDialog is shown with
 * the intent instead. The subscription is opened with each view in onCreateView and removed in
 * onDestroyView.
 */
package com.brimetra.cardassessor.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.BuyerPlayerActivity;
import com.brimetra.cardassessor.Activities.PostDillyBreakActivity;
import com.brimetra.cardassessor.Adapter.LiveBreaksAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Dialogs.UpdateUsernameDialog;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetLiveBreaksResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.LiveBreak;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.parse.ParseQuery;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.SubscriptionHandling;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the composition of @{@link DillyLiveFragment}
 *
 */
public class DillyLiveFragment extends Fragment {

    /**
     * Tag for every controller request, used by cancelAPIRequests to cancel this fragment's loads
     * together.
     */
    private final static String TAG = "DillyLiveFragment";
    private static final int VERTICAL_ITEM_SPACE = 60;

    /**
     * Dilly Breaks adapter
     *
     */
    private LiveBreaksAdapter mLiveBreakAdapter;

    /**
     * List for dilly breaks
     *
     */
    private List<DillyBreakResponseInfo> mDillyBreaks = new ArrayList<>();

    /**
     * Recycler view for live Breaks
     *
     */
    private RecyclerView mLiveBreaksRecyclerView;

    /**
     * No live breaks text view
     *
     */
    private TextView mNoLiveBreaksTextView;

    /**
     * Progress bar
     *
     */
    private ProgressBar mProgressBar;

    /**
     * Parse live query client
     *
     */
    private ParseLiveQueryClient mParseLiveQueryClient;

    /**
     * Parse query
     *
     */
    private ParseQuery<LiveBreak> mParseQuery;

    /**
     * Creates new instance of @{@link DillyLiveFragment}
     *
     * @return {@link DillyLiveFragment}
     */
    public static DillyLiveFragment newInstance() {
        return new DillyLiveFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dilly_live, container, false);
        initUI(rootView);
        // The subscription follows the view's lifetime: set up with each new view and removed in
        // onDestroyView.
        setupParseQuery();
        return rootView;
    }

    /**
     * init ui elements
     *
     * @param view root view
     */
    private void initUI(View view) {
        mProgressBar = view.findViewById(R.id.progress_circular);
        mNoLiveBreaksTextView = view.findViewById(R.id.dilly_live_textview_no_live_breaks_placeholder);
        mLiveBreaksRecyclerView = view.findViewById(R.id.dilly_live_recyclerview_live_breaks);
        mLiveBreaksRecyclerView.setHasFixedSize(true);
        /** Linear layout manager */
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mLiveBreaksRecyclerView.setLayoutManager(linearLayoutManager);
        VerticalSpaceItemDecoration decoration = new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE);
        mLiveBreaksRecyclerView.addItemDecoration(decoration);
        /** Acquire the live break adapter */
        mLiveBreakAdapter = new LiveBreaksAdapter(getActivity(), mDillyBreaks, (position, item) -> {
            // Clicks arriving after the activity has gone are ignored.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            Intent intent = new Intent(getActivity(), BuyerPlayerActivity.class);
            // The chosen break travels under this key; the receiving activity must read the same
            // key.
            intent.putExtra("DILLY_LIVE_BREAK_INFO", item);
            // With no username set, the intent goes to UpdateUsernameDialog instead of being
            // started here.
            if (TextUtils.isEmpty(CommonUtils.getUserInfo().username)) {
                UpdateUsernameDialog updateUsernameDialog = new UpdateUsernameDialog(getActivity(), intent);
                updateUsernameDialog.show();
            } else {
                startActivity(intent);
            }

        });
        mLiveBreaksRecyclerView.setAdapter(mLiveBreakAdapter);
        Button goLiveButton = view.findViewById(R.id.post_dilly_live_button_go_live);
        goLiveButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), PostDillyBreakActivity.class);
            // Same username check as for a tapped break.
            if (TextUtils.isEmpty(CommonUtils.getUserInfo().username)) {
                UpdateUsernameDialog updateUsernameDialog = new UpdateUsernameDialog(getActivity(), intent);
                updateUsernameDialog.show();
            } else {
                startActivity(intent);
            }

        });
    }

    /**
     * Reset data
     */
    private void resetData() {
        // Clears the list and hides the recycler view. The placeholder is left as it is until the
        // response decides whether to show it. A load still pending would append to the cleared
        // list, so it is cancelled.
        DillyLiveController.getInstance().cancelAPIRequests(TAG);
        mDillyBreaks.clear();
        mLiveBreakAdapter.setDillyBreaksList(mDillyBreaks);
        mLiveBreaksRecyclerView.setVisibility(View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared first so the fresh answer is not appended to the entries of the last
        // visit.
        resetData();
        getLiveBreaks();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the client reference is cleared; onCreateView builds a new client and query for the
        // next view.
        if (mParseLiveQueryClient != null && mParseQuery != null) {
            mParseLiveQueryClient.unsubscribe(mParseQuery);
            mParseLiveQueryClient = null;
        }
    }

    /**
     * Called when fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels loads still pending when the fragment itself goes away.
        DillyLiveController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * Setup parse query
     */
    private void setupParseQuery() {
        mParseLiveQueryClient = ParseLiveQueryClient.Factory.getClient();
        mParseQuery = ParseQuery.getQuery(LiveBreak.class);
        // Only objects whose isLive is true match, so ENTER and LEAVE report breaks going live or
        // ending.
        mParseQuery.whereEqualTo("isLive", true);
        SubscriptionHandling<LiveBreak> subscriptionHandling = mParseLiveQueryClient.subscribe(mParseQuery);
        // The handler moves to the UI thread because resetData and getLiveBreaks change views.
        subscriptionHandling.handleEvents((query, event, object) -> {
            Log.d(TAG, "Object: " + object + "&Event:" + event);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // Every event type causes a full reload instead of patching one row. Example:
                // three quick updates give three reloads, and each reset cancels the previous load
                // so only the last one fills the list.
                switch (event) {
                    case ENTER:
                    case LEAVE:
                    case CREATE:
                    case DELETE:
                    case UPDATE:
                        resetData();
                        getLiveBreaks();
                        break;
                }
            });
        });
    }

    /**
     * Get live breaks
     */
    private void getLiveBreaks() {
        // Offline, the list stays cleared and hidden and the placeholder keeps its previous state.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        DillyLiveController.getInstance().executeGetLiveBreaksTask(TAG, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                if (responseInfo instanceof GetLiveBreaksResponseInfo) {
                    GetLiveBreaksResponseInfo liveBreaksResponseInfo = (GetLiveBreaksResponseInfo) responseInfo;
                    // An empty list shows the placeholder without looping.
                    if (liveBreaksResponseInfo.dillyBreaks.size() > 0) {
                        for(DillyBreakResponseInfo dillyBreakResponseInfo : liveBreaksResponseInfo.dillyBreaks) {
                            // Entries are filtered again on the client, so only those with isLive
                            // set are listed.
                            if (dillyBreakResponseInfo.isLive) {
                                mDillyBreaks.add(dillyBreakResponseInfo);
                            }
                        }
                        // Example: three breaks returned with one live shows a single row; none
                        // live shows the placeholder.
                        if (mDillyBreaks.size() > 0) {
                            mLiveBreakAdapter.setDillyBreaksList(mDillyBreaks);
                            mNoLiveBreaksTextView.setVisibility(View.GONE);
                            mLiveBreaksRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            mNoLiveBreaksTextView.setVisibility(View.VISIBLE);
                            mLiveBreaksRecyclerView.setVisibility(View.GONE);
                        }
                    } else {
                        mNoLiveBreaksTextView.setVisibility(View.VISIBLE);
                        mLiveBreaksRecyclerView.setVisibility(View.GONE);
                    }
                }
                // The spinner is hidden after any successful answer, including one of an
                // unexpected type, which leaves the list empty and hidden.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                // On error the list stays cleared and hidden; code 106 gets a dialog that opens
                // the welcome screen.
                mProgressBar.setVisibility(View.GONE);
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }
}
