/*
 * Lists graded cards, each row showing the front image, first player name, brand, year and the
 * time since the card was last updated, and lets rows be reordered by drag. Tapping a row opens
 * GradedCardActivity for that card, while dropdown taps and completed drags go to the
 * ItemClickListener. ItemMoveCallback calls onRowSelected, then onRowMoved for each step, then
 * onRowClear. mFromPosition and mToPosition carry the drag across those calls, with -1 meaning no
 * move yet.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.GradedCardActivity;
import com.brimetra.cardassessor.CustomUIViews.ItemMoveCallback;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.Collections;
import java.util.List;

public class GradedCardsAdapter extends RecyclerView.Adapter<GradedCardsAdapter.GradedCardViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {

    /**
     * Holds one layout_graded_card_item row's views, found once when the row is inflated.
     */
    public static class GradedCardViewHolder extends RecyclerView.ViewHolder {
        public TextView mPlayerNameTextView;
        public TextView mBrandNameTextView;
        public TextView mYearTextView;
        private final ImageView mCardImageView;
        public TextView mSubmittedTimeValueTextView;
        public View mView;
        private final ImageView mDropDownImageView;

        public GradedCardViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mPlayerNameTextView = itemView.findViewById(R.id.graded_cards_textview_playername);
            mBrandNameTextView = itemView.findViewById(R.id.graded_cards_textview_brand);
            mYearTextView = itemView.findViewById(R.id.graded_cards_textview_year);
            mCardImageView = itemView.findViewById(R.id.graded_cards_imageview_card);
            mSubmittedTimeValueTextView = itemView.findViewById(R.id.graded_cards_textview_submitted_time_value);
            mDropDownImageView = itemView.findViewById(R.id.graded_cards_imageview_dropdown);
        }
    }

    /**
     * Reports drags and dropdown taps to the screen that owns the list; it may be null, and then
     * both events are dropped.
     */
    public interface ItemClickListener {
        void onItemMoved(int fromPosition, int toPosition, GradedCard gradedCard);
        void onDropdownClicked(int position, GradedCard gradedCard);
    }

    private static final String TAG = GradedCardsAdapter.class.getSimpleName();

    /**
     * Both are -1 between drags; only onRowMoved sets them and only onRowClear resets them.
     */
    private int mFromPosition = -1;
    private int mToPosition = -1;

    private List<GradedCard> mGradedCards;
    private final Activity mContext;
    private final ItemClickListener mItemClickListener;

    public GradedCardsAdapter(final Activity context, List<GradedCard> gradedCards, ItemClickListener itemClickListener) {
        this.mGradedCards = gradedCards;
        this.mContext = context;
        mItemClickListener = itemClickListener;
    }

    @Override
    public GradedCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_graded_card_item, parent, false);

        return new GradedCardViewHolder(itemView);
    }

    /**
     * Replaces the list and rebinds all rows; later drags reorder this new list in place.
     */
    public void setmGradedCards(List<GradedCard> gradedCards) {
        mGradedCards = gradedCards;
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(final GradedCardViewHolder holder, int position) {
        final GradedCard gradedCard = mGradedCards.get(position);
        CommonUtils.loadImageWithoutPlaceholder(mContext, holder.mCardImageView, "https://media.cardstore.example/public/" + gradedCard.front);
        // Only the first player name is shown, so playerNames must hold at least one entry.
        holder.mPlayerNameTextView.setText(gradedCard.playerNames.get(0));
        holder.mBrandNameTextView.setText(gradedCard.brand);
        holder.mYearTextView.setText(gradedCard.year);

        // When updatedAt is empty or does not give a positive time, the label stays empty.
        holder.mSubmittedTimeValueTextView.setText("");
        if (!TextUtils.isEmpty(gradedCard.updatedAt)) {
            // The pattern takes three millisecond digits and a literal trailing Z, so text in any
            // other form must come back from CommonUtils.getTimestamp as zero or less to leave the
            // label empty.
            long timeInMilliseconds = CommonUtils.getTimestamp(gradedCard.updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (timeInMilliseconds > 0) {
                long days = CommonUtils.getDifferentFromCurrentTime(timeInMilliseconds);
                // The day label is used for 0 or 1 and the days label for anything larger: a
                // result of 1 fills the first string and 5 fills the second, each with the number.
                if (days <= 1) {
                    holder.mSubmittedTimeValueTextView.setText(mContext.getString(R.string.pending_graded_cards_submiited_time_day_label, days));
                } else {
                    holder.mSubmittedTimeValueTextView.setText(mContext.getString(R.string.pending_graded_cards_submiited_time_days_label, days));
                }
            }
        }

        // The listener is set on each bind and replaces the one a recycled row held, so a tap
        // opens the card bound last.
        holder.mView.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, GradedCardActivity.class);
            // GradedCardActivity must read the card under the same "GRADE_CARD_INFO_KEY" key.
            intent.putExtra("GRADE_CARD_INFO_KEY", gradedCard);
            mContext.startActivity(intent);
        });

        holder.mDropDownImageView.setOnClickListener(view -> {
            if (null == mItemClickListener) {
                return;
            }
            // The position is read at click time because drags move rows without rebinding them,
            // which leaves the bound position stale; it can be RecyclerView.NO_POSITION while a
            // layout is pending.
            mItemClickListener.onDropdownClicked(holder.getAdapterPosition(), gradedCard);
        });
    }

    @Override
    public int getItemCount() {
        return mGradedCards.size();
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Adjacent swaps carry the card to its new index: a move from 4 to 1 swaps 4 and 3, then 3
        // and 2, then 2 and 1, so the card ends at 1 and the three cards it passed each move one
        // place later.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mGradedCards, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mGradedCards, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
        // A drag across several rows calls this once per step: the first step's start is kept as
        // the drag's start, and each step's end as its end, for onRowClear.
        if (mFromPosition == -1) {
            mFromPosition = fromPosition;
        }
        mToPosition = toPosition;
        Log.d(TAG, "onRowMoved - fromPosition:" + fromPosition + "&toPosition:" + toPosition);
    }

    @Override
    public void onRowSelected(RecyclerView.ViewHolder myViewHolder) {
        Log.d(TAG, "onRowSelected");
        // The cast holds only for holders this adapter created; the grey stays until onRowClear.
        GradedCardViewHolder viewHolder = (GradedCardViewHolder) myViewHolder;
        viewHolder.mView.setBackgroundColor(Color.GRAY);
    }

    @Override
    public void onRowClear(RecyclerView.ViewHolder myViewHolder) {
        Log.d(TAG, "onRowClear - fromPosition:" + mFromPosition + "&toPosition:" + mToPosition);
        GradedCardViewHolder viewHolder = (GradedCardViewHolder) myViewHolder;
        viewHolder.mView.setBackgroundResource(R.drawable.rounded_dark_grey_background);

        // The drag ends here, so its positions are cleared for the next one. Nothing is reported
        // when the row ended where the drag started, when no move was recorded, or without a
        // listener.
        int fromPosition = mFromPosition;
        int toPosition = mToPosition;
        mFromPosition = -1;
        mToPosition = -1;
        // Example: steps from 0 to 1 and then 1 to 2 report (0, 2) with the card now at index 2;
        // steps from 0 to 1 and then 1 to 0 report nothing.
        if (fromPosition == toPosition || fromPosition == -1 || toPosition == -1 || null == mItemClickListener) {
            return;
        }
        // After the swaps, the card at toPosition is the one that was moved.
        mItemClickListener.onItemMoved(fromPosition, toPosition, mGradedCards.get(toPosition));
    }
}
