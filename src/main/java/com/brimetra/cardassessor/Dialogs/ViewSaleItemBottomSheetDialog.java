/*
 * Shows a bottom sheet listing the sale items of one break. The items are fetched page by page
 * from DillyLiveController as the list scrolls, and fetched again from page 1 whenever a Parse
 * Live Query subscription reports a created, updated or deleted sale item for that break.
 * onCreateView reads the break from the arguments, initUI builds the list and starts the first
 * fetch, then setupParseQuery subscribes. The scroll listener, the live-query handler and the
 * fetch callback all share the paging fields isLoading, isLastPage and mPageNumber. If the stored
 * user owns the break, the sheet offers adding items; otherwise tapping an item opens a payment
 * sheet.
 */
package com.brimetra.cardassessor.Dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.SaleItemAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.SaleItem;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSaleItemsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.SaleItemRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.gson.GsonBuilder;
import com.parse.ParseQuery;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.SubscriptionHandling;

import java.util.ArrayList;
import java.util.List;

public class ViewSaleItemBottomSheetDialog extends BaseBottomSheetDialog {

    /**
     * Gap passed to VerticalSpaceItemDecoration between list rows.
     */
    private static final int VERTICAL_ITEM_SPACE = 20;
    public static final String TAG = ViewSaleItemBottomSheetDialog.class.getSimpleName();

    /**
     * Break whose items are listed; its objectId keys both the page fetch and the live-query
     * filter, and its title and userId feed the header and the owner check.
     */
    private DillyBreakResponseInfo mDillyBreak;
    private ProgressBar mProgressBar;
    private TextView mNoSaleItemsTextView;
    private RecyclerView mSaleItemsRecyclerView;
    private SaleItemAdapter mSaleItemAdapter;
    /**
     * Set before each request and cleared in both callbacks, so the scroll listener cannot start a
     * second fetch while one is outstanding.
     */
    private boolean isLoading;
    /**
     * Set once a page comes back empty, which stops scroll-triggered fetches until
     * resetSaleItemsList clears it.
     */
    private boolean isLastPage;
    /**
     * Next page to request; it advances only after a non-empty page, so a failed or empty reply
     * leaves the number where it was.
     */
    private int mPageNumber = 1;

    private ParseLiveQueryClient mParseLiveQueryClient;
    private ParseQuery<SaleItem> mParseQuery;
    /**
     * Backing list shared with the adapter: pages are appended here and the same list is handed
     * back through setSaleItems.
     */
    public List<SaleItemRequestInfo> mSaleItems = new ArrayList<>();


    /**
     * The framework rebuilds a shown sheet with this after a rotation or a restore; the break then
     * comes back from the arguments.
     */
    public ViewSaleItemBottomSheetDialog() {
    }

