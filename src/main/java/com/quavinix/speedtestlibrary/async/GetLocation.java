/*
 * Reads the device's last known location in the background and copies its coordinates into both
 * the shared Constants and the given Result. It queries the network provider first and then GPS,
 * so when both have a cached fix the GPS values overwrite the network ones. No fresh fix is ever
 * requested: with nothing cached, the Result keeps its -200 sentinels and Constants keeps its
 * earlier values. Any exception is logged, and the task still finishes and returns null.
 */
package com.quavinix.speedtestlibrary.async;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;

/**
 * Task that we need to run in order
 * to get GPS coordinates (only if they're
 * available of course)
 */
public class GetLocation extends AsyncTask {

    private static final String mTAG = "GetLocation";
    Context mContext;
    /**
     * Filled from the worker thread, so its coordinates are final only once doInBackground has
     * returned.
     */
    Result results;
    /**
     * Constructor for this async task
     *
     * @param context context of the phone
     * @param result result class we will assign our values to
     */
    public GetLocation(Context context, Result result){
        mContext = context;
        results = result;
    }

    /**
     * Adds nothing to the base behaviour, so no delegate hears that the task finished. Callers
     * learn the outcome only by reading the Result or Constants afterwards.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... args) {
        /* Get the GPS Coordinates */
        try {
            LocationManager locationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            Log.v("isGPSEnabled", "=" + isGPSEnabled);

            // getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Log.v("isNetworkEnabled", "=" + isNetworkEnabled);

            // With both providers disabled, nothing is written at all.
            if (isGPSEnabled || isNetworkEnabled) {

                if (isNetworkEnabled) {

                    Log.d("Network","Network");
                    if (locationManager != null) {
                        // getLastKnownLocation returns a cached fix, which may be stale or null. A
                        // null result leaves every stored value untouched.
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            Constants.setLatitude(location.getLatitude());
                            Constants.setLongitude(location.getLongitude());
                            results.setLatitude(location.getLatitude());
                            results.setLongitude(location.getLongitude());
                        }
                    }

                }

                //get the location by gps
                if (isGPSEnabled) {
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        // This runs after the network branch, so a cached GPS fix replaces the
                        // network coordinates that were just written.
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            Constants.setLatitude(location.getLatitude());
                            Constants.setLongitude(location.getLongitude());
                            results.setLatitude(location.getLatitude());
                            results.setLongitude(location.getLongitude());
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Catching Exception also covers a SecurityException when location permission is
            // missing. Any coordinates written before the failure stay in place.
            Log.d(mTAG, "Error getting location: ", e);
            e.printStackTrace();
        }

        return null;
    }
}
