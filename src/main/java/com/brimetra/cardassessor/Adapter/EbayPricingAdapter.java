/*
 * Lists eBay search results, one row per EbayCardResponseInfo, each with its large picture, its
 * title and its current selling price after a dollar sign. The list comes from the constructor or
 * from setCards, which replaces it and rebinds every row.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Model.ResponseModel.EbayCardResponseInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class EbayPricingAdapter extends RecyclerView.Adapter<EbayPricingAdapter.MyViewHolder> {

    /**
     * Must be non-null, since getItemCount reads its size directly.
     */
    private List<EbayCardResponseInfo> cards;
    private Activity mContext;

    public EbayPricingAdapter(Activity context, List<EbayCardResponseInfo> cards) {
        this.cards = cards;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_ebay_pricing_card_item, parent, false);

        return new MyViewHolder(itemView);
    }

    public void setCards(List<EbayCardResponseInfo> cards) {
        this.cards = cards;
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(EbayPricingAdapter.MyViewHolder holder, int position) {
        final EbayCardResponseInfo card = cards.get(position);
        // The image is loaded from the item's own pictureURLLarge value, not from a path built
        // here.
        CommonUtils.loadImageWithoutPlaceholder(mContext, holder.mCardImageView, card.pictureURLLarge);
        holder.mTitleTextView.setText(card.title);
        // %s prints the price in its string form, so a value whose string form is 12.5 shows as
        // "$12.5", and a null price shows as "$null".
        holder.mPriceTextView.setText(String.format("$%s", card.sellingStatus.currentPrice));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Holds one layout_ebay_pricing_card_item row's views, found once when the row is inflated.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        private ImageView mCardImageView;
        public TextView mPriceTextView;
        public TextView mTitleTextView;

        public MyViewHolder(View view) {
            super(view);
            mView = view;
            mCardImageView = itemView.findViewById(R.id.ebay_pricing_imageview_card);
            mPriceTextView = itemView.findViewById(R.id.ebay_pricing_textview_current_price_value);
            mTitleTextView = itemView.findViewById(R.id.ebay_pricing_textview_card_name_value);
        }
    }
}
