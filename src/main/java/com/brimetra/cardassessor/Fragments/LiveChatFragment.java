/*
 * Shows the chat messages of one live break, loads older pages as the user scrolls, and sends new
 * messages. onViewCreated reads the break from the DILLY_LIVE_BREAK_INFO argument; setupParseQuery
 * then subscribes to new chat objects for that break, and getChatsTask loads the first page. Pages
 * arrive through LiveChatController and are appended to mLiveChats, while mPageNumber, isLoading
 * and isLastPage decide when the scroll listener asks for more. Each new message pushed by Parse
 * Live Query clears the list and reloads from page one, and a request counter drops answers to
 * requests made before that reload.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.LiveChatsAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Dialogs.ViewSaleItemBottomSheetDialog;
import com.brimetra.cardassessor.Model.RequestModel.LiveChatInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetLiveChatsResponseInfo;
import com.brimetra.cardassessor.Presenter.LiveChatController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.parse.ParseQuery;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.SubscriptionHandling;

import java.util.ArrayList;
import java.util.List;

public class LiveChatFragment extends Fragment {
    private static final String TAG = LiveChatFragment.class.getSimpleName();
    /**
     * Gap between chat rows, passed to VerticalSpaceItemDecoration.
     */
    private static final int VERTICAL_ITEM_SPACE = 10;
    //Instance Variables
    private DillyBreakResponseInfo mDillyBreak;
    private EditText mSendMessageEditText;
    private ProgressBar mProgressBar;
    private LiveChatsAdapter mLiveChatsAdapter;
    /**
     * Shared with the adapter and grown page by page; resetChatsList empties it.
     */
    private List<LiveChatInfo> mLiveChats;
    /**
     * Next page to request; starts at 1 and rises only after a non-empty page.
     */
    private int mPageNumber;
    private ImageView mSendMessageImageView;
    /**
     * True while a chats request is in flight; the scroll listener requests no page then.
     */
    private boolean isLoading;
    /**
     * Set when a page comes back empty; it stops scroll loading until resetChatsList.
     */
    private boolean isLastPage;
    //Number of the latest chats request; answers to earlier ones are not added to the list
    private int mChatsRequest;
    //Parse Live Query Class Variables
    private ParseLiveQueryClient mParseLiveQueryClient;
    /**
     * Query for this break's chats, kept so onDestroyView can unsubscribe the same query.
     */
    private ParseQuery<LiveChatInfo> mParseQuery;


    public LiveChatFragment() {
        //Required empty constructor
        mLiveChats = new ArrayList<>();
        mPageNumber = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_chat, container, false);
        initUI(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before setupParseQuery and getChatsTask, which both read mDillyBreak.objectId;
        // requireArguments throws if the fragment has no arguments.
        mDillyBreak = (DillyBreakResponseInfo) requireArguments().getSerializable("DILLY_LIVE_BREAK_INFO");
        //Initialize the Parse Query Here
        setupParseQuery();
        // First page, with the progress bar shown.
        getChatsTask(true);
    }

    private void initUI(View view) {
        mProgressBar = view.findViewById(R.id.progress_circular);
        mSendMessageEditText = view.findViewById(R.id.live_chat_edittext_send_message);
        RecyclerView liveChatRecyclerView = view.findViewById(R.id.live_chat_recyclerview_chat);
        liveChatRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        liveChatRecyclerView.setLayoutManager(linearLayoutManager);
        liveChatRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        mLiveChatsAdapter = new LiveChatsAdapter(getActivity(), mLiveChats);
        liveChatRecyclerView.setAdapter(mLiveChatsAdapter);
        liveChatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                //Condition to fetch next page
                if (!isLoading && !isLastPage) {
                    // Example: 6 rows visible, the first visible at position 14, 20 rows loaded: 6
                    // + 14 >= 20, so the next page is requested. A position of -1, meaning nothing
                    // is laid out, or fewer than 5 rows never triggers a load.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= 5) {
                        // Appends page mPageNumber; isLoading blocks further calls until its
                        // answer comes back.
                        getChatsTask(true);
                    }
                }
            }
        });

        mSendMessageImageView = view.findViewById(R.id.live_chat_imageview_send_message);
        mSendMessageImageView.setOnClickListener(v -> {
            // Empty text sends nothing.
            if (TextUtils.isEmpty(mSendMessageEditText.getText().toString())) {
                return;
            }
            CommonUtils.hideSoftKeyboard(getActivity());
            String message = mSendMessageEditText.getText().toString();
            // The field is cleared at once; after this the message exists only in the local passed
            // to sendMessageTask.
            mSendMessageEditText.setText("");
            //Send message to the live break
            sendMessageTask(message);
        });

        ImageView viewSaleItemImageView = view.findViewById(R.id.live_chat_imageview_navigation);
        viewSaleItemImageView.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            //Open Bottom Sheet View Sale Item Dialog
            ViewSaleItemBottomSheetDialog viewSaleItemBottomSheetDialog = new ViewSaleItemBottomSheetDialog(mDillyBreak);
            viewSaleItemBottomSheetDialog.show(getActivity().getSupportFragmentManager(), ViewSaleItemBottomSheetDialog.TAG);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // sendMessageTask and getChatsTask tag their requests with TAG, so this cancels those
        // still pending.
        LiveChatController.getInstance().cancelAPIRequests(TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The subscription belongs to the view: onViewCreated subscribes again for each new view,
        // so it is removed here. The query field is kept and replaced on the next subscribe.
        if (mParseLiveQueryClient != null && mParseQuery != null) {
            mParseLiveQueryClient.unsubscribe(mParseQuery);
            mParseLiveQueryClient = null;
        }
    }

    private void setupParseQuery() {
        // The query matches chats whose liveBreakId equals this break's objectId.
        mParseLiveQueryClient = ParseLiveQueryClient.Factory.getClient();
        mParseQuery = ParseQuery.getQuery(LiveChatInfo.class);
        mParseQuery.whereEqualTo("liveBreakId", mDillyBreak.objectId);

        SubscriptionHandling<LiveChatInfo> subscriptionHandling = mParseLiveQueryClient.subscribe(mParseQuery);
        // Only CREATE events are handled, so new messages trigger a reload, while edits and
        // deletions do not.
        subscriptionHandling.handleEvent(SubscriptionHandling.Event.CREATE, (query, liveChatInfo) -> {
            Log.d(TAG, "Query: " + query + "&ChatMessage : " + liveChatInfo.toString());
            if (getActivity() != null && !getActivity().isFinishing()) {
                // The list and adapter are changed on the UI thread. The pushed message is not
                // added itself; reloading page one, without the progress bar, fetches it along
                // with the rest.
                getActivity().runOnUiThread(() -> { //Perform Your Stuff with new Message Here
                    //Reset the page number, loading and last page here
                    resetChatsList();
                    //Fetch Chats from API
                    getChatsTask(false);
                });
            }
        });
    }

    /**
     * Clearing the shared list and handing it to the adapter empties the screen before the reload;
     * the flags and page are reset so the following getChatsTask asks for page 1.
     */
    private void resetChatsList() {
        mLiveChats.clear();
        mLiveChatsAdapter.setLiveChats(mLiveChats);
        isLastPage = false;
        isLoading = false;
        mPageNumber = 1;
    }

    //Message Task
    private void sendMessageTask(String message) {
        // Skipped when the activity is gone or there is no connection; the text field has already
        // been cleared by then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        //Handle No Internet Scenario
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // Send stays disabled until the callback, so repeated taps cannot start a second request
        // while one is pending.
        mSendMessageImageView.setEnabled(false);
        LiveChatController.getInstance().executeSendLiveChatTask(TAG, mDillyBreak.objectId, message, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                //Hide Progress Bar
                mProgressBar.setVisibility(View.GONE);
                mSendMessageImageView.setEnabled(true);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                mSendMessageImageView.setEnabled(true);
                //Hide Progress Bar
                mProgressBar.setVisibility(View.GONE);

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

    //Get Live Chats from API
    private void getChatsTask(boolean isProgressBarVisible) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        //Handle No Internet Scenario
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        isLoading = true;
        // Each request takes a new number, and the callback compares it with mChatsRequest, so
        // only the latest request's rows are added. Example: a page 2 request is number 3; a new
        // message resets the list and sends number 4; when number 3 answers, 3 != 4 and its rows
        // are dropped.
        final int request = ++mChatsRequest;
        if (isProgressBarVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // Uses mPageNumber as it is now; the page number advances only in onSuccess.
        LiveChatController.getInstance().executeGetLiveChatsTask(TAG, mPageNumber, mDillyBreak.objectId, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo response) {
                //A reload started since this request (a new message) makes its answer stale
                if (request == mChatsRequest && response instanceof GetLiveChatsResponseInfo) {
                    GetLiveChatsResponseInfo getLiveChatsResponseInfo = (GetLiveChatsResponseInfo) response;
                    //Check whether live chats are empty or not
                    if (getLiveChatsResponseInfo.mLiveChats.size() > 0) {
                        //Add live chats to Main Live Chat List
                        mLiveChats.addAll(getLiveChatsResponseInfo.mLiveChats);
                        //Set Live Chats list to adapter
                        mLiveChatsAdapter.setLiveChats(mLiveChats);
                        //Increase the page number for next page
                        mPageNumber++;
                    } else {
                        // An empty page means no older chats remain.
                        isLastPage = true;
                    }
                }
                // Cleared for stale answers too, so the scroll listener can load again.
                isLoading = false;
                //Hide progress bar
                if (isProgressBarVisible) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                // Cleared so scrolling can retry; the page number and list are unchanged, so the
                // retry asks for the same page.
                isLoading = false;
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

                //Hide progress bar
                if (isProgressBarVisible) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }
}
