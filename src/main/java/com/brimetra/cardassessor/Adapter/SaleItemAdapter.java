/*
 * Shows sale items in a RecyclerView, one row per item, with a title and either a dollar price or
 * a sold label. Every row is inflated from the same layout. The background, typeface and text size
 * come from two adapter-wide settings that are read each time a row is bound. Tapping an unsold
 * row reports its position and item to the optional listener. setSaleItems swaps in a new list and
 * redraws every row.
 */
package com.brimetra.cardassessor.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Model.ResponseModel.SaleItemRequestInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.text.MessageFormat;
import java.util.List;

public class SaleItemAdapter extends RecyclerView.Adapter<SaleItemAdapter.SaleItemViewHolder> {

    /**
     * Class which represents the listener for the callbacks when a
     * recyclerview cell is selected.
     */
    public interface ItemClickListener
    {
        /**
         * The callback called when a recyclerview cell is selected.
         * @param position
         * @param modelInfo
         */
        void onItemClick(int position, SaleItemRequestInfo modelInfo);
    }

    /**
     * Held by reference and read directly by getItemCount and onBindViewHolder, so it must not be
     * null.
     */
    private List<SaleItemRequestInfo> mSaleItems;
    private Context mContext;
    private ItemClickListener mClickListener;

    /**
     * Defaults to true, so rows get a background unless this is turned off.
     */
    private boolean mIsItemBackgroundShown = true;
    /**
     * Stays 0 until setBackgroundLayout is called. Only positive ids are used, so 0 falls back to
     * the default rounded drawable.
     */
    private int mLayoutId;
    /**
     * The base constructor for the class
     * @param context
     * @param clickListener
     * @param saleItems
     */
    public SaleItemAdapter(Context context, ItemClickListener clickListener, List<SaleItemRequestInfo> saleItems)
    {
        mContext = context;
        mSaleItems = saleItems;
        mClickListener = clickListener;
    }

    /**
     * Leaves mClickListener null, so tapping a row does nothing.
     */
    public SaleItemAdapter(Context context, List<SaleItemRequestInfo> saleItems)
    {
        mContext = context;
        mSaleItems = saleItems;
    }

    /**
     * Neither setter triggers a rebind, so rows that are already bound keep their old styling
     * until they are bound again.
     */
    public void setIsItemBackgroundShown(boolean value) {
        mIsItemBackgroundShown = value;
    }

    public void setBackgroundLayout(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    public SaleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_sale_item, parent, false);
        return new SaleItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SaleItemViewHolder holder, final int position)
    {
        final SaleItemRequestInfo info = mSaleItems.get(position);

        if(mIsItemBackgroundShown) {
            if(mLayoutId > 0) {
                holder.mView.setBackgroundResource(mLayoutId);
            }
            else {
                holder.mView.setBackgroundResource(R.drawable.rounded_dark_grey_background);
            }
        }
        else {
            // With no background, the row also switches to the bold font and the big default text
            // size for both text views.
            holder.mView.setBackground(null);

            Typeface typeface = ResourcesCompat.getFont(mContext, R.font.poppins_bold);
            holder.mPriceTextView.setTypeface(typeface);
            holder.mTitleTextView.setTypeface(typeface);

            // getDimension returns pixels, while setTextSize(float) reads its argument as sp, so
            // the value is converted back first.
            float defaultTextSize = CommonUtils.pxToDp(mContext, mContext.getResources().getDimension(R.dimen.defaultTextSizeBig));
            holder.mPriceTextView.setTextSize(defaultTextSize);
            holder.mTitleTextView.setTextSize(defaultTextSize);
        }

        // A row counts as sold only when it has both a buyer id and a sold date; if either is
        // empty, the price is shown.
        if(!TextUtils.isEmpty(info.buyerId) && !TextUtils.isEmpty(info.soldDate))
        {
            holder.mPriceTextView.setText(R.string.sale_item_sold_title);
            holder.mPriceTextView.setTextColor(ContextCompat.getColor(mContext, R.color.grey5));
            holder.mTitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.grey5));
        }
        else
        {
            // The price is stored in cents, so 1250 becomes 12.5 before it is rounded to two
            // decimals and prefixed with a dollar sign.
            holder.mPriceTextView.setText(MessageFormat.format("${0}", CommonUtils.roundTwoDecimals(info.price/100.0f)));
            holder.mPriceTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            holder.mTitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        }
        holder.mTitleTextView.setText(info.itemName);

        // Uses the position captured at bind time. The check inside is the reverse of the sold
        // test above, so only unsold rows call back.
        holder.mView.setOnClickListener(view -> {
            if(mClickListener != null) {
                // Sold items are not clickable.
                if(TextUtils.isEmpty(info.buyerId) || TextUtils.isEmpty(info.soldDate)) {
                    mClickListener.onItemClick(position, info);
                }
            }
        });
    }

    /**
     * Every row is rebound, which also reapplies the current background and text settings.
     */
    public void setSaleItems(List<SaleItemRequestInfo> items) {
        mSaleItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return mSaleItems.size();
    }

    /**
     * The view holder for a sale item cell.
     */
    public static class SaleItemViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The view of the cell.
         */
        public View mView;

        /**
         * The title textview of the cell.
         */
        public TextView mTitleTextView;

        /**
         * The price textview of the cell.
         */
        public TextView mPriceTextView;

        /**
         * Looks up the title and price views once, so binding does not search the hierarchy again.
         */
        public SaleItemViewHolder(View v)
        {
            super(v);
            this.mView = v;
            mTitleTextView = v.findViewById(R.id.sale_item_textview_title);
            mPriceTextView = v.findViewById(R.id.sale_item_textview_price);

        }

    }


}
