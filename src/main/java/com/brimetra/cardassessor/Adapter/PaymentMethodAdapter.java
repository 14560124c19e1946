/*
 * Lists saved payment cards in a RecyclerView and lets the user pick one. Each row shows a checked
 * or unchecked mark, the last four digits, the expiry as month and two-digit year, and twelve
 * masked dots. Tapping a row flips that card's isSelected flag and clears the flag on all other
 * cards, so after a tap at most one card is selected. getSelectedPaymentMethod reads the choice
 * back from the same flags. The selection is stored on the card objects themselves, so anyone
 * holding the same list sees it.
 */
package com.brimetra.cardassessor.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.UpdatePaymentMethodActivity;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.MyViewHolder> {

    /**
     * The cards, which also hold the selection state in their isSelected flags; setCardsList
     * replaces the whole list.
     */
    private List<GetSavedPaymentCardsResponseInfo.Cards> mPaymentMethods;
    private Context mContext;

    public PaymentMethodAdapter(Context context, List<GetSavedPaymentCardsResponseInfo.Cards> paymentMethods) {
        mPaymentMethods = paymentMethods;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_payment_method_item, parent, false);
        return new MyViewHolder(view);
    }

    public void setCardsList(List<GetSavedPaymentCardsResponseInfo.Cards> cards) {
        this.mPaymentMethods = cards;
        notifyDataSetChanged();
    }

    /**
     * Scans the cards in order and returns the first one marked selected. It returns null when
     * none is, for example after the user taps the selected card again and clears it.
     */
    public GetSavedPaymentCardsResponseInfo.Cards getSelectedPaymentMethod() {
        for (int i = 0; i < mPaymentMethods.size(); i++) {
            if (mPaymentMethods.get(i).isSelected) {
                return mPaymentMethods.get(i);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final GetSavedPaymentCardsResponseInfo.Cards card = mPaymentMethods.get(position);
        if(card.isSelected) {
            holder.mCardSelectionImageView.setImageResource(R.drawable.ic_check);
        } else {
            holder.mCardSelectionImageView.setImageResource(R.drawable.ic_non_check);
        }
        holder.mCardLastDigitsTextvView.setText(card.card.last4);
        // expYear % 100 keeps the last two digits, so 2027 becomes 27; the month is passed to the
        // format string unchanged.
        holder.mExpiryDateTextView.setText(mContext.getString(R.string.create_profile_expiry_date_label, card.card.expMonth, card.card.expYear % 100));
        // Done on every bind; it works for recycled rows because addDots clears the layout before
        // adding dots.
        addDots(holder.mDotsLinearLayout);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggle the tapped card and deselect all others
                int index = 0;
                // The position is the one captured at bind. The tapped card gets the opposite of
                // its current flag, so tapping the selected card deselects it and leaves nothing
                // selected. Every other card is set to false.
                for(GetSavedPaymentCardsResponseInfo.Cards paymentMethod: mPaymentMethods)
                {
                    if(index == position)
                    {
                        paymentMethod.isSelected = !card.isSelected;
                    }
                    else
                    {
                        paymentMethod.isSelected = false;
                    }
                    index++;
                }
                // A full redraw is needed because a tap can change the mark on any row, not just
                // the tapped one.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds twelve bullet TextViews in three groups of four. Dots 4 and 8 get a 12dp left margin
     * that opens a gap between groups. Dot 0 and the others get a raw 5 px margin.
     */
    private void addDots(LinearLayout layout) {
        TextView[] views = new TextView[12];
        LinearLayout.LayoutParams params;
        // Removes the previous dots first so that rebinding a recycled row does not add a second
        // set.
        layout.removeAllViews();
        for (int i = 0; i < 12; i++) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i != 0 && i % 4 == 0) {
                params.setMargins(CommonUtils.dpToPx(12), 0, 0, 0);
            } else {
                params.setMargins(5, 0, 0, 0);
            }
            views[i] = new TextView(mContext);
            views[i].setText(Html.fromHtml("&#9679;"));
            views[i].setTextSize(15);
            views[i].setTextColor(mContext.getResources().getColor(R.color.white));
            views[i].setLayoutParams(params);
            layout.addView(views[i]);
        }
    }

    /**
     * Opens the update screen with the card under "CARD_DETAILS_KEY". Intent.putExtra only accepts
     * such an object if the Cards type is Serializable or Parcelable.
     */
    public void openUpdateCardActivity(Context context, GetSavedPaymentCardsResponseInfo.Cards card)
    {
        Intent intent = new Intent(context, UpdatePaymentMethodActivity.class);
        intent.putExtra("CARD_DETAILS_KEY", card);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // The count follows the list set last, which must not be null.
        return mPaymentMethods.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mCardLastDigitsTextvView;
        public TextView mExpiryDateTextView;
        public ImageView mCardSelectionImageView;
        public LinearLayout mDotsLinearLayout;
        public View mView;

        public MyViewHolder(View view) {
            super(view);
            mView = view;
            mCardLastDigitsTextvView = view.findViewById(R.id.payment_method_textview_card_last_digits);
            mExpiryDateTextView = view.findViewById(R.id.payment_method_textview_expiry_date);
            mCardSelectionImageView = view.findViewById(R.id.payment_method_imageview_selection);
            mDotsLinearLayout = view.findViewById(R.id.payment_method_linearlayout_dots);
        }
    }
}
