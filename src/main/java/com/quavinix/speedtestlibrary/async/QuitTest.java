package com.quavinix.speedtestlibrary.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Interrupts the running test thread for up to
 * five seconds while showing a progress dialog,
 * then reports back through the delegate.
 */
public class QuitTest extends AsyncTask<Object, Void, Object> {

    private static final String mTAG = "QuitTest";
    ProgressDialog dialog;
    Context mContext;
    Activity mActivity;
    Thread mThread;
    public static AsyncResponse delegate;

    /**
     * Constructor we are passing over the
     * mainActivity, context and current thread
     *
     * @param activity mainActivity
     * @param context
     * @param thread
     */
    public QuitTest(Activity activity, Context context, Thread thread) {
        mContext = context;
        mActivity = activity;
        mThread = thread;
        dialog = new ProgressDialog(mActivity);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Log.d(mTAG, mTAG + " Finished");

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        delegate.processFinish(result, 2);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog built in the constructor is replaced here by a themed one, and it cannot be
        // cancelled so the user waits for the quit to finish.
        dialog = new ProgressDialog(mActivity, ProgressDialog.THEME_HOLO_DARK);
        dialog.setTitle("Please Wait");
        dialog.setMessage("Quitting Test");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        // The deadline is five seconds from now; after that the task gives up even if the thread
        // is still alive.
        double stop_time = System.currentTimeMillis() + (5000);

        // The loop spins without sleeping, interrupting the thread again whenever its interrupt
        // flag has been cleared, until it dies or the deadline passes.
        while (mThread.isAlive() && System.currentTimeMillis() < stop_time) {
            if (!mThread.isInterrupted()) {
                mThread.interrupt();
            }
        }
        //don't need to return anything
        return null;
    }
}
