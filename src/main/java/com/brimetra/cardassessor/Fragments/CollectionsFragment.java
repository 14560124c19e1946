/*
 * Shows the user's graded cards as a paged list that can be reordered by dragging, loading pages
 * through CollectionController. onResume resets paging and asks for page 1, and scrolling to the
 * end asks for the next page unless a load is running or the last page was reached. Each answer
 * goes to updateUI, which replaces or extends mCollectionCards and advances mPageNumber; an empty
 * or failed answer marks the last page and, with no cards at all, shows the no-cards view with a
 * bouncing ball whose shadows a Timer alternates. Drag moves and popup deletes send their own
 * requests, and every request is tagged with TAG so onDestroy can cancel them together.
 */
package com.brimetra.cardassessor.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.CameraPreviewSrc.InstructionsActivity;
import com.brimetra.cardassessor.Adapter.CollectionAdapter;
import com.brimetra.cardassessor.CustomUIViews.ItemMoveCallback;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Model.RequestModel.MoveCardRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetGradedCardsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.Presenter.CollectionController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.core.Point;

public class CollectionsFragment extends Fragment {

    private final static String TAG = "CollectionsFragment";
    /**
     * Gap handed to VerticalSpaceItemDecoration between rows.
     */
    private static final int VERTICAL_ITEM_SPACE = 60;
    /**
     * The scroll listener only asks for more once the list holds at least this many items, so a
     * first page shorter than 10 cards is never followed by a scroll-triggered request.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Adapter
     *
     */
    private CollectionAdapter mCollectionAdapter;

    /**
     * GradedCard list
     *
     */
    private List<GradedCard> mCollectionCards = new ArrayList<>();

    /**
     * Recyclerview for card collections
     *
     */
    private RecyclerView mCardCollectionsRecyclerView;

    /**
     * Add card button
     *
     */
    private Button mAddNewCardButton;

    /**
     * No cards view
     *
     */
    private View mNoCardView;

    /**
     * Schedule Task
     *
     */
    private Timer mTimer;

    /**
     * Ball Animation
     *
     */
    private ImageView mBallImageView;

    /**
     * Progress Bar
     *
     */
    private ProgressBar mProgressBar;

    /**
     * Normal shadow
     *
     */
    private ImageView mNormalShadowImageView;

    /**
     * Image view add card
     *
     */
    private ImageView mAddCardImageView;

    /**
     * Large shadow ( big )
     *
     */
    private ImageView mBigShadowImageView ;

    /**
     * Counter
     *
     */

    private int mCount;

    /**
     * Loading flag
     *
     */
    private boolean isLastPage, isLoading;

    /**
     * Page number at work
     *
     */
    private int mPageNumber = 1;

    /**
     * Number of the latest page request; a resume asks for page 1 again while an earlier request
     * may be pending, and only the latest answer is used.
     */
    private int mCardsRequest;

