package com.quavinix.speedtestlibrary.tests;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Client of the M-Lab naming service: asks it which server to use for a tool.
 */
public class MLabNS {

    private static final String mTAG = "MLabNS";

    /** Setting (default SharedPreferences) that holds the naming service's base address. */
    public static final String PREF_BASE_URL = "mlabns_url";
    public static final String DEFAULT_BASE_URL = "https://mlab-ns.appspot.com/";

    /** Metro code of the "Closest Server" choice, which asks for no metro. */
    private static final String DEFAULT_METRO = "default";

    /**
     * Lookup with no address family and no metro, which lets the service pick the server.
     */
    public static String[] Lookup(Context context, String tool) {
        return Lookup(context, tool, null, null);
    }

    /**
     * @return the server's host name and its city; both null when the lookup fails
     */
    public static String[] Lookup(Context context, String tool, String addressFamily, String metro) {
        String[] info = new String[2];
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_BASE_URL, DEFAULT_BASE_URL) + tool + "?format=json";
        if (addressFamily != null) {
            url += "&address_family=" + addressFamily;
        }
        // A null or "default" metro adds no metro parameter.
        if (metro != null && !metro.equals(DEFAULT_METRO)) {
            url += "&metro=" + metro;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                JSONObject reply = new JSONObject(
                        new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                // getString throws when a key is missing, so a reply without fqdn or city ends in
                // the catch.
                info[0] = reply.getString("fqdn");
                info[1] = reply.getString("city");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(mTAG, "Lookup of " + url + " failed", e);
            // A fresh array is returned rather than info, so a reply with fqdn but no city never
            // yields a half-filled pair.
            return new String[2];
        }
        return info;
    }
}
