/*
 * Lists the user's pending cards page by page, lets each one be deleted, and sends the first one
 * to CheckoutActivity for submission. getPendingCardsTask fetches the page held in mPageNumber and
 * hands the result to updateUI, which appends it to mPendingCards, advances the page and sets the
 * submit button's state. The scroll listener calls it again near the end of the list. isLoading
 * and isLastPage are shared between that listener and the callbacks to stop overlapping or
 * needless requests, and a successful checkout clears them through resetUI and reloads from page
 * one.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.PendingCardAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.GetPendingCardsResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.Views.IDeleteCardView;
import com.brimetra.cardassessor.Presenter.Views.IGetPendingCardsView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PendingCardsActivity extends BaseActivity {

    private final static String TAG = PendingCardsActivity.class.getSimpleName();

    private static final int VERTICAL_ITEM_SPACE = 40;
    private static final int CHECKOUT_PAGE_REQUEST_CODE = 202;
    /**
     * Also the threshold in the scroll listener: paging only continues once at least this many
     * cards are loaded, so a first page shorter than 20 never triggers a second request.
     */
    public static final int PAGE_SIZE = 20;

    private ProgressBar mProgressBar;
    private RecyclerView mPendingCardsRecylcerView;
    /**
     * Set while a page request is in flight and cleared in both callbacks, so scrolling cannot
     * start a second request for the same page.
     */
    private boolean isLoading;
    /**
     * Set when a page comes back empty or unsuccessful, and cleared only by resetUI; the error
     * callback does not set it, so a later scroll can retry the same page.
     */
    private boolean isLastPage;
    private LinearLayoutManager mLinearLayoutManager;
    private PendingCardAdapter mPendingCardAdapter;
    /**
     * One list shared with the adapter and changed in place by updateUI, resetUI and deletions.
     */
    private List<Card> mPendingCards = new ArrayList<>();
    private Button mSubmitCardButton;
    private Context mContext;

    /**
     * One-based page to request next; it advances only after a page that returned cards.
     */
    private int mPageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_cards);
        initUI();
    }

    private void initUI() {

        // Kept so the click listener below can build its Intent, where this would refer to the
        // listener.
        mContext = this;

        mProgressBar = findViewById(R.id.progress_circular);

        mPendingCardsRecylcerView = findViewById(R.id.pending_cards_recyclerview_cards);
        mPendingCardsRecylcerView.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mPendingCardsRecylcerView.setLayoutManager(mLinearLayoutManager);
        mPendingCardsRecylcerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        mPendingCardAdapter = new PendingCardAdapter(this, mPendingCards, new PendingCardAdapter.OnDeleteCardListener() {
            @Override
            public void onDeleteCard(int position, Card card) {
                deleteCardTask(card, position);
            }
        });
        mPendingCardsRecylcerView.setAdapter(mPendingCardAdapter);
        mPendingCardsRecylcerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = mLinearLayoutManager.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // Fires when the last loaded item is visible. Example: with 20 cards loaded
                    // and 6 visible from position 14, 14 + 6 = 20 >= 20, so page 2 is requested;
                    // the position check rules out the -1 reported when nothing is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                        getPendingCardsTask();
                    }
                }
            }
        });


        mSubmitCardButton = findViewById(R.id.pending_cards_button_submit_cards);
        mSubmitCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, CheckoutActivity.class);
                // Checkout submits the card it is given: the first one listed.
                intent.putExtra(CardDetailsActivity.CARD_DETAILS_KEY, mPendingCards.get(0));
                startActivityForResult(intent, CHECKOUT_PAGE_REQUEST_CODE);
            }
        });

        RelativeLayout relativeLayout = findViewById(R.id.pending_cards_relativelayout_add_card);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ImageView imageView = findViewById(R.id.pending_cards_imageview_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PendingCardsActivity.this.onBackPressed();
            }
        });

        // Loads page 1 only after the views and listeners exist, since the callbacks use the
        // progress bar, adapter and button.
        getPendingCardsTask();
    }

    /**
     * Both the back arrow and system back open the home screen instead of returning to the
     * previous one.
     */
    @Override
    public void onBackPressed() {
        CommonUtils.openHomeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from checkout reloads, restarting paging from page 1 so the
        // list is rebuilt from the server.
        if(resultCode == RESULT_OK && requestCode == CHECKOUT_PAGE_REQUEST_CODE){
            resetUI();
            getPendingCardsTask();
        }
    }

    private void resetUI() {
        // Clears the list without notifying the adapter; the reload that follows pushes the new
        // list to it, and an empty result does so through the empty branch of updateUI.
        isLastPage = false;
        isLoading = false;
        mPendingCards.clear();
        mPageNumber = 1;

    }

    private void updateUI(GetPendingCardsResponseInfo respInfo) {
        // A response counts as a page only if it succeeded and holds at least one card; anything
        // else ends paging.
        if (respInfo != null && respInfo.success == true && respInfo.data.cards != null && respInfo.data.cards.size() > 0) {
            mPageNumber++;
            mPendingCards.addAll(respInfo.data.cards);
            mPendingCardAdapter.setPendingCardsList(mPendingCards);
            mSubmitCardButton.setEnabled(true);
            mSubmitCardButton.setAlpha(1.0f);
        } else {
            isLastPage = true;
            // The button is disabled and the empty list shown only when nothing has been loaded;
            // an empty final page keeps the cards already listed.
            if(mPendingCards.size() == 0){
                mSubmitCardButton.setEnabled(false);
                mSubmitCardButton.setAlpha(0.5f);
                mPendingCardAdapter.setPendingCardsList(mPendingCards);
            }
        }
    }

    private void getPendingCardsTask() {
        if (CommonUtils.isInternetAvailable(this) == false) {
            return;
        }

        isLoading = true;
        mProgressBar.setVisibility(View.VISIBLE);

        CardController
                .getInstance()
                .executeGetPendingCardsTask(TAG, mPageNumber, new IGetPendingCardsView() {
                    @Override
                    public void onGetPendingCardsSuccess(GetPendingCardsResponseInfo respInfo) {
                        isLoading = false;
                        mProgressBar.setVisibility(View.GONE);
                        updateUI(respInfo);
                    }

                    @Override
                    public void onGetPendingCardsError(int errorCode, String errorMessage) {
                        isLoading = false;
                        mProgressBar.setVisibility(View.GONE);
                        // When checkRefreshTokenValidity returns false, the error dialog is not
                        // shown.
                        if (checkRefreshTokenValidity(errorMessage, errorCode) == false) return;
                        AppAlertDialog.showErrorDialog(PendingCardsActivity.this, errorMessage);
                    }
                });
    }

    private void deleteCardTask(Card card, final int position) {
        if (CommonUtils.isInternetAvailable(this) == false) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        CardController
                .getInstance()
                .executeDeleteGradedCardDetailsTask(TAG, card.id, new IDeleteCardView() {
                    @Override
                    public void onDeleteCardSuccess() {
                        mProgressBar.setVisibility(View.GONE);
                        // Removed by the card itself: an earlier delete may have moved it since
                        // the tap.
                        mPendingCards.remove(card);
                        mPendingCardAdapter.notifyDataSetChanged();
                        // Deleting the last pending card disables the submit button, matching the
                        // state updateUI sets when nothing is loaded.
                        if (mPendingCards.size() == 0) {
                            mSubmitCardButton.setEnabled(false);
                            mSubmitCardButton.setAlpha(0.5f);
                        }
                    }

                    @Override
                    public void onDeleteCardError(String errorMessage, int errorCode) {
                        mProgressBar.setVisibility(View.GONE);
                        if (checkRefreshTokenValidity(errorMessage, errorCode) == false) return;
                        AppAlertDialog.showErrorDialog(PendingCardsActivity.this, errorMessage);
                    }
                });
    }
}
