/*
 * Shows cards submitted for grading, each row with a thumbnail, first player name, brand, year and
 * how long ago the card was updated. The time text comes from parsing updatedAt with a pattern
 * that ends in milliseconds and a literal Z. CommonUtils turns that into a difference from now,
 * and a singular or plural label is chosen by the number. setPendingCardsList replaces the list
 * and redraws every row.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class PendingGradedCardsAdapter extends RecyclerView.Adapter<PendingGradedCardsAdapter.MyViewHolder> {

    private List<Card> mPendingGradedCards;
    private Activity mContext;

    public PendingGradedCardsAdapter(Activity context, List<Card> cards) {
        mPendingGradedCards = cards;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pending_graded_card_item, parent, false);
        return new MyViewHolder(view);
    }

    public void setPendingCardsList(List<Card> cards) {
        this.mPendingGradedCards = cards;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Card card = mPendingGradedCards.get(position);
        // Uses the card's thumbnail path, not its front image, with the fixed public media base in
        // front.
        CommonUtils.loadImageWithoutPlaceholder(mContext, holder.mCardImageView, "https://media.example/public/" + card.thumbnail);
        // playerNames must be non-empty because only entry 0 is read.
        holder.mPlayerNameTextView.setText(card.playerNames.get(0));
        holder.mBrandNameTextView.setText(card.brand);
        holder.mYearTextView.setText(card.year);

        // When updatedAt is empty or its timestamp is not positive, the time text stays empty, so
        // a recycled row does not keep the text it had before.
        holder.mSubmittedTimeTextView.setText("");
        if (!TextUtils.isEmpty(card.updatedAt)) {
            // updatedAt must match this exact pattern, including the T, three millisecond digits
            // and the trailing Z, for the text to be shown.
            long timestamp = CommonUtils.getTimestamp(card.updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (timestamp > 0) {
                long diffInTime = CommonUtils.getDifferentFromCurrentTime(timestamp);
                // A result of 1 or less, including 0, uses the singular label: 1 shows through the
                // day label. 2 and above use the plural label: 5 shows through the days label.
                if (diffInTime <= 1)
                    holder.mSubmittedTimeTextView.setText(mContext.getString(R.string.pending_graded_cards_submiited_time_day_label, diffInTime));
                else {
                    holder.mSubmittedTimeTextView.setText(mContext.getString(R.string.pending_graded_cards_submiited_time_days_label, diffInTime));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mPendingGradedCards.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mPlayerNameTextView;
        public TextView mBrandNameTextView;
        public TextView mYearTextView;
        private ImageView mCardImageView;
        /**
         * Reset and refilled on every bind from the card's updatedAt.
         */
        public TextView mSubmittedTimeTextView;
        public View mView;

        public MyViewHolder(View view) {
            super(view);
            mView = view;
            mPlayerNameTextView = view.findViewById(R.id.pending_graded_cards_textview_playername);
            mBrandNameTextView = view.findViewById(R.id.pending_graded_cards_textview_brand);
            mYearTextView = view.findViewById(R.id.pending_graded_cards_textview_year);
            mCardImageView = view.findViewById(R.id.pending_graded_cards_imageview_card);
            mSubmittedTimeTextView = view.findViewById(R.id.pending_graded_cards_textview_submitted_time_value);
        }
    }
}
