package com.quavinix.speedtestlibrary.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quavinix.speedtestlibrary.tests.MLabNS;

/**
 * Looks up an NDT server through MLabNS, optionally
 * for a given metro code, and hands the result to
 * the delegate when done.
 */
public class GetServer extends AsyncTask<Object, Void, Object> {

    private static final String mTAG = "GetServer";
    ProgressDialog dialog;
    Context mContext;
    Activity mActivity;
    Thread mThread;
    String metroCode;
    String[] toReturn;

    public static ServerResponse delegate;

    /**
     * Constructor we are passing over the
     * mainActivity, context and metro code
     *
     * @param activity mainActivity
     * @param context
     * @param metro metro code to look up, or null for any server
     */
    public GetServer(Activity activity, Context context, String metro) {
        mContext = context;
        mActivity = activity;
        metroCode = metro;
        dialog = null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Log.d(mTAG, mTAG + " Finished");
        // The static delegate must be set before the task runs; the lookup result is passed even
        // if it is null.
        delegate.serverInformation(toReturn);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... arg0) {

        // A null metro code asks for any NDT server; otherwise the lookup is limited to IPv4
        // servers in that metro.
        if (metroCode == null) {
            toReturn = MLabNS.Lookup(mContext, "ndt");
        } else {
            toReturn = MLabNS.Lookup(mContext, "ndt", "ipv4", metroCode);
        }

        // Assumes the lookup returns at least a hostname and a city in the first two entries.
        Log.d(mTAG, "Hostname = " + toReturn[0] + " City = " + toReturn[1]);

        return null;
    }
}
