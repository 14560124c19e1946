/*
 * Shows saved payment cards in a RecyclerView, one row per card with its last four digits, its
 * expiry month and two-digit year, and a row of masked-digit dots. The list comes from the
 * constructor or from setCardsList, which also sets whether a tap on a row opens
 * UpdatePaymentMethodActivity. onBindViewHolder reads both fields each time a row is bound, so
 * after a call to setCardsList every row is redrawn under the new flag.
 */
package com.brimetra.cardassessor.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.UpdatePaymentMethodActivity;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {

    /**
     * Holds the views of one layout_payment_method_item row, looked up once when the row is
     * inflated so binding does not search the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mCardLastDigitsTextvView;
        public TextView mExpiryDateTextView;
        public LinearLayout mDotsLinearLayout;
        public View mView;

        public MyViewHolder(View view) {
            super(view);
            mView = view;
            mCardLastDigitsTextvView = itemView.findViewById(R.id.payment_method_textview_card_last_digits);
            mExpiryDateTextView = itemView.findViewById(R.id.payment_method_textview_expiry_date);
            mDotsLinearLayout = itemView.findViewById(R.id.payment_method_linearlayout_dots);
        }
    }

    private List<GetSavedPaymentCardsResponseInfo.Cards> mCardsList;
    private Context mContext;
    /**
     * Stays false until setCardsList sets it, so rows bound from the constructor's list never
     * respond to taps.
     */
    private boolean mCaneBeUpdated;

    /**
     * The list must be non-null, since getItemCount and onBindViewHolder call into it directly.
     */
    public CardAdapter(Context context, List<GetSavedPaymentCardsResponseInfo.Cards> cardsList) {
        this.mCardsList = cardsList;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_payment_method_item, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Replaces the list and the tap flag together, then has every row rebound, so the new flag
     * also reaches rows already on screen.
     */
    public void setCardsList(List<GetSavedPaymentCardsResponseInfo.Cards> cardsList, boolean caneBeUpdated) {
        mCardsList = cardsList;
        mCaneBeUpdated = caneBeUpdated;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final GetSavedPaymentCardsResponseInfo.Cards card = mCardsList.get(position);
        holder.mCardLastDigitsTextvView.setText(card.card.last4);
        // Only the last two digits of the year go into the format string: expYear 2027 gives 27,
        // while the month is passed unchanged.
        String expiryDate = mContext.getString(R.string.create_profile_expiry_date_label, card.card.expMonth, (card.card.expYear % 100));
        holder.mExpiryDateTextView.setText(expiryDate);
        addDots(holder.mDotsLinearLayout);

        // The listener is attached only when the flag is true. Binding with the flag false removes
        // the one a recycled row may still hold.
        if (mCaneBeUpdated) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUpdateCardActivity(mContext, card);
                }
            });
        } else {
            holder.mView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mCardsList.size();
    }

    /**
     * Starts UpdatePaymentMethodActivity with the card under "CARD_DETAILS_KEY", which the
     * receiving screen must read under the same key; putExtra accepts the card only because its
     * type is Parcelable or Serializable.
     */
    public void openUpdateCardActivity(Context context, GetSavedPaymentCardsResponseInfo.Cards cardDetails) {
        Intent intent = new Intent(context, UpdatePaymentMethodActivity.class);
        intent.putExtra("CARD_DETAILS_KEY", cardDetails);
        context.startActivity(intent);
    }

    // Masked card digits, shown as groups of four dots
    private void addDots(LinearLayout dotsLayout) {
        // Twelve dots in all: the wider margin before indexes 4 and 8 splits them into three
        // groups.
        int numberOfDots = 12;

        TextView[] dots = new TextView[numberOfDots];
        // Rows are recycled, so the old dots are removed first; without this each bind would add
        // twelve more.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            if (i == 0) {
                params.setMargins(5, 0, 0, 0);
            } else {
                // Indexes 4 and 8 get a left margin of CommonUtils.dpToPx(13); every other dot,
                // index 0 included, gets a 5-pixel margin.
                if ((i % 4) == 0) {
                    params.setMargins(CommonUtils.dpToPx(13), 0, 0, 0);
                } else {
                    params.setMargins(5, 0, 0, 0);
                }
            }
            dots[i] = new TextView(mContext);
            dots[i].setText(Html.fromHtml("&#9679;"));
            dots[i].setTextSize(15);
            dots[i].setTextColor(mContext.getResources().getColor(R.color.white));
            dots[i].setLayoutParams(params);

            dotsLayout.addView(dots[i]);
        }
    }
}