    /**
     * Creates new instance of @{@link CollectionsFragment}
     *
     * @return {@link CollectionsFragment}
     */
    public static CollectionsFragment newInstance() {
        return new CollectionsFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_cards, container, false);
        // Views must be bound here, before onResume, because getCollectionCardsTask and updateUI
        // use them directly.
        initUI(rootView);
        return rootView;
    }

    /**
     * init ui elements
     *
     * @param view root view
     */
    private void initUI(View view) {
        mAddNewCardButton = view.findViewById(R.id.graded_cards_button_upload_new_card);
        mNoCardView = view.findViewById(R.id.no_cards_view_graded_cards);
        mBallImageView = view.findViewById(R.id.no_cards_imageview_ball);
        mNormalShadowImageView = view.findViewById(R.id.no_card_imageview_normal_shadow);
        mProgressBar = view.findViewById(R.id.progress_circular);
        mAddCardImageView = view.findViewById(R.id.graded_cards_imageview_add_card);
        mBigShadowImageView = view.findViewById(R.id.no_card_imageview_big_shadow);
        ((TextView)mNoCardView.findViewById(R.id.no_cards_textview_title)).setText(getString(R.string.no_cards_no_graded_card_label));
        ((TextView)mNoCardView.findViewById(R.id.no_cards_textview_subtitle)).setText(R.string.no_cards_assessed_cards_will_be_show_here_label);
        mCardCollectionsRecyclerView = view.findViewById(R.id.graded_cards_recyclerview_graded_cards);
        mCardCollectionsRecyclerView.setHasFixedSize(true);
        /**
         * Linear layout manager
         */
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mCardCollectionsRecyclerView.setLayoutManager(linearLayoutManager);
        VerticalSpaceItemDecoration decoration = new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE);
        mCardCollectionsRecyclerView.addItemDecoration(decoration);
        /**
         * Acquire the adapter reference
         */

        mCollectionAdapter = new CollectionAdapter(getActivity(), mCollectionCards, new CollectionAdapter.ItemClickListener() {
            @Override
            public void onDropdownIconClick(View view, int position, GradedCard gradedCard) {
                // Opens the delete popup anchored at the tapped dropdown icon for this card.
                showDropDownWindow(view, position, gradedCard);
            }

            @Override
            public void onItemMoved(int sourcePosition, int targetPosition, GradedCard gradedCard) {
                // Sends only the card id and its new index; sourcePosition is not sent, and on
                // failure onError only shows a dialog, so the list keeps the dragged order.
                moveCollectionTask(gradedCard.id, targetPosition);
            }
        });

        // Drags on the list go to an ItemMoveCallback built around the adapter, so reordering is
        // handled through the adapter.
        ItemMoveCallback callback = new ItemMoveCallback(mCollectionAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mCardCollectionsRecyclerView);
        /**
         * Set the adapter on the recyclerview
         */
        mCardCollectionsRecyclerView.setAdapter(mCollectionAdapter);
        mCardCollectionsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Together these tell whether the last loaded row is on screen: visibleItemCount +
                // firstVisibleItemPosition reaching totalItemCount means the end is visible.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                // isLoading stops the many onScrolled calls during one fling from sending the same
                // page twice, and isLastPage stops paging after an empty answer until the next
                // resume.
                if (!isLoading && !isLastPage) {
                    // Example: 5 rows visible from position 5 with 10 loaded gives 10 >= 10 and 10
                    // >= PAGE_SIZE, so the next page is fetched; with 8 loaded nothing is fetched.
                    // firstVisibleItemPosition is -1 when no row is laid out, which the >= 0 check
                    // excludes.
                    if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount) && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                        getCollectionCardsTask();
                    }
                }
            }
        });
        // Both controls open InstructionsActivity; the button shows next to the list and the image
        // shows with the no-cards view.
        mAddNewCardButton.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), InstructionsActivity.class));
        });
        mAddCardImageView.setOnClickListener(v -> startActivity(new Intent(getActivity(), InstructionsActivity.class)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paging is reset but the list is not cleared, so the old cards stay visible until
        // updateUI receives page 1 and replaces them.
        resetData();
        getCollectionCardsTask();
    }

    /**
     * Called when fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every controller request tagged with this fragment's TAG, covering loads,
        // deletes and moves.
        CollectionController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * Reset data
     */
    private void resetData() {
        // mCardsRequest is left alone so it keeps rising and answers to requests sent before the
        // reset are still recognised as stale.
        isLastPage = false;
        isLoading = false;
        mPageNumber = 1;
    }

    /**
     * Called when the fragment is no longer resumed. This is generally
     * tied to {@link Activity#onPause() Activity.onPause} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer and bounce while paused and leaves the normal shadow showing; the
        // animation is started again only when a later page-1 answer is again empty.
        if (mNoCardView.getVisibility() == View.VISIBLE) {
            updateUI(true);
            cancelTimer();
            mBallImageView.clearAnimation();
        }
    }

    /**
     * Show drop down on click of dropdown icon
     *
     * @param view dropdown imageview
     */
    private void showDropDownWindow(View view, int position, GradedCard gradedCard) {
        // Window coordinates of the icon; the popup is placed 350 px left of and 30 px below its
        // top-left corner. The OpenCV Point only holds the pair, and its double fields are why the
        // offsets are cast to int.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Point p = new Point();
        p.x = location[0];
        p.y = location[1];
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the collection_popup_window layout
        View rootView = inflater.inflate(R.layout.collection_popup_window, null);
        // Focusable popup sized to its content; the last argument makes it take focus.
        final PopupWindow popup = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.showAtLocation(view, Gravity.NO_GRAVITY, (int) (p.x + -350), (int) (p.y + 30));
        TextView popupOptionTextView = popup.getContentView().findViewById(R.id.collection_popup_textview_delete_from_collection);
        // The popup is dismissed before the delete request so it does not stay on screen while the
        // request runs.
        popupOptionTextView.setOnClickListener(v -> {
            popup.dismiss();
            deleteCollectionTask(gradedCard);
        });
    }

    /**
     * Update UI elements
     */
    private void updateUI(boolean flag) {
        // true shows the normal shadow and hides the big one; false does the reverse. The timer
        // alternates the two to follow the bouncing ball.
        if (flag) {
            mNormalShadowImageView.setVisibility(View.VISIBLE);
            mBigShadowImageView.setVisibility(View.GONE);
        } else {
            mNormalShadowImageView.setVisibility(View.GONE);
            mBigShadowImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the card list from the server response
     *
     */
    private void updateUI(GetGradedCardsResponseInfo info) {
        // The answer can arrive after the activity has gone, when the views must not be touched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Only a successful answer with at least one card counts as a page; a null, failed or
        // empty answer is treated as the end of the list.
        if (info != null && info.success && info.data.cards != null && info.data.cards.size() > 0) {
            // Page 1 replaces the list instead of extending it. Example: after pages 1 and 2 (20
            // cards) mPageNumber is 3; a resume sets it to 1, and the answer clears the list, adds
            // 10 cards and moves to page 2.
            if (mPageNumber == 1) {
                mCollectionCards.clear();
            }
            // The page number advances only when cards arrived, so a failed or empty page is not
            // skipped.
            mPageNumber += 1;
            mCollectionCards.addAll(info.data.cards);
            mCollectionAdapter.setGradedCards(mCollectionCards);
            mNoCardView.setVisibility(View.GONE);
            mAddCardImageView.setVisibility(View.GONE);
            mCardCollectionsRecyclerView.setVisibility(View.VISIBLE);
            mAddNewCardButton.setVisibility(View.VISIBLE);
        } else {
            // Blocks further scroll requests until resetData runs on the next resume.
            isLastPage = true;
            // The no-cards view appears only when nothing at all is loaded; an empty later page
            // leaves the existing list as it is.
            if (mCollectionCards.size() == 0) {
                mCollectionAdapter.setGradedCards(mCollectionCards);
                mCardCollectionsRecyclerView.setVisibility(View.GONE);
                mAddNewCardButton.setVisibility(View.GONE);
                mNoCardView.setVisibility(View.VISIBLE);
                mAddCardImageView.setVisibility(View.VISIBLE);
                // Runs after the no-cards view is made visible, which startBallAnimation checks
                // first.
                startBallAnimation();
            }
        }
    }

    /**
     * Schedule
     */
    private void scheduleTimer() {
        // The task runs on the Timer's own thread every 600 ms, starting at once; view changes are
        // posted to the UI thread. mCount 1 shows the normal shadow, 2 the big one, and so on.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mCount++;
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    if (mCount% 2 == 0) {
                        updateUI(false);
                    } else {
                        updateUI(true);
                    }
                });

            }
        }, 0, 600);
    }

    /**
     * Cancel schedule timer
     */
    private void cancelTimer() {
        // Does nothing when no timer is running, so onPause and onAnimationEnd can both call it.
        // mCount goes back to 0 so the next timer starts again from the normal shadow.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mCount = 0;
        }
    }

    /**
     * Start ball animation
     */
    public void startBallAnimation() {
        // Leaves the ball still when the no-cards view is not showing.
        if (mNoCardView.getVisibility() != View.VISIBLE){
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(mBallImageView.getContext(),R.anim.bounce);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "onAnimationStart()");
                // The shadow timer lives exactly as long as the bounce animation: created when it
                // starts and cancelled when it ends.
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
        mBallImageView.startAnimation(animation);
    }

    /**
     * Get collection cards
     *
     */
    private void getCollectionCardsTask() {
        // Offline, the call returns without a message and leaves isLoading and the spinner
        // unchanged.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        isLoading = true;
        // Numbers this request; onSuccess compares it with mCardsRequest to ignore answers
        // overtaken by a newer request.
        final int request = ++mCardsRequest;
        // The spinner shows for later pages or when nothing is listed; a page-1 refresh over
        // existing cards runs without it.
        if (mPageNumber != 1 || mCollectionCards.size() <= 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        CollectionController.getInstance().executeGetCollectionCardsTask(TAG, mPageNumber, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                // A stale answer is dropped without touching isLoading or the spinner, which
                // belong to the newer request.
                if (request != mCardsRequest) {
                    return;
                }
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                if (responseInfo instanceof GetGradedCardsResponseInfo) {
                    GetGradedCardsResponseInfo collectionCardsResponseInfo = (GetGradedCardsResponseInfo) responseInfo;
                    updateUI(collectionCardsResponseInfo);
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                // Errors are not checked against mCardsRequest; isLoading is cleared and the page
                // number is unchanged, so the next scroll to the end retries the same page.
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                // Error code 106 gets a dialog whose button opens the welcome screen; any other
                // code only shows the message.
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
     * Delete card from collection
     */
    private void deleteCollectionTask(final GradedCard gradedCard) {
        // Nothing is sent for a missing card, a card with an empty id, or a fragment whose
        // activity is gone.
        if (gradedCard == null || TextUtils.isEmpty(gradedCard.id) || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        // The spinner is shown first and hidden again at once when offline, without a message.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        CollectionController.getInstance().executeDeleteCollectionTask(TAG, gradedCard.id, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                mProgressBar.setVisibility(View.GONE);
                // Holds for any non-null answer, so only a null answer skips the removal.
                if (responseInfo instanceof BaseResponseInfo) {
                    // Removes the card by GradedCard.equals and redraws the whole list; the
                    // no-cards view is not reconsidered here.
                    mCollectionCards.remove(gradedCard);
                    mCollectionAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity().getApplicationContext(), responseInfo.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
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
     * Move collection card
     */
    private void moveCollectionTask(String collectionId, int position) {
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        MoveCardRequestInfo moveCardInfo = new MoveCardRequestInfo();
        // toIndex is the adapter position the card was dragged to.
        moveCardInfo.toIndex = position;
        CollectionController.getInstance().executeMoveCollectionCard(TAG, collectionId, moveCardInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {
                // nothing to do on success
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
}
