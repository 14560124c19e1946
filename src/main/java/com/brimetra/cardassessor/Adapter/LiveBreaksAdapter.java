/*
 * Shows a list of break entries in a RecyclerView, one row per entry with the seller picture,
 * seller id and title, and passes row taps to the caller. The constructor takes the starting list
 * and a click listener. setDillyBreaksList swaps in a new list and redraws every row. Each bind
 * builds the picture URL by appending the entry's sellerImageUrl to a fixed public media base.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class LiveBreaksAdapter extends RecyclerView.Adapter<LiveBreaksAdapter.DillBreakViewHolder>
{
    /**
     * The list the rows are read from. It is replaced as a whole by setDillyBreaksList and never
     * edited here, and it must not be null because getItemCount and bind call it directly.
     */
    private List<DillyBreakResponseInfo> mDillyBreaks;
    private final OnDillyLiveClickListener mListener;
    private final Activity mContext;

    public LiveBreaksAdapter(Activity context, List<DillyBreakResponseInfo> items, OnDillyLiveClickListener listener) {
        mContext = context;
        mListener = listener;
        mDillyBreaks = items;
    }

    @Override
    public DillBreakViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_breaks_item, parent, false);
        return new DillBreakViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DillBreakViewHolder holder, final int position)
    {
        // The entry is read by position from whichever list was set last, so the position must be
        // below that list's size.
        final DillyBreakResponseInfo dillyBreak = mDillyBreaks.get(position);

        CommonUtils.loadImage(mContext, holder.mProfilePicImageView, "https://media.example/public/" + dillyBreak.sellerImageUrl);

        holder.mUserNameTextView.setText(dillyBreak.sellerId);
        holder.mTitleTextView.setText(dillyBreak.title);

        // The listener gets the position captured at bind time. This stays correct after a swap
        // because setDillyBreaksList calls notifyDataSetChanged, which rebinds every row. The
        // listener is called without a null check, so the constructor needs a non-null one.
        holder.mView.setOnClickListener(view -> mListener.onItemClick(position, dillyBreak));
    }

    public void setDillyBreaksList(List<DillyBreakResponseInfo> dillyBreaks)
    {
        this.mDillyBreaks = dillyBreaks;
        notifyDataSetChanged();
    }

    public interface OnDillyLiveClickListener {
        void onItemClick(int position, DillyBreakResponseInfo item);
    }

    @Override
    public int getItemCount()
    {
        return mDillyBreaks.size();
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so each bind only sets their
     * content.
     */
    public static class DillBreakViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView mProfilePicImageView;
        public TextView mUserNameTextView;
        public TextView mTitleTextView;
        public View mView;

        public DillBreakViewHolder(View view) {
            super(view);
            mView = view;
            mProfilePicImageView = view.findViewById(R.id.live_breaks_imageview_userpic);
            mUserNameTextView = view.findViewById(R.id.live_breaks_textview_username);
            mTitleTextView = view.findViewById(R.id.live_breaks_textview_title);
        }
    }
}
