/*
 * Shows pending cards in a RecyclerView, each row with the card's front image, first player name,
 * brand and year. A delete icon hands the row's position and card to an optional listener. The
 * adapter removes nothing itself: the list changes only through setPendingCardsList, which redraws
 * every row. openUpdateCardActivity starts the payment update screen and does not use the
 * adapter's list.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.UpdatePaymentMethodActivity;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class PendingCardAdapter extends RecyclerView.Adapter<PendingCardAdapter.MyViewHolder> {

	private List<Card> mPendingCards;
	private Activity mContext;
	/**
	 * May be null; delete taps are then ignored.
	 */
	private OnDeleteCardListener onDeleteCardListener;

	public PendingCardAdapter(Activity context, List<Card> cards, OnDeleteCardListener listener) {
		mPendingCards = cards;
		mContext = context;
		this.onDeleteCardListener = listener;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pending_card_item, parent, false);
		return new MyViewHolder(view);
	}

	public void setPendingCardsList(List<Card> cards) {
		this.mPendingCards = cards;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		final Card card = mPendingCards.get(position);
		// The image URL is the fixed public media base plus the card's front path, loaded without
		// a placeholder.
		CommonUtils.loadImageWithoutPlaceholder(mContext, holder.mCardImageView, "https://media.example/public/" + card.front);
		// Only the first player name is shown, and playerNames must hold at least one entry or
		// get(0) throws.
		holder.mPlayerNameTextView.setText(card.playerNames.get(0));
		holder.mBrandNameTextView.setText(card.brand);
		holder.mYearTextView.setText(card.year);
		// The position is captured at bind. It stays valid after the caller changes the list
		// through setPendingCardsList, because that rebinds all rows.
		holder.mDeleteCardImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onDeleteCardListener != null)
				{
					onDeleteCardListener.onDeleteCard(position, card);
				}
			}
		});

	}

	/**
	 * Sends the given payment card to the update screen under "CARD_DETAILS_KEY" and starts it
	 * with the passed context.
	 */
	public void openUpdateCardActivity(Context context, GetSavedPaymentCardsResponseInfo.Cards card) {
		Intent intent = new Intent(context, UpdatePaymentMethodActivity.class);
		intent.putExtra("CARD_DETAILS_KEY", card);
		context.startActivity(intent);
	}

	@Override
	public int getItemCount() {
		return mPendingCards.size();
	}

	public static class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView mPlayerNameTextView;
		public TextView mBrandNameTextView;
		public TextView mYearTextView;
		/**
		 * Private, but onBindViewHolder can still reach it because the enclosing class can access
		 * private members of its nested class.
		 */
		private ImageView mCardImageView;
		private ImageView mDeleteCardImageView;
		public View mView;

		public MyViewHolder(View view) {
			super(view);
			mView = view;
			mPlayerNameTextView = view.findViewById(R.id.pending_card_textview_playername);
			mBrandNameTextView = view.findViewById(R.id.pending_card_textview_brandname);
			mYearTextView = view.findViewById(R.id.pending_card_textview_year);
			mCardImageView = view.findViewById(R.id.pending_card_imageview_cardimage);
			mDeleteCardImageView = view.findViewById(R.id.pending_card_imageview_deletecard);
		}
	}

	/**
	 * Receives the tapped row's position and card. Acting on the delete is left to the
	 * implementer.
	 */
	public interface OnDeleteCardListener{
		void onDeleteCard(int position,Card card);
	}

}