    /**
     * The break goes into the arguments bundle under DILLY_BREAK_KEY, the key onCreateView reads
     * it back from.
     */
    public ViewSaleItemBottomSheetDialog(DillyBreakResponseInfo dillyBreak) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("DILLY_BREAK_KEY", dillyBreak);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.bottom_sheet_view_sale_items, container, false);
        // Must run before initUI and setupParseQuery, which both dereference mDillyBreak.
        mDillyBreak = (DillyBreakResponseInfo) requireArguments().getSerializable("DILLY_BREAK_KEY");
        initUI(view);
        // Subscribes after initUI so that mSaleItemAdapter exists before a live event can reach
        // resetSaleItemsList.
        setupParseQuery();
        return view;
    }

    private void initUI(View view) {
        TextView titleTextView = view.findViewById(R.id.view_sale_item_textview_title);
        titleTextView.setText(mDillyBreak.title);

        mProgressBar = view.findViewById(R.id.progress_circular);
        mNoSaleItemsTextView = view.findViewById(R.id.view_sale_item_textview_sale_items_placeholder);
        ImageView dismissImageView = view.findViewById(R.id.view_sale_item_imageview_dismiss);
        dismissImageView.setOnClickListener(v -> dismiss());

        ImageView addProductImageView = view.findViewById(R.id.view_sale_item_imageview_add_product);
        // The activity check keeps the add sheet from being shown on a missing or finishing
        // activity; this sheet is dismissed once the other is shown.
        addProductImageView.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                new AddSaleItemBottomSheetDialog(mDillyBreak)
                        .show(getActivity().getSupportFragmentManager(), TAG);
                dismiss();
            }
        });

        mSaleItemsRecyclerView = view.findViewById(R.id.view_sale_item_recyclerview_sale_items);
        mSaleItemsRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mSaleItemsRecyclerView.setLayoutManager(linearLayoutManager);

        mSaleItemsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        mSaleItemsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Worked case: 6 rows visible, first visible at 14 and 20 items in total gives 6 +
                // 14 = 20 >= 20, so the next page is requested. A list of fewer than 5 items never
                // pages on scroll, and position -1 (no row laid out) is skipped.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0 && totalItemCount >= 5) {
                        getSaleItemsTask();
                    }
                }
            }
        });

        //Set adapter
        final String jsonUserObject = PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY");
        // The current user is stored as JSON under USER_ID_KEY and parsed with Gson to compare its
        // id with the break owner's.
        final UserResponseInfo userResponseInfo = new GsonBuilder().create().fromJson(jsonUserObject, UserResponseInfo.class);

        // The owner sees the add button and plain rows with no tap handler. Anyone else gets
        // pressable rows that open the payment sheet for the tapped item.
        if (!TextUtils.isEmpty(userResponseInfo.id) && userResponseInfo.id.equals(mDillyBreak.userId)) {
            addProductImageView.setVisibility(View.VISIBLE);
            mSaleItemAdapter = new SaleItemAdapter(getContext(), mSaleItems);
            mSaleItemAdapter.setIsItemBackgroundShown(false);
        } else {
            addProductImageView.setVisibility(View.INVISIBLE);
            mSaleItemAdapter = new SaleItemAdapter(getContext(),
                    (position, familyObject) -> launchPaymentDialog(familyObject), mSaleItems);
            mSaleItemAdapter.setBackgroundLayout(R.drawable.rounded_onpress_background);
            mSaleItemAdapter.setIsItemBackgroundShown(true);
        }

        mSaleItemsRecyclerView.setAdapter(mSaleItemAdapter);
        // Loads page 1 as soon as the adapter is attached.
        getSaleItemsTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any outstanding requests tagged with this sheet's TAG once the fragment is
        // destroyed.
        DillyLiveController.getInstance().cancelAPIRequests(TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The subscription is tied to the view; nulling the client makes a repeated call a no-op,
        // and the next onCreateView subscribes again.
        if (mParseLiveQueryClient != null && mParseQuery != null) {
            mParseLiveQueryClient.unsubscribe(mParseQuery);
            mParseLiveQueryClient = null;
        }
    }

    //Launch payment dialog
    private void launchPaymentDialog(SaleItemRequestInfo saleItemRequestInfo) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            new PaymentBottomSheetDialog(saleItemRequestInfo)
                    .show(getActivity().getSupportFragmentManager(), PaymentBottomSheetDialog.TAG);
        }
    }

    /**
     * This clears the list and paging state so the next fetch starts at page 1 instead of
     * appending. A page still in flight is cancelled, so its answer is not added to the new list.
     */
    private void resetSaleItemsList() {
        DillyLiveController.getInstance().cancelAPIRequests(TAG);
        mPageNumber = 1;
        isLastPage = false;
        isLoading = false;
        mSaleItems.clear();
        mSaleItemAdapter.setSaleItems(mSaleItems);
    }

    /*
    * Subscribe to live query channel for sale items
    * */
    private void setupParseQuery() {
        mParseLiveQueryClient = ParseLiveQueryClient.Factory.getClient();
        mParseQuery = ParseQuery.getQuery(SaleItem.class);
        // Limits events to sale items whose liveBreak pointer has this break's objectId.
        mParseQuery.whereEqualTo("liveBreak.objectId", mDillyBreak.objectId);
        SubscriptionHandling<SaleItem> subscriptionHandling = mParseLiveQueryClient.subscribe(mParseQuery);

        // Events are ignored while no live activity is attached; otherwise the work is posted to
        // the UI thread because it touches views and the paging state.
        subscriptionHandling.handleEvents((query, event, object) -> {
            Log.d(TAG, "Object: " + object + "&Event:" + event);
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> {
                    // Each of the three change kinds reloads the whole list from page 1 instead of
                    // patching the one item; other event kinds are ignored.
                    switch (event) {
                        case CREATE:
                        case DELETE:
                        case UPDATE:
                            resetSaleItemsList();
                            getSaleItemsTask();
                            break;
                    }
                });
            }
        });
    }

    /**
     * Get sale items
     *
     */
    private void getSaleItemsTask() {

        // Without connectivity it returns before setting isLoading, so a later scroll or live
        // event can try again; nothing is shown to the user.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        isLoading = true;
        mProgressBar.setVisibility(View.VISIBLE);
        DillyLiveController.getInstance().executeGetSaleItemsTask(TAG,
                mDillyBreak.objectId, mPageNumber, new Callback() {
                    @Override
                    public void onSuccess(BaseResponseInfo baseResponseInfo) {
                        mProgressBar.setVisibility(View.GONE);
                        if (baseResponseInfo instanceof GetSaleItemsResponseInfo) {
                            GetSaleItemsResponseInfo getSaleItemsResponseInfo = (GetSaleItemsResponseInfo) baseResponseInfo;
                            // A non-empty page is appended, the list replaces the placeholder, and
                            // the page number moves on.
                            if (getSaleItemsResponseInfo.mSaleItems.size() > 0) {
                                mSaleItems.addAll(getSaleItemsResponseInfo.mSaleItems);
                                mSaleItemAdapter.setSaleItems(mSaleItems);
                                mSaleItemsRecyclerView.setVisibility(View.VISIBLE);
                                mNoSaleItemsTextView.setVisibility(View.GONE);
                                mPageNumber++;
                            } else {
                                // An empty page marks the end. The placeholder appears only when
                                // nothing was loaded at all, so an empty later page keeps the rows
                                // already shown.
                                isLastPage = true;
                                if (mSaleItems.size() == 0) {
                                    mSaleItemAdapter.setSaleItems(new ArrayList<>());
                                    mSaleItemsRecyclerView.setVisibility(View.GONE);
                                    mNoSaleItemsTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(String errorMessage, int errorCode) {
                        mProgressBar.setVisibility(View.GONE);
                        // Error 106 sends the user back to the welcome screen
                        if (errorCode == 106) {
                            AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> CommonUtils.openWelcomeActivity(getActivity()));
                        } else {
                            AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                        }
                        // Cleared on error as well, so a later scroll retries the same page
                        // number.
                        isLoading = false;
                    }
                });
    }
}
