/*
 * Lists pending cards in a paged RecyclerView and shows an animated empty state when there are
 * none. initUI wires the list and a scroll listener and requests page 1. Each request goes through
 * CardController, and its success callback passes the response to
 * updateUI(GetPendingCardsResponseInfo), which either appends the cards and advances mPageNumber
 * or marks the last page. isLoading and isLastPage are shared between the scroll listener and the
 * callbacks; they keep a second request from starting while one runs and stop requests after an
 * empty page. In the empty state, a bounce animation on the ball drives a Timer that alternates
 * two shadow images until the animation ends or the fragment pauses.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.PendingGradedCardsAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.GetPendingCardsResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.Views.IGetPendingGradedCardsView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PendingCardFragment extends Fragment {

    private static final int VERTICAL_ITEM_SPACE = 60;
    private static final String TAG = "PendingCardFragment";
    /**
     * The scroll listener compares the item count against this; a list shorter than this is
     * treated as a single page and never asks for more.
     */
    public static final int PAGE_SIZE = 10;

    private View mNoCardView;
    private ImageView mNormalShadowImageView;
    private ImageView mBigShadowImageView;
    private ImageView mBallImageView;
    private Timer mTimer;

    private RecyclerView mPendingCardsRecyclerView;
    private PendingGradedCardsAdapter mPendingGradedCardAdapter;
    /**
     * Accumulates every page loaded so far and is passed to the adapter after each append.
     */
    private List<Card> mPendingGradedCards = new ArrayList<>();
    private boolean isLoading;
    private boolean isLastPage;
    private ProgressBar mProgressBar;

    /**
     * Next page to request; starts at 1 and advances only after a page that holds at least one
     * card.
     */
    private int mPageNumber = 1;
    /**
     * Tick counter of the shadow timer; its parity picks which shadow is shown, and cancelTimer
     * resets it to 0.
     */
    private int mCount;

    public PendingCardFragment() {
        // Required empty public constructor
    }


    public static PendingCardFragment newInstance() {
        return new PendingCardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_card, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        mProgressBar = view.findViewById(R.id.progress_circular);
        mBallImageView = view.findViewById(R.id.no_cards_imageview_ball);

        mNoCardView = view.findViewById(R.id.no_cards_view_pending_cards);
        mNormalShadowImageView = view.findViewById(R.id.no_card_imageview_normal_shadow);
        mBigShadowImageView = view.findViewById(R.id.no_card_imageview_big_shadow);

        TextView noCardTitle = mNoCardView.findViewById(R.id.no_cards_textview_title);
        noCardTitle.setText(getString(R.string.no_cards_no_pending_card_label));
        TextView noCardSubtitle = mNoCardView.findViewById(R.id.no_cards_textview_subtitle);
        noCardSubtitle.setText(R.string.no_cards_submitted_cards_under_review_will_be_shown_here_label);

        mPendingCardsRecyclerView = view.findViewById(R.id.pending_cards_recyclerview_pending_cards);
        mPendingCardsRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mPendingCardsRecyclerView.setLayoutManager(linearLayoutManager);
        mPendingCardsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        mPendingGradedCardAdapter = new PendingGradedCardsAdapter(getActivity(), mPendingGradedCards);
        mPendingCardsRecyclerView.setAdapter(mPendingGradedCardAdapter);
        mPendingCardsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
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

                // Fetch the next page only when no request is running, the last page is not
                // reached and the last item is visible. Example: with 10 items, first visible
                // position 6 and 4 visible, 6 + 4 = 10 >= 10, so page 2 is requested.
                // findFirstVisibleItemPosition returns -1 when nothing is laid out, and the >= 0
                // check excludes that case.
                if(!isLoading && !isLastPage) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        if (totalItemCount >= PAGE_SIZE) {
                            getGradedPendingCardsTask();
                        }
                    }
                }
            }
        });
        // Loads the first page as soon as the views exist.
        getGradedPendingCardsTask();
    }

    /**
     * true shows the normal shadow and hides the big one; false does the reverse.
     */
    private void updateUI(boolean isShow) {
        if (isShow) {
            mNormalShadowImageView.setVisibility(View.VISIBLE);
            mBigShadowImageView.setVisibility(View.GONE);
        } else {
            mNormalShadowImageView.setVisibility(View.GONE);
            mBigShadowImageView.setVisibility(View.VISIBLE);
        }
    }

    private void scheduleTimer() {
        mTimer = new Timer();
        // The task runs on the Timer's background thread with no initial delay and a 600 ms
        // period, so view changes are posted to the UI thread. Tick 1 is odd and shows the normal
        // shadow, tick 2 shows the big one, and the two swap every 600 ms.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mCount++;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCount % 2 == 0) {
                            updateUI(false);
                        } else {
                            updateUI(true);
                        }
                    }
                });
            }
        }, 0, 600);
    }

    /**
     * Does nothing when no timer exists; otherwise it stops the timer and resets the count, so the
     * next run starts again from the normal shadow.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mCount = 0;
        }
    }

    public void startBallAnimation() {
        // Animates only while the empty-state view is shown. The timer starts with the animation
        // and stops when it ends, so the shadow swapping lasts exactly as long as the bounce.
        if(mNoCardView.getVisibility() != View.VISIBLE) return;
        Animation bounceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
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

    private void updateUI(GetPendingCardsResponseInfo responseInfo) {
        // A response counts as a page only if it is non-null, successful and has a non-empty card
        // list. Anything else marks the last page, so scrolling stops requesting.
        if (responseInfo != null && responseInfo.success && responseInfo.data.cards != null && responseInfo.data.cards.size() > 0) {
            mNoCardView.setVisibility(View.GONE);
            mPendingCardsRecyclerView.setVisibility(View.VISIBLE);
            mPageNumber += 1;
            mPendingGradedCards.addAll(responseInfo.data.cards);
            mPendingGradedCardAdapter.setPendingCardsList(mPendingGradedCards);
        } else {
            isLastPage = true;
            // The empty state appears only when no card has been loaded at all; an empty later
            // page leaves the existing list on screen.
            if (mPendingGradedCards.size() == 0) {
                mPendingGradedCardAdapter.setPendingCardsList(mPendingGradedCards);
                mNoCardView.setVisibility(View.VISIBLE);
                startBallAnimation();
                mPendingCardsRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the normal shadow and stops both the timer and the bounce so neither keeps
        // running while paused.
        if (mNoCardView.getVisibility() == View.VISIBLE) {
            updateUI(true);
            cancelTimer();
            mBallImageView.clearAnimation();
        }
    }

    private void getGradedPendingCardsTask() {

        // Without a connection nothing is requested and isLoading stays false, so a later scroll
        // can try again; the empty state is not shown in this case.
        if(!CommonUtils.isInternetAvailable(getActivity())) return;

        // Set before the request so the scroll listener cannot start another one until a callback
        // clears it.
        isLoading = true;
        mProgressBar.setVisibility(View.VISIBLE);
        CardController.getInstance().executeGetPendingGradedCardsTask(TAG, mPageNumber, new IGetPendingGradedCardsView() {
            @Override
            public void onGetPendingGradedCardsSuccess(GetPendingCardsResponseInfo responseInfo) {
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                updateUI(responseInfo);
            }

            @Override
            public void onGetPendingGradedCardsError(int errorCode, String message) {
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                // For error code 106, the dialog's button opens the welcome activity; every other
                // error only shows the message.
                if(errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), message, new AlertDialogClickListener() {
                        @Override
                        public void onClickListener() {
                            CommonUtils.openWelcomeActivity(getActivity());
                        }
                    });
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), message);
                }
            }
        });
    }

}
