/*
 * Renders sortList rows for the server picker: each server's name, its distance in miles or
 * kilometres, and a checked or unchecked mark. The mark compares the row's table index in column 5
 * with AboutSelectServer.getServer. The same index is stored as the view's String tag, and the
 * click listener reads it back from there. Rows are recycled through convertView, so each call
 * sets every field.
 */
package com.quavinix.speedtestpro.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinix.speedtestpro.R;

import java.util.List;
import java.util.Locale;

public class SelectServerArrayAdapter extends ArrayAdapter<String[]> {


    private final Context context;
    private final List<String[]> servers;
    private int layoutId;
    private int serverNo;

    public SelectServerArrayAdapter(Context context, List<String[]> servers) {
        super(context, R.layout.select_server_row, servers);

        this.context = context;
        layoutId = R.layout.select_server_row;
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public String[] getItem(int position) {
        return servers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View serverView = convertView;

        if (serverView == null) {

            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            serverView = inflater.inflate(layoutId, null);

        }

        TextView serverName = (TextView) serverView.findViewById(R.id.select_server_name);
        TextView serverDistance = (TextView) serverView.findViewById(R.id.select_server_distance);
        TextView serverUnits = (TextView) serverView.findViewById(R.id.select_server_units);
        ImageView checkbox = (ImageView)serverView.findViewById(R.id.checkbox);

        String[] text = servers.get(position);

        double distanceInMeters;

        System.out.println(text[0]);
        serverName.setText(text[0].trim());

        Locale curr = Locale.getDefault();

        // Distance is hidden for table index 0 and for rows with an empty distance, which covers
        // every row when no location was found.
        if(Integer.valueOf(text[5]) != 0 && text[4].compareToIgnoreCase("") != 0)
        {
            // Only the exact US locale gets miles; 0.000621371 is miles per meter, so 16093 m
            // shows as 10.
            if(curr.equals(Locale.US)) // miles
            {
                distanceInMeters = Float.valueOf(text[4]);
                serverDistance.setText(Integer.toString(Math.round((float)(distanceInMeters * 0.000621371))));
                serverUnits.setText("miles");


            } else {

                distanceInMeters = Float.valueOf(text[4]);
                // Kilometres, rounded to the nearest whole number: 2499 m shows as 2.
                serverDistance.setText(Integer.toString(Math.round((float)(distanceInMeters * 0.001))));
                serverUnits.setText("Kms");

            }
        }
        else {
            serverDistance.setText("");
            serverUnits.setText("");

        }


        // Trimmed index text, which the click listener parses back with Integer.valueOf.
        serverView.setTag(text[5].trim());
        if(Integer.valueOf(text[5].trim()) == AboutSelectServer.getServer())
        {
            checkbox.setImageResource(R.drawable.checked);
            // Records the sorted position of the checked row.
            AboutSelectServer.setChecked(position);
        }
        else
        {
            checkbox.setImageResource(R.drawable.unchecked);
        }


        return serverView;
    }



}
