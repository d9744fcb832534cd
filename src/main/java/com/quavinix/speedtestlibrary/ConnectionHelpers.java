package com.quavinix.speedtestlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Simple class to return and determine connection type
 */
public class ConnectionHelpers {
    /**
     * Method to return context of current connection
     *
     * if we are connected via WiFi, it will get the SSID
     *
     * If we are connected via Cellular, we will get Carrier
     * name and 3G or 4G
     *
     * @param mContext
     * @return array of strings {network name, type, speed}
     */
    public static String[] updateConnection(Context mContext){
        // The returned array is always three entries in the order name, type, speed; any entry may
        // be null.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        String connectionName = null;
        String connectionType = null;
        String connectionSpeed = null;

        // A connecting network counts as connected here, so the name can be filled before traffic
        // can flow.
        if (ni != null && ni.isConnectedOrConnecting()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {                // we connected via WiFi

                Log.i("ndt", "Checking for Wifi");
                WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

                // remove quotes from SSID
                if(mWifiInfo.getSSID() != null) {//This will prevent possible nullpointerException
                    // Quote characters are turned into spaces and then trimmed, so a reported SSID
                    // of "Home" becomes Home; a quote inside the name stays as a space.
                    connectionName = mWifiInfo.getSSID().replace('"', ' ').trim();
                }

                // Speed is left null for Wifi; only the cellular branch sets it.
                connectionType = "Wifi";

            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {     // we connected via cellular

                Log.i("ndt", "Checking for Cellular");
                TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                connectionName = mTelephonyManager.getNetworkOperatorName();

                int networkType = mTelephonyManager.getNetworkType();
                // Only EVDO_B and LTE count as 4G; every other network type, including unknown, is
                // reported as 3G.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionSpeed = "4G";
                        break;
                    default:
                        connectionSpeed = "3G";
                        break;
                }
                connectionType = "Cellular";
            }
        }else{
            // With no active network the speed stays null, and a network that is neither Wifi nor
            // mobile leaves all three entries null.
            connectionName = "No Connection";
            connectionType = "N/A";
        }

        String returnString[] = {connectionName, connectionType, connectionSpeed};

        return returnString;
    }
}
