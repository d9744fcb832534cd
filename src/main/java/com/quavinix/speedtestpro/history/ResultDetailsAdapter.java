/*
 * Shows a single result as a fixed list of seven rows: connection, speeds, transferred data,
 * network addresses, server and client location, a separator and a delete row. Each position maps
 * one-to-one to a TYPE_ constant, and getCount and getViewTypeCount both return TYPE_MAX_COUNT.
 * Adding a row therefore needs a new constant, a case in getItemViewType and in getView, and a
 * larger count. getView inflates a fresh layout on every call and ignores convertView. It fills
 * fields with "N/A" or dash placeholders where a value is null or -1, tags the row with its type
 * constant and sets whether it takes clicks.
 */
package com.quavinix.speedtestpro.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestpro.R;

public class ResultDetailsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Each type value equals the position of its row, so position 0 is the connection row and
	 * position 6 the delete row.
	 */
	public static final int TYPE_CONNECTION = 0;
	public static final int TYPE_RESULTS = 1;
	public static final int TYPE_DATA_RESULTS = 2;
	public static final int TYPE_NETWORK = 3;
	public static final int TYPE_CLIENT = 4;
	public static final int TYPE_SEP = 5;
	public static final int TYPE_DELETE = 6;
	/**
	 * Serves both as the number of view types and as the number of rows, one row per type.
	 */
	public static final int TYPE_MAX_COUNT = 7;
	private Result result;
	public ResultDetailsAdapter(Context context, Result result) {
		super();
		this.context = context;
		this.result = result;
		// The inflater is looked up once here and reused by every getView call.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getItemViewType(int position){
		switch (position){
		case 0:
			return TYPE_CONNECTION;
		case 1:
			return TYPE_RESULTS;
		case 2:
			return TYPE_DATA_RESULTS;
		case 3:
			return TYPE_NETWORK;
		case 4:
			return TYPE_CLIENT;
		case 5:
			return TYPE_SEP;
		case 6:
			return TYPE_DELETE;
		// Positions past 6 never occur while getCount returns 7, but they would render as another
		// connection row.
		default:
			return TYPE_CONNECTION;
		}
	}
	
	@Override 
	public int getViewTypeCount(){
		// Must exceed every value getItemViewType returns, which is at most 6, because the list
		// uses the type as an index into its recycled-view pools.
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public Object getItem(int position) {
		// There is no backing object for a row, so callers tell rows apart by position or by the
		// view's tag.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		System.out.println("getView " + position + " " + convertView + " type = " + type);

		switch (type){
			case TYPE_SEP:
				// Inflating with a null root drops the layout root's own layout params. Because
				// convertView is overwritten, no row is ever reused.
				convertView = mInflater.inflate(R.layout.details_seperator_row, null);
				convertView.setTag(TYPE_SEP);
				// A clickable row handles its own touches, so the list's item-click callback does
				// not fire for it. Only the delete and network rows are left non-clickable.
				convertView.setClickable(true);
				break;
			case TYPE_CONNECTION:
				convertView = mInflater.inflate(R.layout.details_connection_row, null);
				TextView nameText = (TextView) convertView.findViewById(R.id.details_network_name);
				if (result.getNetworkName()!=null){
					nameText.setText(result.getNetworkName());
				} else {
					nameText.setText("N/A");
				}
				TextView dateText = (TextView) convertView.findViewById(R.id.details_dateTime);
				if (result.getDateTime()!=null){
					dateText.setText(result.getDateTime());
				} else {
					dateText.setText("N/A");
				}
				ImageView connImage = (ImageView) convertView.findViewById(R.id.details_connection);
				if (result.getNetworkType()!=null){
					if (result.getNetworkType().equalsIgnoreCase("Wifi")){
						connImage.setImageResource(R.drawable.icon_wifi);
					} else {
						connImage.setImageResource(R.drawable.icon_4g);
					}
				} else {
					// A missing network type shows the Wi-Fi icon here, whereas the history list
					// clears the icon.
					connImage.setImageResource(R.drawable.icon_wifi);
				}
				convertView.setTag(TYPE_CONNECTION);
				convertView.setClickable(true);
				break;
			case TYPE_DELETE:
				convertView = mInflater.inflate(R.layout.details_delete_row, null);
				convertView.setTag(TYPE_DELETE);
				// Non-clickable, so a tap on the delete row reaches the list's item-click
				// handling.
				convertView.setClickable(false);
				break;
			case TYPE_CLIENT:
				convertView = mInflater.inflate(R.layout.details_client_row, null);
				TextView serverText = (TextView) convertView.findViewById(R.id.details_server);
				TextView clientText = (TextView) convertView.findViewById(R.id.details_client);
				if (result.getServer()!=null){
					serverText.setText(result.getServer());
				} else {
					serverText.setText("N/A");
				}
				// -200 marks an unknown coordinate
				if (result.getLatitude()!=-200 && result.getLongitude()!=-200){
					// Both coordinates must be known. E.g. 12.345 and -45.678 give "12.35,
					// -45.68".
					clientText.setText(String.format("%.2f", result.getLatitude()) + ", "
									   + String.format("%.2f", result.getLongitude()));
				} else {
					clientText.setText("N/A");
				}
				convertView.setTag(TYPE_CLIENT);
				convertView.setClickable(true);
				break;
			case TYPE_DATA_RESULTS:
				convertView = mInflater.inflate(R.layout.details_data_results_row, null);
				TextView dataUp = (TextView) convertView.findViewById(R.id.details_data_sent);
				TextView upTime = (TextView) convertView.findViewById(R.id.details_send_time);
				TextView dataDown = (TextView) convertView.findViewById(R.id.details_rcvd_data);
				TextView downTime = (TextView) convertView.findViewById(R.id.details_rcvd_time);
				// Sizes are shown in MB and times in seconds, both to two decimals. Each of the
				// four fields falls back to its own placeholder independently.
				if (result.getDataUp() != -1){
					dataUp.setText(String.format("%.2f",result.getDataUp()) + " MB");
				} else {
					dataUp.setText("-- MB");
				}
				if (result.getTimeUp()!=-1){
					upTime.setText(String.format("%.2f",result.getTimeUp()) + " s");
				} else {
					upTime.setText("-- s");
				}
				if (result.getTimeDown()!=-1){
					downTime.setText(String.format("%.2f",result.getTimeDown()) + " s");
				} else {
					downTime.setText("-- s");
				}
				if (result.getDataDown()!=-1){
					dataDown.setText(String.format("%.2f",result.getDataDown()) + " MB");
				} else {
					dataDown.setText("-- MB");
				}
				convertView.setTag(TYPE_DATA_RESULTS);
				convertView.setClickable(true);
				break;
			case TYPE_NETWORK:
				convertView = mInflater.inflate(R.layout.details_network_row, null);
				TextView serverIP = (TextView) convertView.findViewById(R.id.details_serverIP);
				TextView clientIP = (TextView) convertView.findViewById(R.id.details_clientIP);
				TextView clientExt = (TextView) convertView.findViewById(R.id.details_clientExt);
				TextView hopsText = (TextView) convertView.findViewById(R.id.details_trace_hops);
				// A hop count of zero or less counts as unknown; e.g. 7 shows "7".
				if (result.getTraceHops()>0){
					hopsText.setText(Integer.toString(result.getTraceHops()));
				}else {
					hopsText.setText("N/A");
				}
				if (result.getServerIP()!=null){
					serverIP.setText(result.getServerIP());
				} else {
					serverIP.setText("N/A");
				}
				if (result.getClientIP()!=null){
					clientIP.setText(result.getClientIP());
				} else {
					clientIP.setText("N/A");
				}
				if (result.getClientExt()!=null){
					clientExt.setText(result.getClientExt());
				} else {
					clientExt.setText("N/A");
				}
				convertView.setTag(TYPE_NETWORK);
				// Like the delete row, the network row lets taps through to the list's item-click
				// callback.
				convertView.setClickable(false);
				break;
			case TYPE_RESULTS:
				convertView = mInflater.inflate(R.layout.details_results_row, null);
				TextView pingSpeed = (TextView) convertView.findViewById(R.id.details_ping_speed);
				TextView upSpeed = (TextView) convertView.findViewById(R.id.details_up_speed);
				TextView downSpeed = (TextView) convertView.findViewById(R.id.details_download_speed);
				if (result.getPingTime()!=-1){
					// Rounded to whole milliseconds, e.g. 0.4 gives "0 ms".
					pingSpeed.setText(String.format("%.0f",result.getPingTime()) + " ms");
				} else {
					pingSpeed.setText("-- ms");
				}
				if (result.getUpload()!=-1){
					upSpeed.setText(String.format("%.2f", result.getUpload()) + " Mbps");
				} else {
					// Unlike the history list, the placeholder keeps the unit so the row layout
					// reads the same either way.
					upSpeed.setText("--.-- Mbps");
				}
				
				if (result.getDownload()!=-1){
					downSpeed.setText(String.format("%.2f",result.getDownload()) + " Mbps");
				} else {
					downSpeed.setText("--.-- Mbps");
				}
				convertView.setTag(TYPE_RESULTS);
				convertView.setClickable(true);
				break;	
		}
		
		return convertView;
	}
}
