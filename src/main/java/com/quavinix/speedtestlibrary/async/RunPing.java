package com.quavinix.speedtestlibrary.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time to run our ping
 *
 */
public class RunPing extends AsyncTask {

    private static final String mTAG = "RunPing";
    private static int ping;
    private static int avgPing;
    String serverHost;
    Activity mActivity;
    Context mContext;
    TextView speedText;
    TextView bytesText;
    TextView decText;
    Constants constants;
    Result result;
    public static AsyncResponse delegate;


    /**
     * Passing over the string of the hostname we
     * need to ping
     *
     * @param context
     * @param server hostname of the server to ping
     */
    public RunPing(Activity activity, Context context, String server, TextView speed, TextView bytes, TextView dec, Constants constants, Result result){
        mContext = context;
        serverHost = server;
        mActivity = activity;
        speedText = speed;
        bytesText = bytes;
        decText = dec;
        this.constants = constants;
        this.result = result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Log.d(mTAG, "Ping Finished");
        // The static delegate must be set before the task runs; num 1 marks a finished ping.
        delegate.processFinish(result, 1);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bytesText.setText("ms");
            }
        });
    }

    @Override
    protected Void doInBackground(Object... arg0) {

        try{

            Log.d(mTAG, "ServerHost:  " + serverHost + "and ping");

            // Exactly three pings are taken; a ping with no matching reply line leaves its slot at
            // 0 and is not counted in replies.
            int[] times = {0,0,0};
            int i = 0;
            int c = 0;
            int replies = 0;

            try {
                // Waits a second before the first ping.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while (i < 3) {

                Log.i("PING", "Pinging " + Integer.toString(i));

                // Each run sends a single ping through the system ping command, so the host string
                // goes straight onto the command line.
                String pingCmd = "ping -c 1 " + serverHost;
                Runtime r = Runtime.getRuntime();
                Process p = r.exec(pingCmd);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
                String inputLine;
                // Picks the round-trip time from lines such as "time=23.4 ms"; the time is
                // rounded, so 23.4 becomes 23.
                Pattern pattern = Pattern.compile("time=(\\d+.\\d+)\\sms");

                while ((inputLine = in.readLine()) != null) {

                    Matcher m = pattern.matcher(inputLine); // get a matcher object
                    if(m.find()){
                        System.out.println(m.group(1)); // the parenthesis in regex are a capturing group, its content can be obtained this way
                        ping = (int) Math.round(Double.parseDouble(m.group(1)));

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The UI update runs later on the UI thread and reads the static
                                // field, so it may show a newer value than the one matched here.
                                speedText.setText(Integer.toString(ping));
                            }
                        });

                        times[c] = ping;
                        replies++;
                    }
                }
                i++;

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                in.close();
                p.destroy();
                c++;
            }

            // Integer division truncates the average, so times of 20, 21 and 23 give 21; only the
            // answered pings are averaged, and none answered gives 0.
            avgPing = replies == 0 ? 0 : (times[0] + times[1] + times[2]) / replies;

            result.setPingTime(avgPing);
        } catch (IOException e) {
            // no connection available, ping time stays unset
        }

        return null;
    }

}
