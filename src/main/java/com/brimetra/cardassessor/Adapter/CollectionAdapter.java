/*
 * Lists graded cards in a collection, showing each card's front image, first player name, brand
 * and year, and lets rows be reordered by drag. ItemMoveCallback drives the drag through the
 * ItemTouchHelperContract methods. onRowSelected greys the row, onRowMoved reorders the list once
 * per step, and onRowClear restores the background and reports the whole move to the
 * ItemClickListener. mFromPosition and mToPosition carry the drag from its first step to
 * onRowClear, with -1 meaning no move yet.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.CustomUIViews.ItemMoveCallback;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.Collections;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {

    private static final String TAG = CollectionAdapter.class.getSimpleName();

    /**
     * Both are -1 between drags; only onRowMoved sets them and only onRowClear resets them.
     */
    private int mFromPosition = -1;
    private int mToPosition = -1;

    public static class CollectionViewHolder extends RecyclerView.ViewHolder {

        private final TextView mPlayerNameTextView;
        private final TextView mBrandNameTextView;
        private final TextView mYearTextView;
        private final ImageView mCardImageView;
        private final ImageView mDropDownImageView;
        private final View mView;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mPlayerNameTextView = itemView.findViewById(R.id.collection_card_item_textview_playername);
            mBrandNameTextView = itemView.findViewById(R.id.collection_card_item_textview_brand);
            mYearTextView = itemView.findViewById(R.id.collection_card_item_textview_year);
            mCardImageView = itemView.findViewById(R.id.collection_card_item_imageview_card);
            mDropDownImageView = itemView.findViewById(R.id.collection_card_item_imageview_dropdown);
        }
    }

    /**
     * Receives the final result of a drag and each tap on the dropdown icon; the listener may be
     * null, and then both are ignored.
     */
    public interface ItemClickListener {
        void onItemMoved(int fromPosition, int toPosition, GradedCard gradedCard);
        void onDropdownIconClick(View view, int position, GradedCard gradedCard);
    }

    private List<GradedCard> mGradedCards;
    private final Activity mContext;
    private final ItemClickListener mItemClickListener;

    public CollectionAdapter(final Activity context, List<GradedCard> gradedCards, ItemClickListener itemClickListener) {
        this.mGradedCards = gradedCards;
        this.mContext = context;
        mItemClickListener = itemClickListener;
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_collection_card_item, parent, false);

        return new CollectionViewHolder(itemView);
    }

    /**
     * Replaces the list and rebinds every row; later drags reorder this new list in place.
     */
    public void setGradedCards(List<GradedCard> gradedCards) {
        mGradedCards = gradedCards;
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(final CollectionViewHolder holder, final int position) {
        final GradedCard gradedCard = mGradedCards.get(position);
        CommonUtils.loadImageWithoutPlaceholder(mContext, holder.mCardImageView, "https://media.cardstore.example/public/" + gradedCard.front);
        // Only the first player name is shown, so playerNames must hold at least one entry.
        holder.mPlayerNameTextView.setText(gradedCard.playerNames.get(0));
        holder.mBrandNameTextView.setText(gradedCard.brand);
        holder.mYearTextView.setText(gradedCard.year);

        holder.mDropDownImageView.setOnClickListener(view -> {
            if (null == mItemClickListener) {
                return;
            }
            // The position is read at click time because drags move rows with notifyItemMoved
            // without rebinding them, which leaves the bound position stale; it can be
            // RecyclerView.NO_POSITION while a layout is pending.
            mItemClickListener.onDropdownIconClick(holder.mDropDownImageView, holder.getAdapterPosition(), gradedCard);
        });
    }

    @Override
    public int getItemCount() {
        return mGradedCards.size();
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Adjacent swaps carry the dragged card into place: a move from 1 to 3 swaps 1 and 2, then
        // 2 and 3, so the card ends at 3 and the two cards after it each move up one place.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mGradedCards, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mGradedCards, i, i - 1);
            }
        }

        // Must describe the same change the swaps made, so that RecyclerView animates the same
        // move.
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
        CollectionViewHolder viewHolder = (CollectionViewHolder) myViewHolder;
        // The cast holds only for holders this adapter created; the grey stays until onRowClear.
        viewHolder.mView.setBackgroundColor(Color.GRAY);
    }

    @Override
    public void onRowClear(RecyclerView.ViewHolder myViewHolder) {
        Log.d(TAG, "onRowClear - fromPosition:" + mFromPosition + "&toPosition:" + mToPosition);
        CollectionViewHolder viewHolder = (CollectionViewHolder) myViewHolder;
        // Replaces the grey set in onRowSelected with the row's usual drawable.
        viewHolder.mView.setBackgroundResource(R.drawable.rounded_dark_grey_background);

        // The drag ends here, so its positions are cleared for the next one. Nothing is reported
        // when the row ended where the drag started, when no move was recorded, or without a
        // listener.
        int fromPosition = mFromPosition;
        int toPosition = mToPosition;
        mFromPosition = -1;
        mToPosition = -1;
        // Example: steps from 2 to 3 and then 3 to 4 report (2, 4); steps from 2 to 3 and then 3
        // to 2 report nothing, since both ends are 2.
        if (fromPosition == toPosition || fromPosition == -1 || toPosition == -1 || null == mItemClickListener) {
            return;
        }
        // After the swaps, the card at toPosition is the one that was moved.
        mItemClickListener.onItemMoved(fromPosition, toPosition, mGradedCards.get(toPosition));
    }
}
