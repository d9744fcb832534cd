/*
 * Lets the user pick a test server from a fixed table, sorted by distance from the device when a
 * last known location is available. Each onResume clears the stored location and starts a
 * background task that reads the last known network and GPS positions while a progress dialog
 * shows. Its onPostExecute sorts the table into sortList and shows it through
 * SelectServerArrayAdapter. A sortList row copies a table entry and adds a distance and the
 * entry's original index. That index, read back from the row tag, is what a click stores as the
 * selected server, broadcasts under SERVER_UPDATE and flags to SpeedTestFragment before closing.
 * The selection, location and checked row are static, so every instance shares them.
 */
package com.quavinix.speedtestpro.about;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.quavinix.speedtestpro.R;
import com.quavinix.speedtestpro.test.SpeedTestFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AboutSelectServer extends ListActivity {


    public static final int ACTIVITY_SELECT_SERVER = 1;

    /**
     * Extra key read in onCreate; AboutFragment sends the current server number under it.
     */
    public static final String EXTRA_SERVER_NUMBER = "net.measurementlab.ndt.SelectedServer";

    // Each entry: display name, metro code, latitude, longitude.
    // Entry 0 is the closest-server option; its coordinates are filled in at runtime.
    public static final String[][] SERVER_LIST = {

            {"Closest Server","default", "", ""},
            { "Auckland, New Zealand", "akl","-36.85", "174.7833"},
            { "Amsterdam, Netherlands", "ams", "52.308611", "4.763889"},
            { "Stockholm, Sweden", "arn", "59.651944", "17.918611"},
            { "Athens, Greece", "ath", "37.936389","23.944444"},
            { "Atlanta, Georgia", "atl", "33.636667", "-84.428056"},
            { "Chicago, Illinois", "ord","41.978611", "-87.904722"},
            { "Dallas, Texas", "dfw","32.896944", "-97.038056"},
            { "Dublin, Ireland", "dub", "53.433333", "-6.25"},
            { "Washington, DC", "iad", "38.944444", "-77.455833"},
            { "Hamburg, Germany", "ham", "53.433333", "9.983333"},
            { "Tokyo, Japan", "hnd", "35.552222", "139.779722"},
            { "Johannesburg, ZA", "jnb", "-26.2035139", "28.1334875"},
            { "Los Angeles, California", "lax", "33.9425", "-118.407222"},
            { "Larnaca, Cyprus", "lca", "34.880867", "33.62599"},
            {"Leeds, United Kingdom", "lba", "53.865833", "-1.660556"},
            {"London, United Kingdom", "lhr", "51.469722", "-0.451389"},
            { "New York City, New York", "lga", "40.766667", "-73.866667"},
            { "Ljubljana, Slovenia", "lju", "46.3223611", "14.4575"},
            { "Madrid, Spain", "mad","40.4666667", "-3.566667"},
            { "Miami, Florida", "mia","25.783333", "-80.266667"},
            {"Milan, Italy", "mil", "45.464", "9.1916"},
            { "Mountain View, California", "nuq","37.383333", "-122.066667"},
            { "Paris, France", "par", "48.858391", "2.349014"},
            { "Prague, Czech Republic", "prg", "50.0833", "14.4167"},
            { "Seattle, Washington", "sea", "47.448889", "-122.309444"},
            { "Sydney, Australia", "syd", "-33.946111", "151.177222"},
            { "Stavanger, Norway", "svg", "58.876667", "5.637778"},
            { "Taipei, Taiwan", "tpe", "25.077778", "121.223889"},
            { "Tunis, Tunisia", "tun", "36.8516", "10.2291"},
            { "Turin, Italy", "trn", "45.200833", "7.649722"},
            { "Vienna, Austria", "vie", "48.26903", "16.41068"},
            { "Wellington, New Zealand", "wlg", "-41.33272222", "174.805278"},
    };

    private ListView list;
    private ProgressDialog dialog;
    private getLocation getIt;
    /**
     * Set only by the background task and cleared in each onResume; null selects the unsorted
     * branch of sortServers.
     */
    private static Location currLoc;
    public static final String SERVER_UPDATE = "com.quavinix.speedtest.ServerUpdated";

    /**
     * Index into SERVER_LIST of the selected server. It is set from the launch extra in onCreate
     * and on each row click, and the adapter compares row tags with it to place the check mark.
     */
    private static int serverNo = 0;
    static final int DEFAULT_SERVER = 0;
    static final int NUMBER_OF_SERVERS = SERVER_LIST.length;
    private static int checkedServer;
    public static double lat;
    public static double lng;

   SelectServerArrayAdapter adapter;
    /**
     * Rows shown in the list: name, metro code, latitude, longitude, distance in meters as text
     * (empty without a location), and the original table index as text.
     */
    List<String[]> sortList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_select_server);
        list = getListView();
        dialog = new ProgressDialog(this);
        sortList = new ArrayList<String[]>();
        Bundle serverInfo = getIntent().getExtras();
        if (serverInfo != null)
        {
            // getInt returns 0 when the key is missing, which selects the Closest Server entry.
            serverNo = serverInfo.getInt(EXTRA_SERVER_NUMBER);
            Log.v("NDT", "Passed Into Option: " + serverNo);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the location first makes each resume sort by a fresh reading, or show table
        // order if none is found.
        currLoc = null;
        getIt = new getLocation();
        getIt.execute();
    }

    /**
     * onResume starts the lookup again, so the running one and its dialog end with this window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getIt.cancel(true);
        dialog.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen's start and stop to the analytics tracker.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }




    // Get number of servers
    public int getCount() {
        return SERVER_LIST == null ? 0 : SERVER_LIST.length;
    }

    /**
     * Clamps optionValue into the table: negative values and values at or past the length fall
     * back to DEFAULT_SERVER, and then only the chosen entry's metro code is logged. For example,
     * 40 becomes 0 and logs "default".
     */
    public static void lookupHostname(Context inputContext, int optionValue) {

        int i = optionValue;
        if ( optionValue <= -1 ) {
            i = DEFAULT_SERVER;// if this is zero or less, assume unknown (not ML source, default) and fall through
        }
        if ( i >= SERVER_LIST.length )
            i = DEFAULT_SERVER; // out of range, use the default

        String mcode = SERVER_LIST[i][1];


        Log.i(mcode,"Metro Code of selected server: "+mcode);

    }

    /**
     * Rebuilds sortList from SERVER_LIST after the location task finishes. It writes entry 0's
     * coordinates into the shared static table, so each call changes that table.
     */
    private void sortServers()
    {

        sortList.clear();
        int y = 0;
       if(currLoc != null)
       {
           // Entry 0 takes the device's own position, so its distance comes out 0 and it sorts to
           // the top.
           SERVER_LIST[0][2] = Double.toString(currLoc.getLatitude());
           SERVER_LIST[0][3] = Double.toString(currLoc.getLongitude());

           for(int i = 0; i < SERVER_LIST.length; i++)
           {
               // Entry 0 must already hold numeric text at this point, which the two lines above
               // ensure, because Double.valueOf throws on the empty strings the table starts with.
               double latitude = Double.valueOf(SERVER_LIST[i][2]);
               double longitude = Double.valueOf(SERVER_LIST[i][3]);

               Location serverLocation =  new Location("reverseGeocoded");
               serverLocation.setLatitude(latitude);
               serverLocation.setLongitude(longitude);
               // Accuracy and bearing do not enter distanceTo, which works from latitude and
               // longitude alone.
               serverLocation.setAccuracy(3333);
               serverLocation.setBearing(333);


               double distance = serverLocation.distanceTo(currLoc);


               // Column 5 keeps the table index y, which equals i, so a row still maps back to
               // SERVER_LIST after sorting.
               sortList.add(new String[] {SERVER_LIST[i][0], SERVER_LIST[i][1], SERVER_LIST[i][2], SERVER_LIST[i][3], Double.toString(distance), Integer.toString(y)});
               y++;

           }

           // Sorts ascending by distance in column 4, which is numeric only in this branch. For
           // example, a device in Paris puts Closest Server at 0 m first, then Paris a few km
           // away.
           Collections.sort(sortList, new CustomComparator());
           System.out.println("Servers By Distance");

       }
        else {


           // With no location, entry 0 gets 0,0 instead of a position; the distance column is
           // left "" and the list keeps table order.
           SERVER_LIST[0][2] = Double.toString(0);
           SERVER_LIST[0][3] = Double.toString(0);

           for(int i = 0; i < SERVER_LIST.length; i++)
           {
               sortList.add(new String[] {SERVER_LIST[i][0], SERVER_LIST[i][1], SERVER_LIST[i][2], SERVER_LIST[i][3], "", Integer.toString(y)});
               y++;

           }

           displayServers();
           // No Location
       }

    }

    private void displayServers()
    {
        adapter = new SelectServerArrayAdapter(getBaseContext(), sortList);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag is the original table index set by the adapter, not the sorted position,
                // so sorting does not change which server is chosen. For example, Paris shown
                // third still gives 23.
                serverNo = Integer.valueOf((String)view.getTag());
                checkedServer = serverNo;

                // Receivers of SERVER_UPDATE get the index as serverNumber and its metro code as
                // metroCode.
                Intent intent = new Intent(SERVER_UPDATE);
                intent.putExtra("serverNumber", serverNo);
                intent.putExtra("metroCode", SERVER_LIST[serverNo][1]);
               getBaseContext().sendBroadcast(intent);


                // A static flag in SpeedTestFragment, set alongside the broadcast.
                SpeedTestFragment.serverUpdated = true;

                Log.d("Select Server", "Server Changed");

                finish();
            }});
    }


    // Number of the currently selected server
    public static int getServer() {
        return serverNo;
    }


    // Remember which row is shown as checked
    public static void setChecked(int position)
    {
        checkedServer = position;
    }

    /**
     * Reads only cached positions through getLastKnownLocation, so it returns quickly and may find
     * none. The dialog from onPreExecute is dismissed in onPostExecute or by onPause.
     */
    class getLocation extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            sortServers();
            displayServers();
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Indeterminate, and it replaces the dialog made in onCreate, so onPause dismisses
            // this one.
            dialog =ProgressDialog.show(AboutSelectServer.this, "Getting Servers",
                    "Please wait...", true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Location location = null; // location
            try {
                LocationManager locationManager = (LocationManager) getApplicationContext()
                        .getSystemService(LOCATION_SERVICE);

                // getting GPS status
                boolean isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                Log.v("isGPSEnabled", "=" + isGPSEnabled);

                // getting network status
                boolean isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                Log.v("isNetworkEnabled", "=" + isNetworkEnabled);

                // With both providers off, currLoc stays null and the list shows in table order.
                if (!isGPSEnabled && !isNetworkEnabled) { // no network provider is enabled
                } else {
                    // First get location from Network Provider

                    if (isNetworkEnabled) {
                        Log.d("Network", "Network");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                currLoc = location;
                            }
                        }
                    }
                    // if GPS Enabled get lat/long using GPS Services
                    if (isGPSEnabled) {
                        // GPS is read after the network provider, so when both give a position the
                        // GPS one is kept.
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                currLoc = location;

                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure, such as a SecurityException without location permission, leaves
                // currLoc as it was.
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Orders rows by column 4 parsed as a double, ascending; an empty distance would throw
     * NumberFormatException, so sortServers applies it only after distances are filled in.
     */
    class CustomComparator implements Comparator<String[]> {

        @Override
        public int compare(String[] s1, String[] s2)
        {
            return Double.valueOf(s1[4]).compareTo(Double.valueOf(s2[4]));
        }
    }

}
