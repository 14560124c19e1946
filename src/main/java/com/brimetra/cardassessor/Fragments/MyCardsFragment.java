/*
 * Shows graded cards as a paged list that can be reordered by dragging, or an animated empty state
 * when there are none. Each resume clears the list and asks CardController for page 1. Each
 * successful non-empty page is appended to mGradedCards and advances mPageNumber. Scrolling to the
 * end requests the next page until an empty or unsuccessful answer sets isLastPage. A bottom sheet
 * for each card leads to its assessment, edit, add-to-collection, eBay listing and delete; the
 * server callbacks update the shared list and the adapter. Every request is sent with TAG, so
 * onDestroy can cancel them on all three controllers.
 */
package com.brimetra.cardassessor.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.CameraPreviewSrc.InstructionsActivity;
import com.brimetra.cardassessor.Activities.CardDetailsActivity;
import com.brimetra.cardassessor.Activities.EbaySignInWebViewActivity;
import com.brimetra.cardassessor.Activities.GradedCardDetailsActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Adapter.GradedCardsAdapter;
import com.brimetra.cardassessor.CustomUIViews.CustomLinearLayoutManager;
import com.brimetra.cardassessor.CustomUIViews.ItemMoveCallback;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Dialogs.CardActionsBottomDialog;
import com.brimetra.cardassessor.Dialogs.DeleteCardDialog;
import com.brimetra.cardassessor.Model.RequestModel.MoveCardRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.ShareViaEbayRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.GetGradedCardsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.Model.ResponseModel.ShareViaEbayResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.CollectionController;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IDeleteCardView;
import com.brimetra.cardassessor.Presenter.Views.IGetGradedCardsView;
import com.brimetra.cardassessor.Presenter.Views.IShareViaEbayView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.AppEvents;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.EventTracker;
import com.brimetra.cardassessor.Utils.PrefStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyCardsFragment extends Fragment {
    private static final String TAG = "MyCardsFragment";
    /**
     * Gap between list rows, handed to VerticalSpaceItemDecoration in initUI.
     */
    private static final int VERTICAL_ITEM_SPACE = 60;
    /**
     * Request code for the eBay sign-in activity; onActivityResult matches it before listing
     * mCardToList.
     */
    private static final int EBAY_REQUEST_CODE = 204;

    /**
     * Used only by the scroll listener: paging starts once the adapter holds at least this many
     * items, so a first page shorter than this never triggers a further request.
     */
    public static final int PAGE_SIZE = 10;
    private ImageView mNormalShadowImageView;
    private ImageView mBigShadowImageView;
    private ImageView mBallImageView;
    private Button mAddNewCardButton;
    private ImageView mAddCardImageView;
    private RecyclerView mGradedCardsRecyclerView;
    private GradedCardsAdapter mGradedCardAdapter;
    private View mNoCardView;
    private ProgressBar mProgressBar;

    /**
     * Backing list for the adapter. resetData clears it, updateUI appends each page and a
     * successful delete removes by id, and each change is handed to the adapter again.
     */
    private final List<GradedCard> mGradedCards = new ArrayList<>();

    /**
     * Tick count of the empty-state timer; its parity picks which shadow shows, and cancelTimer
     * sets it back to 0.
     */
    private int mCount;

    /**
     * True from the start of a page request until its answer or error arrives; it blocks scroll
     * paging and holds back the empty state after a delete.
     */
    private boolean isLoading;
    /**
     * Set once a page comes back empty or unsuccessful; it stops scroll paging until resetData
     * clears it.
     */
    private boolean isLastPage;
    /**
     * Lets only one add-to-collection request run at a time; repeated taps while one is pending
     * are ignored.
     */
    private boolean isAddToCollectionCallInProgress;
    /**
     * One-based page to request next; it moves forward only after a successful non-empty page.
     */
    private int mPageNumber = 1;
    /**
     * Number of the latest page request. A resume reloads page 1 while an earlier request may
     * still be pending; only the latest request's answer is used, so no page is appended twice.
     */
    private int mCardsRequest;
    /**
     * Card chosen for listing while eBay sign-in is open; onActivityResult reads it.
     */
    private GradedCard mCardToList;
    /**
     * Null whenever no shadow timer is running, which cancelTimer relies on.
     */
    private Timer mTimer;

    public static MyCardsFragment newInstance() {
        return new MyCardsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_cards, container, false);

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        mAddNewCardButton = view.findViewById(R.id.graded_cards_button_upload_new_card);
        mNoCardView = view.findViewById(R.id.no_cards_view_graded_cards);
        mBallImageView = view.findViewById(R.id.no_cards_imageview_ball);
        mNormalShadowImageView = view.findViewById(R.id.no_card_imageview_normal_shadow);
        mProgressBar = view.findViewById(R.id.progress_circular);
        mAddCardImageView = view.findViewById(R.id.graded_cards_imageview_add_card);
        mBigShadowImageView = view.findViewById(R.id.no_card_imageview_big_shadow);

        TextView titleTextView = mNoCardView.findViewById(R.id.no_cards_textview_title);
        titleTextView.setText(getString(R.string.no_cards_no_graded_card_label));

        TextView subTitleTextView = mNoCardView.findViewById(R.id.no_cards_textview_subtitle);
        subTitleTextView.setText(R.string.no_cards_assessed_cards_will_be_show_here_label);

        mGradedCardsRecyclerView = view.findViewById(R.id.graded_cards_recyclerview_graded_cards);
        mGradedCardsRecyclerView.setHasFixedSize(true);

        // The scroll listener below reads this same manager instance to find the visible range.
        final LinearLayoutManager linearLayoutManager =
                new CustomLinearLayoutManager(getActivity(),
                        LinearLayoutManager.VERTICAL, false);
        mGradedCardsRecyclerView.setLayoutManager(linearLayoutManager);
        mGradedCardsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        // The adapter reports taps on a row's dropdown and finished drags; both are handled here
        // for the card of that row.
        mGradedCardAdapter = new GradedCardsAdapter(getActivity(), mGradedCards, new GradedCardsAdapter.ItemClickListener() {
            @Override
            public void onDropdownClicked(int position, GradedCard gradedCard) {
                // Dialogs and intents need a live activity, so every action repeats this check
                // before using getActivity().
                if (getActivity() != null && !getActivity().isFinishing()) {
                    CardActionsBottomDialog cardActionsBottomDialog =
                            new CardActionsBottomDialog(gradedCard, new GradedCardCallback() {
                                @Override
                                public void onViewAssessmentClicked() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Intent intent = new Intent(getActivity(), GradedCardDetailsActivity.class);
                                        // Extra keys are plain strings and must match the ones the
                                        // target activity reads.
                                        intent.putExtra("GRADED_CARD_ID_KEY", gradedCard.id);
                                        intent.putExtra("OPEN_CARD_DETAILS_FROM_HOME_KEY", true);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void onAddToCollectionClicked() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        addCardToCollectionAsyncCall(gradedCard);
                                        EventTracker.track(AppEvents.ADD_TO_MY_COLLECTION, getActivity());
                                    }
                                }

                                @Override
                                public void onAddToMarketplaceClicked() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        // Without a stored eBay token the card is listed once eBay
                                        // sign-in returns RESULT_OK (see onActivityResult).
                                        if (TextUtils.isEmpty(PrefStore.getInstance(getActivity()).getStringData("EBAY_ACCESS_TOKEN"))) {
                                            mCardToList = gradedCard;
                                            startActivityForResult(new Intent(getActivity(), EbaySignInWebViewActivity.class), EBAY_REQUEST_CODE);
                                        } else {
                                            shareViaEbayTask(gradedCard);
                                        }
                                        // Separately from the eBay listing, a HomeActivity host
                                        // also switches to its marketplace screen, opening a
                                        // product-creation address that carries this card's id.
                                        if (getActivity() instanceof HomeActivity) {
                                            String url = "https://seller.cardapp.example/products/create-product?cardId=" + gradedCard.id;
                                            ((HomeActivity) getActivity()).openMarketplaceFragment(url);
                                        }
                                        EventTracker.track(AppEvents.ADD_TO_MARKETPLACE, getActivity());
                                    }
                                }

                                @Override
                                public void onEditCardClicked() {
                                    // A null card has nothing to edit, so the action is ignored.
                                    if (gradedCard == null) {
                                        return;
                                    }
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Intent intent = new Intent(getActivity(), CardDetailsActivity.class);
                                        // The whole card object travels as an extra, so GradedCard
                                        // has to be Parcelable or Serializable.
                                        intent.putExtra("CARD_DETAILS_KEY", gradedCard);
                                        intent.putExtra("IS_EDIT_CARD_KEY", true);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void onDeleteCardClicked() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        // On success the delete removes the card with this id
                                        // from mGradedCards, wherever a drag or a reload put it.
                                        DeleteCardDialog deleteCardDialog = new DeleteCardDialog(() -> MyCardsFragment.this.deleteCardTask(gradedCard));
                                        deleteCardDialog.show(getActivity().getSupportFragmentManager(), "delete");
                                    }

                                }
                            });
                    cardActionsBottomDialog.show(getActivity().getSupportFragmentManager(), CardActionsBottomDialog.TAG);
                }
            }

            @Override
            public void onItemMoved(final int fromPosition, final int toPosition, final GradedCard gradedCard) {
                // Saves the drag on the server as the card id and the index it was dropped at; if
                // that fails, only an error dialog is shown.
                moveCardTask(gradedCard.id, toPosition);
            }
        });

        // ItemMoveCallback connects the ItemTouchHelper's drag gestures to the adapter.
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemMoveCallback(mGradedCardAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mGradedCardsRecyclerView);

        mGradedCardsRecyclerView.setAdapter(mGradedCardAdapter);

        mGradedCardsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list is reached
                if (!isLoading && !isLastPage) {
                    // Example: with 10 items loaded, first visible position 6 and 4 rows on
                    // screen, 6 + 4 >= 10 and 10 >= PAGE_SIZE, so the next page is requested. The
                    // position is negative when nothing is laid out, and the >= 0 test rules that
                    // out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= PAGE_SIZE) {
                        getGradedCardsTask();
                    }
                }
            }
        });

        // The button and the image both open the instructions screen for grading a new card.
        mAddNewCardButton.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), InstructionsActivity.class));
        });

        mAddCardImageView.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), InstructionsActivity.class));
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to the screen rebuilds the list from page 1, so cards added or edited in
        // the activities started from here show up.
        resetData();
        getGradedCardsTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers the listing; after a cancelled sign-in, mCardToList just stays
        // set.
        if (requestCode == EBAY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            shareViaEbayTask(mCardToList);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer and the bounce run only while the empty state is visible; pausing stops both
        // and leaves the normal shadow showing.
        if (mNoCardView.getVisibility() == View.VISIBLE) {
            updateUI(true);
            cancelTimer();
            mBallImageView.clearAnimation();
        }
    }

    /**
     * Switches between the two shadow images so that exactly one is visible after each call.
     */
    private void updateUI(boolean isNormalShadowVisible) {
        if (isNormalShadowVisible) {
            mNormalShadowImageView.setVisibility(View.VISIBLE);
            mBigShadowImageView.setVisibility(View.GONE);
        } else {
            mNormalShadowImageView.setVisibility(View.GONE);
            mBigShadowImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns paging to page 1 with an empty list and reopens scroll paging by clearing
     * isLastPage.
     */
    private void resetData() {
        mPageNumber = 1;
        mGradedCards.clear();
        mGradedCardAdapter.setmGradedCards(mGradedCards);
        isLoading = false;
        isLastPage = false;
    }

    /**
     * Handles one page answer. A successful non-empty page is appended and the list shown.
     * Anything else (null, unsuccessful, or null or empty cards) ends paging, and the empty state
     * with its animation appears only if no cards were loaded before. Example: page 3 coming back
     * empty after 20 cards keeps all 20 shown and sets isLastPage.
     */
    private void updateUI(GetGradedCardsResponseInfo getGradedCardsResponseInfo) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getGradedCardsResponseInfo != null &&
                    getGradedCardsResponseInfo.success &&
                    getGradedCardsResponseInfo.data.cards != null
                    && getGradedCardsResponseInfo.data.cards.size() > 0) {

                mPageNumber = mPageNumber + 1;
                mGradedCards.addAll(getGradedCardsResponseInfo.data.cards);
                setGradedCards();

                mNoCardView.setVisibility(View.GONE);
                mAddCardImageView.setVisibility(View.GONE);
                mGradedCardsRecyclerView.setVisibility(View.VISIBLE);
                mAddNewCardButton.setVisibility(View.VISIBLE);
            } else {
                isLastPage = true;
                if (mGradedCards.size() == 0) {
                    setGradedCards();

                    mGradedCardsRecyclerView.setVisibility(View.GONE);
                    mAddNewCardButton.setVisibility(View.GONE);

                    mNoCardView.setVisibility(View.VISIBLE);
                    mAddCardImageView.setVisibility(View.VISIBLE);
                    startBallAnimation();
                }
            }
        }
    }

    /**
     * Toggles the shadow every 600 ms, starting at once. TimerTask runs on the timer's background
     * thread, so each view change is posted to the UI thread. Odd counts show the normal shadow
     * and even ones the big shadow: from mCount 0, tick 1 shows normal and tick 2 shows big.
     */
    private void scheduleTimer() {
        mTimer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                mCount++;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> {
                        if (mCount % 2 == 0) {
                            updateUI(false);
                        } else {
                            updateUI(true);
                        }
                    });
                }
            }
        };
        mTimer.scheduleAtFixedRate(doAsynchronousTask, 0, 600);
    }

    /**
     * Stops the toggling and resets the count so the next run starts on the normal shadow; it does
     * nothing when no timer exists.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mCount = 0;
        }
    }

    /**
     * Does nothing unless the empty state is showing. The bounce's start and end listeners start
     * and cancel the shadow timer, so the shadow pulses only while the ball animates.
     */
    public void startBallAnimation() {
        if (mNoCardView.getVisibility() != View.VISIBLE) {
            return;
        }

        Animation bounceAnimation = AnimationUtils.loadAnimation(mBallImageView.getContext(), R.anim.bounce);
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "onAnimationStart()");

                scheduleTimer();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "onAnimationEnd()");

                cancelTimer();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, "onAnimationRepeat()");

            }
        });
        mBallImageView.startAnimation(bounceAnimation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // These calls can cancel the requests because every request in this class is sent with
        // TAG.
        CardController.getInstance().cancelAPIRequests(TAG);
        CollectionController.getInstance().cancelAPIRequests(TAG);
        UserController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * Clears the recycled view pool before handing over the list again, so no recycled holder is
     * reused for rows after the change.
     */
    private void setGradedCards() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            mGradedCardsRecyclerView.getRecycledViewPool().clear();
            mGradedCardAdapter.setmGradedCards(mGradedCards);
        }
    }

    /*
    Server Request
     */
    private void getGradedCardsTask() {
        // With no connection nothing is sent and isLoading is left as it was, so a later scroll
        // can try again.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        isLoading = true;
        final int request = ++mCardsRequest;
        mProgressBar.setVisibility(View.VISIBLE);
        CardController.getInstance().executeGetGradedCardsTask(TAG, mPageNumber, new IGetGradedCardsView() {
            @Override
            public void onGetGradedCardsSuccess(GetGradedCardsResponseInfo getGradedCardsResponseInfo) {
                // An answer from a request that a resume has replaced is dropped without touching
                // isLoading or the progress bar, which now belong to the newer request.
                if (request != mCardsRequest) {
                    return;
                }
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                updateUI(getGradedCardsResponseInfo);
            }

            @Override
            public void onGetGradedCardsError(int errorCode, String errorMessage) {
                // The error leaves isLastPage unchanged, so scrolling can retry. Error code 106
                // shows a dialog whose button opens the welcome screen through CommonUtils; any
                // other code shows a plain dialog.
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(getActivity());
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }

    /**
     * Builds a listing request with the card's gradedImage as its single image URL and a fixed
     * title.
     */
    private void shareViaEbayTask(GradedCard gradedCard) {
        // With no connection the listing is dropped without any message.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        ShareViaEbayRequestInfo shareViaEbayRequestInfo = new ShareViaEbayRequestInfo();
        shareViaEbayRequestInfo.product.imageUrls.add(gradedCard.gradedImage);
        shareViaEbayRequestInfo.product.title = "Digital Sports Card";

        UserController.getInstance().executeShareViaEbayTask(TAG, shareViaEbayRequestInfo, new IShareViaEbayView() {
            @Override
            public void onShareViaEbaySuccess(ShareViaEbayResponseInfo shareViaEbayResponseInfo) {
                // Only a toast confirms the listing; the card list is not changed.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Item is added to listing successfuly.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onShareViaEbayError(int errorCode, String errorMessage) {
                mProgressBar.setVisibility(View.GONE);
                AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
            }
        });
    }

    private void addCardToCollectionAsyncCall(final GradedCard gradedCard) {
        if (isAddToCollectionCallInProgress) {
            return;
        }

        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        isAddToCollectionCallInProgress = true;
        mProgressBar.setVisibility(View.VISIBLE);
        // The server call needs only the card's id.
        CollectionController.getInstance().executeAddToCollectionTask(TAG, gradedCard.id, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                isAddToCollectionCallInProgress = false;
                mProgressBar.setVisibility(View.GONE);
                // Marks the card object passed from the adapter callback as collected, then
                // rebinds the list so its row shows the change without a reload.
                gradedCard.inCollection = true;
                setGradedCards();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                isAddToCollectionCallInProgress = false;
                mProgressBar.setVisibility(View.GONE);
                // Error code 106 again leads, through the dialog button, to the welcome screen.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }

    /**
     * Removes the card by its id, not by the index it had when the action was chosen: a drag or a
     * resume's reload may have changed the list meanwhile.
     */
    private void deleteCardTask(final Card gradedCard) {
        // With no connection the delete dialog's confirmation has no effect.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        CardController.getInstance().executeDeleteGradedCardDetailsTask(TAG, gradedCard.id, new IDeleteCardView() {
            @Override
            public void onDeleteCardSuccess() {
                mProgressBar.setVisibility(View.GONE);
                mGradedCards.removeIf(card -> gradedCard.id.equals(card.id));
                setGradedCards();
                // With the last card gone, and no reload pending, the empty state shows as for an
                // empty first page.
                if (mGradedCards.isEmpty() && !isLoading) {
                    // The cast selects the response overload of updateUI. A null response takes
                    // its else branch, which sets isLastPage and, with the list empty, shows the
                    // empty state.
                    updateUI((GetGradedCardsResponseInfo) null);
                }
            }

            @Override
            public void onDeleteCardError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }

    /**
     * Saves a finished drag as a new index for the card; success needs no local change, and
     * failures show the same dialogs as the other requests.
     */
    private void moveCardTask(String cardId, int newIndex) {
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        MoveCardRequestInfo moveCardRequestInfo = new MoveCardRequestInfo();
        moveCardRequestInfo.toIndex = newIndex;
        CardController.getInstance().executeMoveMyCard(TAG, cardId, moveCardRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {

            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }

    /**
     * Actions of the bottom sheet for each card; initUI implements each one for the card whose
     * dropdown was tapped.
     */
    public interface GradedCardCallback {
        void onViewAssessmentClicked();

        void onAddToCollectionClicked();

        void onAddToMarketplaceClicked();

        void onEditCardClicked();

        void onDeleteCardClicked();
    }
}
