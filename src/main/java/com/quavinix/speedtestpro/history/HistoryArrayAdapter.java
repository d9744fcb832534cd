/*
 * Binds a list of speed-test results to rows of a history list, one row per result. When the list
 * passes in a recycled row, getView refills it; otherwise it inflates history_row first. It then
 * writes upload, download, ping, network name, date and a connection icon, putting in a
 * placeholder wherever a value is -1 or null. It tags the row with the result's id. getCount and
 * getItem read the same list that the constructor passes to the superclass.
 */
package com.quavinix.speedtestpro.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestpro.R;

import java.util.ArrayList;

public class HistoryArrayAdapter extends ArrayAdapter<Result>{
	private final Context context;
	private int layoutId;
	/**
	 * Holds the caller's list itself rather than a copy, so changes the caller makes to it are
	 * what getCount and getView see.
	 */
	private final ArrayList<Result> values;

	public HistoryArrayAdapter(Context context, ArrayList<Result> values) {
		super(context, R.layout.history_row, values);
		this.context = context;
		this.layoutId = R.layout.history_row;
		this.values = values;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Result getItem(int position) {
		return values.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the list adds the row itself; passing parent still
			// applies its layout params.
			convertView = inflater.inflate(layoutId, parent, false);
		}
		TextView upText = (TextView) convertView.findViewById(R.id.upload_speed_history);
		TextView downText = (TextView) convertView.findViewById(R.id.download_speed_history);	
		TextView pingText = (TextView) convertView.findViewById(R.id.ping_history_text);
		TextView networkNameText = (TextView) convertView.findViewById(R.id.history_network_name);
		TextView dateText = (TextView) convertView.findViewById(R.id.history_dateTime);
		ImageView connImage = (ImageView) convertView.findViewById(R.id.history_connection);
		
		// A value of -1 marks a measurement that was not taken and shows a dash placeholder.
		Result result = values.get(position);
		if (result.getUpload()!=-1){
			// The default locale formats the number, e.g. 12.345 gives "12.35 Mbps", or "12,35
			// Mbps" where the comma is the decimal mark.
			upText.setText(String.format("%.2f", result.getUpload())+" Mbps");
		} else {
			upText.setText("--.--");
		}
		if (result.getDownload()!=-1){
			downText.setText(String.format("%.2f", result.getDownload())+" Mbps");
		} else {
			downText.setText("--.--");
		}
		if (result.getPingTime()!=-1){
			// Ping is rounded to whole milliseconds, e.g. 23.6 gives "24 ms".
			pingText.setText(String.format("%.0f", result.getPingTime()) + " ms");
		} else {
			pingText.setText("--");
		}
		if (result.getNetworkName()!=null){
			networkNameText.setText(result.getNetworkName());
		} else {
			// The empty text is set explicitly so a recycled row does not keep the previous
			// result's name.
			networkNameText.setText("");
		}
		if (result.getDateTime()!=null){
			dateText.setText(result.getDateTime());
		} else {
			dateText.setText("");
		}
		// With no network type the icon is cleared, so a recycled row keeps no previous icon.
		if (result.getNetworkType()!=null){
			// The match ignores case, and any other non-null type, e.g. "LTE", shows the 4G icon.
			if (result.getNetworkType().equalsIgnoreCase("Wifi")){
				connImage.setImageResource(R.drawable.icon_wifi);
			} else {
				connImage.setImageResource(R.drawable.icon_4g);
			}

		} else {
			connImage.setImageDrawable(null);
		}
		// The tag carries the result's id, so code that holds only the row view can look the
		// record up.
		convertView.setTag(result.getId());
		return convertView;
	}

}
