/*
 * Shows chat messages in a RecyclerView, one row per message with the sender's picture, name and
 * message text; rows have no click handling. setLiveChats replaces the list and redraws every row.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Model.RequestModel.LiveChatInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class LiveChatsAdapter extends RecyclerView.Adapter<LiveChatsAdapter.LiveChatsViewHolder>
{
	private List<LiveChatInfo> mLiveChats;
	private final Activity mContext;

	public LiveChatsAdapter(Activity context, List<LiveChatInfo> items)
	{
		mContext = context;
		mLiveChats = items;
	}

	@Override
	public LiveChatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_live_chat_item, parent, false);
		return new LiveChatsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final LiveChatsViewHolder holder, final int position)
	{
		LiveChatInfo chat = mLiveChats.get(position);
		// 30dp is converted to pixels, for example 90 px at a 3x screen density, and passed as
		// both the width and the height of the requested picture.
		int pixelValue = CommonUtils.dpToPx(30);
		// The URL is the fixed public media base plus userImageUrl; by Java string concatenation a
		// null path becomes the text "null" in the URL.
		CommonUtils.loadImage(mContext, holder.mProfilePicImageView, "https://media.example/public/" + chat.userImageUrl, pixelValue, pixelValue);
		holder.mUserNameTextView.setText(chat.userName);
		holder.mChatMessageTextView.setText(chat.chatMessage);
	}

	public void setLiveChats(List<LiveChatInfo> liveChats)
	{
		// The list is swapped rather than copied, so later edits to the passed list show up only
		// at the next redraw.
		this.mLiveChats = liveChats;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// The count follows the list set last, which must not be null.
		return mLiveChats.size();
	}

	public static class LiveChatsViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView mProfilePicImageView;
		public TextView mUserNameTextView;
		public TextView mChatMessageTextView;
		public View mView;

		public LiveChatsViewHolder(View view)
		{
			super(view);
			mView = view;
			mProfilePicImageView = view.findViewById(R.id.chat_item_imageview_userpic);
			mUserNameTextView = view.findViewById(R.id.chat_item_textview_username);
			mChatMessageTextView = view.findViewById(R.id.chat_item_textview_message);
		}
	}
}
