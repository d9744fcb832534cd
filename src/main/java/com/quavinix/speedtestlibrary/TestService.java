package com.quavinix.speedtestlibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service that broadcasts the current test status
 * so the UI can update its status views while the
 * test is running
 */
public class TestService extends Service {

    /**
     * Receivers must filter on this action string to get status updates, and read the status from
     * EXTRA_STATUS.
     */
    public static final String INTENT_UPDATE_STATUS = "com.quavinix.speedtestlibrary.UpdateStatus";
    private static final String mTAG = "TestService";
    private static Intent intent;
    // Constants for my current status
    public static final int STATUS_PREPARING = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_ERROR = 4;
    public static final String EXTRA_STATUS = "status";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(mTAG, "Service created.");
        /* This is the intent we'll keep trying to broadcast. */
        intent = new Intent(INTENT_UPDATE_STATUS);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(mTAG, "Starting NDT service.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(mTAG, "Finishing NDT service.");

    }


    /**
     * Sends intent to connection that we are
     * currently uploading
     */
    public void uploading(){
        // The same static intent is reused for every broadcast, so onCreate must have run first;
        // each call overwrites the previous status extra.
        intent.putExtra(EXTRA_STATUS, STATUS_UPLOADING);
        sendBroadcast(intent);
    }

    /**
     * Sends intent to connection that we are
     * currently downloading
     */
    public void downloading(){
        intent.putExtra(EXTRA_STATUS, STATUS_DOWNLOADING);
        sendBroadcast(intent);
    }

    /**
     * Sends intent to connection that we are
     * complete with testing
     */
    public void complete(){
        intent.putExtra(EXTRA_STATUS, STATUS_COMPLETE);
        sendBroadcast(intent);
    }
}
