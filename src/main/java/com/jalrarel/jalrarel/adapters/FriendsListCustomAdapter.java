/*
 * Binds friend rows to a list, all using friends_list_item: a round profile picture, name, status,
 * last message and an unread count. getView fills one row's views from one FriendsListRow per
 * call. It takes the picture only from the row's file path and shows the count badge only when the
 * count is above zero. Fonts are loaded from the app's assets on every call.
 */
package com.jalrarel.jalrarel.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarel.jalrarel.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FriendsListCustomAdapter extends BaseAdapter{

	Context context;
	List<FriendsListRow> friendsListRows;
	
	public FriendsListCustomAdapter(Context context,List<FriendsListRow> friendsListRows){
		this.context=context;
		this.friendsListRows=friendsListRows;
	}

	@Override
	public int getCount(){
		return friendsListRows.size();
	}
	
	@Override
	public Object getItem(int position){
		return friendsListRows.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// Returns the first index of this same row object. FriendsListRow does not override
		// equals, so this is position unless the object also appears earlier.
		return friendsListRows.indexOf(friendsListRows.get(position));
	}	
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		LayoutInflater mInflater=(LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Every row shares one layout, so any recycled view fits. Only its child views are kept,
		// and they are looked up again below.
		if(convertView==null)
			convertView=mInflater.inflate(R.layout.friends_list_item,null);
		else{
			ViewHolder holder=(ViewHolder)convertView.getTag();
		}
		
		ViewHolder holder=new ViewHolder();
		
		holder.ivProfilePic=(CircleImageView)convertView.findViewById(R.id.iv_profile_pic);
		holder.tvUserStatus=(TextView)convertView.findViewById(R.id.tv_status);
		holder.tvFriendName=(TextView)convertView.findViewById(R.id.tv_friend_name);
		holder.tvLastMessage=(TextView)convertView.findViewById(R.id.tv_last_sent_or_received_message);
		holder.tvUnReadNumber=(TextView)convertView.findViewById(R.id.tv_number_of_unRead);
		
		FriendsListRow friendsListRow=friendsListRows.get(position);
		
		Typeface tfLight=Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Light.ttf");
		Typeface tfRegular=Typeface.createFromAsset(context.getAssets(),"fonts/roboto-regular.ttf");

		// getFilePath() must not be null: rows built with the Bitmap or image resource
		// constructors leave filePath unset, so length() would throw. An empty path shows the
		// layout's default picture.
		if(friendsListRow.getFilePath().length()>0)
			holder.ivProfilePic.setImageBitmap(BitmapFactory.decodeFile(friendsListRow.getFilePath()));
		else
			holder.ivProfilePic.setImageResource(R.drawable.nature);
		
		holder.tvLastMessage.setText(friendsListRow.getLastSentOrReceivedMessage());
		holder.tvLastMessage.setTypeface(tfLight);

		holder.tvUserStatus.setTypeface(tfLight);
		holder.tvUserStatus.setText(friendsListRow.getUserStatus());
		holder.tvFriendName.setText(friendsListRow.getFriendName());
		holder.tvFriendName.setTypeface(tfRegular);
		// A count of 3 shows "3". A count of 0 or less hides the badge, which also removes a count
		// left on a recycled view.
		if(friendsListRow.getUnReadNumber()>0){			
			holder.tvUnReadNumber.setText(String.valueOf(friendsListRow.getUnReadNumber()));
			holder.tvUnReadNumber.setVisibility(View.VISIBLE);
		}else{
			holder.tvUnReadNumber.setVisibility(View.GONE);
		}

		convertView.setTag(holder);
		
		return convertView;
	}
	
	/**
	 * Holds one row's child views; a new one is made and stored as the view's tag on each call.
	 */
	private class ViewHolder{
		CircleImageView ivProfilePic;
		TextView tvFriendName;
		TextView tvUnReadNumber;
		TextView tvUserStatus;
		TextView tvLastMessage;
	}	
}
