/*
 * Binds a list of chat message rows to a ListView, choosing one of eight row layouts from each
 * row's view-type string. getItemViewType turns that string into a number. getView uses the number
 * to inflate a layout, look up the views it holds, and fill in text, delivery status, time and,
 * for image rows, a picture. Image rows keep a local file path in their message, and decodeUri
 * first reads the image's size, then decodes it with a sample size chosen from the screen size.
 * The adapter holds the list passed in, not a copy.
 */
package com.jalrarel.jalrarel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarel.jalrarel.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ChatWindowAdapter extends BaseAdapter{
	
	Context context;
	List<ChatWindowRow> chatWindowRows;
	
	public ChatWindowAdapter(Context context,List<ChatWindowRow> chatWindowRows){
		this.context=context;
		this.chatWindowRows=chatWindowRows;
	}	
	@Override
	public int getCount(){
		return chatWindowRows.size();
	}
	@Override
	public Object getItem(int position){
		return chatWindowRows.get(position);
	}
	@Override
	public long getItemId(int position){
		// Returns the first index holding this same row object. ChatWindowRow does not override
		// equals, so this is position unless the same object also sits earlier in the list.
		return chatWindowRows.indexOf(chatWindowRows.get(position));
	}
	@Override
	public int getItemViewType(int position){
		// Exact, case-sensitive matches map the eight known strings to 0 through 7. Anything else,
		// for example "sent video" or "sent audio", gives -1, which is
		// AdapterView.ITEM_VIEW_TYPE_IGNORE, so such rows are not recycled.
		return chatWindowRows.get(position).getViewType().equals("sent")?0:
			   (chatWindowRows.get(position).getViewType().equals("received")?1:
			   (chatWindowRows.get(position).getViewType().equals("sent image")?2:
			   (chatWindowRows.get(position).getViewType().equals("received image")?3:
			   (chatWindowRows.get(position).getViewType().equals("sent contact")?4:
			   (chatWindowRows.get(position).getViewType().equals("received contact")?5:
			   (chatWindowRows.get(position).getViewType().equals("sent location")?6:
			   (chatWindowRows.get(position).getViewType().equals("received location")?7:-1)))))));
	}
	@Override
	public int getViewTypeCount(){
		// Must match the eight values 0 to 7 returned above, since ListView keeps one recycle pool
		// per type and expects every type to be below this count.
		return 8;
	}
	@Override
	public View getView(int position,View convertView,ViewGroup parent){	
		LayoutInflater mInflater=(LayoutInflater)context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new view is inflated only when none is recycled; a type -1 row, such as "sent video",
		// takes the plain text row of its direction.
		if(convertView==null){
			// For example, "received video" does not contain "sent", so it gets received_chat_row.
			if(getItemViewType(position)==-1)
				convertView=mInflater.inflate(chatWindowRows.get(position).getViewType().contains("sent")?R.layout.sent_chat_row:R.layout.received_chat_row,null);
			if(getItemViewType(position)==1)
				convertView=mInflater.inflate(R.layout.received_chat_row,null);
			if(getItemViewType(position)==5)
				convertView=mInflater.inflate(R.layout.received_contact_chat_row,null);
			if(getItemViewType(position)==0)
				convertView=mInflater.inflate(R.layout.sent_chat_row,null);
			if(getItemViewType(position)==4)
				convertView=mInflater.inflate(R.layout.sent_contact_chat_row,null);
			if(getItemViewType(position)==2)
				convertView=mInflater.inflate(R.layout.sent_image_row,null);
			if(getItemViewType(position)==3)
				convertView=mInflater.inflate(R.layout.received_image_row, null);
			if(getItemViewType(position)==6)
				convertView=mInflater.inflate(R.layout.sent_location_row,null);
			if(getItemViewType(position)==7)
				convertView=mInflater.inflate(R.layout.received_location_row,null);
		}else{
			ViewHolder holder=(ViewHolder)convertView.getTag();
		}		
		
		// A new holder is filled on every call, recycled view or not, so all lookups below run
		// each time and the tag set at the end is replaced.
		ViewHolder holder=new ViewHolder();
		
		// These typefaces are read from the app's assets on every call.
		Typeface tfReg=Typeface.createFromAsset(context.getAssets(),"fonts/roboto-regular.ttf");
		Typeface tfMed=Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Medium.ttf");
		Typeface tfCondensed=Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Regular.ttf");
	
		String viewType=chatWindowRows.get(position).getViewType();

		// contains matches every sent type, including "sent image", "sent contact" and -1 types
		// such as "sent video", so each of those layouts must have tv_message_delivery_status.
		if(viewType.contains("sent")){
			holder.tvDeliveryStatus=(TextView)convertView.findViewById(R.id.tv_message_delivery_status);			
			holder.tvDeliveryStatus.setVisibility(View.VISIBLE);

			// Status 1 or 11 shows delivered, 2 shows local and 3 shows sent. Any other value,
			// such as the 0 left by constructors that take no status, keeps the view's existing
			// text, which on a recycled view belongs to the previous row.
			if(chatWindowRows.get(position).getSentStatus()==1 || chatWindowRows.get(position).getSentStatus()==11){
				if(viewType.equals("sent image")||viewType.equals("sent video")||viewType.equals("sent audio")){
					if(chatWindowRows.get(position).getSentStatus()==11 || chatWindowRows.get(position).getSentStatus()==1)
						holder.tvDeliveryStatus.setText(context.getResources().getString(R.string.delivery_status_delivered));
				}
				else
					holder.tvDeliveryStatus.setText(context.getResources().getString(R.string.delivery_status_delivered));
			}
			
			if(chatWindowRows.get(position).getSentStatus()==2){
				holder.tvDeliveryStatus.setText(context.getResources().getString(R.string.delivery_status_local));
			}

			if(chatWindowRows.get(position).getSentStatus()==3){				
				holder.tvDeliveryStatus.setText(context.getResources().getString(R.string.delivery_status_sent));
			}		
		}
		
		holder.ivProfilePic=(ImageView)convertView.findViewById(R.id.iv_profile_pic);
		// Types 2 and 3 show their picture in iv_message. Every other type, including -1, needs a
		// tv_message view, which gets the regular font at 16sp.
		if(getItemViewType(position)==2 || getItemViewType(position)==3){

			holder.ivPicture=(ImageView)convertView.findViewById(R.id.iv_message);
		}else{
			holder.tvMessage=(TextView)convertView.findViewById(R.id.tv_message);
			holder.tvMessage.setTypeface(tfReg);
			holder.tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		// Contact and location rows, types 4 to 7, need tv_full_message and b_is_contact in their
		// layouts.
		if(getItemViewType(position)==4||getItemViewType(position)==5||getItemViewType(position)==6||getItemViewType(position)==7){
			holder.tvFullMessage=(TextView)convertView.findViewById(R.id.tv_full_message);
			holder.bIsContact=(Button)convertView.findViewById(R.id.b_is_contact);
			holder.bIsContact.setTypeface(tfMed);
		}		
		// Only the plain text types 0 and 1 get clickable links; -1 rows use the same layouts but
		// are left out.
		if(getItemViewType(position)==0||getItemViewType(position)==1){
			holder.tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
			holder.tvMessage.setLinksClickable(true);
		}
		// Every layout, whatever its type, must have tv_message_time.
		holder.tvTime=(TextView)convertView.findViewById(R.id.tv_message_time);
		ChatWindowRow chatWindowRow=chatWindowRows.get(position);

		if(getItemViewType(position)==4||getItemViewType(position)==5||getItemViewType(position)==6||getItemViewType(position)==7){
			holder.tvFullMessage.setText(chatWindowRow.getFullMessage());
		}

		// For image rows the message is a local file path. A missing file hides both the picture
		// and the time, and both are shown again when a later row's file exists.
		if(getItemViewType(position)==2 || getItemViewType(position)==3){
			File imgFile=new  File(chatWindowRow.getMessage());
			if(imgFile.exists()){
				Uri uri=Uri.fromFile(imgFile);
				Bitmap bmImage=null;

				// If the file cannot be opened, the error is printed and bmImage stays null, so
				// the picture view is cleared instead of keeping a recycled image.
				try{
					bmImage=decodeUri(uri);
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}
				holder.ivPicture.setImageBitmap(bmImage);
				holder.ivPicture.setVisibility(View.VISIBLE);
				holder.tvTime.setVisibility(View.VISIBLE);
			}else{
				holder.ivPicture.setVisibility(View.GONE);
				holder.tvTime.setVisibility(View.GONE);
			}
		}else{
			holder.tvMessage.setText(chatWindowRow.getMessage());
		}
		if(getItemViewType(position)==4||getItemViewType(position)==5){
			holder.tvFullMessage.setText(chatWindowRow.getFullMessage());
		}
		holder.tvTime.setText(chatWindowRow.getTime());
		convertView.setTag(holder);
		return convertView;
	}
		
	/**
	 * Caches one row's child views; any field the row's type does not look up stays null.
	 */
	private class ViewHolder{
		ImageView ivProfilePic;
		TextView tvMessage;
		TextView tvTime;
		TextView tvDeliveryStatus;
		TextView tvFullMessage;
		Button bIsContact;
		ImageView ivPicture;
	}
	
	/**
	 * Returns the image decoded at reduced size so that neither side drops far below the screen's.
	 * It throws FileNotFoundException if the URI cannot be opened on either pass.
	 */
	private Bitmap decodeUri(Uri selectedImage)throws FileNotFoundException{	
		Point size=new Point();
		int measuredWidth=0;
		int measuredHeight=0;
		
		WindowManager w=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Display.getSize exists from API 13 on; older devices use getWidth and getHeight instead.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB_MR2){
			w.getDefaultDisplay().getSize(size);
			measuredWidth=size.x;
			measuredHeight=size.y;
		}else{
			Display d=w.getDefaultDisplay();
			measuredWidth=d.getWidth();
			measuredHeight=d.getHeight();
		}
		
		// first pass reads only the image bounds
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		// This stream is used up by the bounds pass, so a second one is opened for the real
		// decode. If the bounds cannot be read, outWidth and outHeight are -1, the loop breaks at
		// once and scale stays 1.
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage),null,options);
		int width_tmp=options.outWidth,height_tmp=options.outHeight;
		float scale=1;
		// Keeps shrinking by 3/4 while both dimensions stay at or above the screen size; for
		// example, 1000x1400 on a 320x470 screen stops after 3 steps.
		while(true){
			if(width_tmp*3/4<measuredWidth||height_tmp*3/4<measuredHeight){
				break;
			}
			width_tmp=width_tmp*3/4;
			height_tmp=height_tmp*3/4;
			// scale grows by 4/3 per step, and the decoder takes its whole part as the sample size
			scale*=4f/3;
		}
		BitmapFactory.Options sampleOptions=new BitmapFactory.Options();
		// In the 1000x1400 on 320x470 example, three steps make scale about 2.37. That truncates
		// to 2, so the image is decoded at half its width and height. With no step the sample size
		// is 1, which means full size.
		sampleOptions.inSampleSize=(int)scale;
		return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage),null,sampleOptions);
	}
	
	/**
	 * Formats today's date from the device clock and default time zone as a four-digit year, then
	 * month and day, separated by slashes.
	 */
	String getDate(){
		SimpleDateFormat df=new SimpleDateFormat("yyyy/MM/dd");
		return df.format(Calendar.getInstance().getTime());
	}
}
