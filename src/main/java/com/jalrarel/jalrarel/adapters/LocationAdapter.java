/*
 * Shows a list of places, each row filling the three text views of
 * adapter_layout_with_three_textview with a LocationRow's place name, latitude and longitude in
 * the regular Roboto font. Rows are read from the list passed to the constructor, which is held,
 * not copied.
 */
package com.jalrarel.jalrarel.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarel.jalrarel.app.R;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<LocationRow> locationRows;
	
	public LocationAdapter(Context context,ArrayList<LocationRow> locationRows){
		super();
		this.context=context;
		this.locationRows=locationRows;
	}

	@Override
	public int getCount(){
		return locationRows.size();
	}
	@Override
	public Object getItem(int position){
		return locationRows.get(position);
	}

	@Override
	public long getItemId(int position){
		// Every row gets ID 0, so item IDs cannot tell rows apart; use the position or getItem
		// instead.
		return 0;
	}
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		LayoutInflater mInflater=(LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// All rows share one layout, so a recycled view is reused as is and its three text views
		// are found again and overwritten.
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.adapter_layout_with_three_textview,null);
		}else{
			ViewHolder holder=(ViewHolder)convertView.getTag();
		}
		
		ViewHolder holder=new ViewHolder();
		
		holder.tvPlaceName=(TextView)convertView.findViewById(R.id.text1);
		holder.tvLatitude=(TextView)convertView.findViewById(R.id.text2);
		holder.tvLongitude=(TextView)convertView.findViewById(R.id.text3);
		
		holder.tvPlaceName.setText(locationRows.get(position).getPlaceName());
		holder.tvLatitude.setText(locationRows.get(position).getLatitude());
		holder.tvLongitude.setText(locationRows.get(position).getLongitude());
		
		// The typeface is read from the app's assets on each call.
		Typeface tfRegular=Typeface.createFromAsset(context.getAssets(),"fonts/roboto-regular.ttf");
		holder.tvPlaceName.setTypeface(tfRegular);
		holder.tvLatitude.setTypeface(tfRegular);
		holder.tvLongitude.setTypeface(tfRegular);

		convertView.setTag(holder);
		return convertView;
	}
	/**
	 * Holds one row's three text views; a new one is stored as the view's tag on each call.
	 */
	private class ViewHolder{
		TextView tvPlaceName;
		TextView tvLatitude;
		TextView tvLongitude;
	}

}
