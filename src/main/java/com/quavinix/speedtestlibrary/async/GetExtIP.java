package com.quavinix.speedtestlibrary.async;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Task that asks a what-is-my-IP service for the
 * device's external address
 */
public class GetExtIP extends AsyncTask {

    private static final String mTAG = "GetExtIP";

    /** Setting (default SharedPreferences) that holds the address of the external-IP service. */
    public static final String PREF_URL = "ext_ip_url";
    public static final String DEFAULT_URL = "https://api.ipify.org/";

    Context mContext;
    Result results;

    /**
     * @param context context of the phone
     * @param result result class we will assign the address to
     */
    public GetExtIP(Context context, Result result) {
        mContext = context;
        results = result;
    }

    @Override
    protected Void doInBackground(Object... args) {
        try {
            // The address comes from default SharedPreferences, so a stored setting redirects the
            // lookup. DEFAULT_URL applies only when none is stored.
            String url = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getString(PREF_URL, DEFAULT_URL);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // With the "\\A" delimiter, next() returns the whole body as one token, and trim
                // drops a trailing newline. An empty body makes next() throw, which the outer
                // catch handles.
                String ip = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
                results.setClientExt(ip);
                Constants.setExtIP(ip);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a 10 s connect or read timeout, is only logged. results and
            // Constants then keep whatever address they had.
            Log.d(mTAG, "Error getting external IP: ", e);
        }
        return null;
    }
}
