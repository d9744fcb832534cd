/*
 * Runs a traceroute to the host chosen on the speed-test screen, then pings every hop it found,
 * and shows both phases as rows in a list. The click handler set in onResume calls
 * startTraceRoute, which creates one RouteNode per TTL; each node probes on its own thread and
 * reports back through RouteNodeDone or RouteNodeFailed. Those callbacks move nodes from
 * runninglist into the hop-ordered routelist on the UI thread under Lock, and the adapter reads
 * the same lists under Lock. When no probe is pending, TraceCompleted starts traceTimer, which
 * waits for the probe threads to end and then starts the ping phase; pingTimer waits for the ping
 * threads to end and resets the screen. Aborting or pausing sets wantsToQuit, interrupts threads,
 * cancels nodes and timers, and clears the flags RunningTrace and RunningPing that select which
 * phase is active.
 */
package com.quavinix.speedtestpro.trace;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.freetrace.ShellPool;
import com.quavinix.speedtestpro.R;
import com.quavinix.speedtestpro.test.SpeedTestFragment;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

/**
 * ListFragment whose list shows a button row and a status header above the hop rows supplied by
 * RouteListAdapter; most of its state is in the instance fields declared after the methods.
 */
public class TraceFragment extends ListFragment {

    /**
     * Static, so every instance shares the context and activity of the most recent onAttach;
     * worker threads use mActivity to post to the UI thread and mContext to build shell tasks.
     */
    private static Context mContext;
    private static Activity mActivity;

    private TextView buttonText;
    private TextView hopsLabel;
    private TextView statusText;

    private TextView deviceName;
    private ImageView headerImage;

    /**
     * Returns a new instance of this fragment.
     */
    public static Fragment newInstance() {
        // The arguments bundle is empty; nothing in this class reads it.
        TraceFragment fragment = new TraceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public TraceFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must run before any trace or ping starts, because every runOnUiThread call in this class
        // goes through mActivity.
        mActivity = activity;
        mContext = mActivity.getBaseContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_trace, container,
                false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Header views are added on every onStart and removed in onPause.
        list = getListView();
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because ListView sets the layout params itself when the view
        // is added as a header.
        button = inflater.inflate(R.layout.trace_button_row, null);

        buttonText = (TextView) button.findViewById(R.id.trace_button);
        // Both headers are added before setAdapter below, because older ListView versions reject
        // header views added after an adapter is set.
        list.addHeaderView(button);

        header = inflater.inflate(R.layout.trace_list_header, null);
        statusText = (TextView) header.findViewById(R.id.trace_button_label);
        deviceName = (TextView) header.findViewById(R.id.trace_device_name);
        hopsLabel = (TextView) header.findViewById(R.id.trace_hops_found);


        getConfigureEmail(mContext).split("@");
        deviceName.setText("From Your Device");

        headerImage = (ImageView) header
                .findViewById(R.id.trace_header_image);

        list.addHeaderView(header);
        // Both adapters wrap the same routelist object, so a node added by RouteNodeDone shows in
        // both; only adapter is attached to the list here.
        adapter = new RouteListAdapter(routelist);
        adapterfloating = new RouteListAdapter(routelist);

        list.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume, so a trace always targets the server the speed-test screen
        // picked most recently.
        hostname = SpeedTestFragment.hostName;
        city = SpeedTestFragment.city;

        setTraceReady();
        // The single button has three roles chosen by the two flags: with neither flag set it
        // starts a trace, with only RunningTrace set it aborts the trace, and with only
        // RunningPing set it aborts the ping phase.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RunningTrace && !RunningPing) {
                    buttonText.setText("Abort Trace");
                    buttonText.setTextColor(Color.RED);
                    statusText.setText("Press Abort to Stop Trace");
                    RunningTrace = true;
                    // Cleared before any probe thread starts, because each RouteNode thread checks
                    // wantsToQuit before it waits for its shell result.
                    wantsToQuit = false;
                    routelist.clear();
                    Refresh();
                    runninglist.clear();
                    // Setting the same adapter again makes the ListView rebuild its rows from the
                    // now empty routelist.
                    list.setAdapter(adapter);
                    startTraceRoute(hostname);
                } else {

                    if (RunningTrace && !RunningPing) {
                        // wantsToQuit is set before the interrupts so that a thread between its
                        // checks still skips the blocking wait; Cancel then marks each node so any
                        // result already queued for the UI thread is dropped.
                        wantsToQuit = true;
                        RunningTrace = false;

                        for (Thread t : threads) {
                            if (t.isAlive()) {
                                t.interrupt();
                            }
                        }
                        for (RouteNode r : runninglist) {
                            r.Cancel();
                        }
                        for (RouteNode r : routelist) {
                            r.Cancel();
                        }

                        if (traceTimer != null) {
                            traceTimer.cancel();
                            traceTimer = null;
                        }
                        // With isTracing false, getView stops rewriting the hop count label.
                        isTracing = false;
                        setTraceReady();
                    } else if (!RunningTrace && RunningPing) {
                        // Abort of the ping phase: the counters go back to -1, so the next
                        // pingMethod call starts the highlighted row at the first hop again.
                        wantsToQuit = true;
                        RunningPing = false;

                        for (Thread t : pingthreads) {
                            if (t.isAlive()) {
                                t.interrupt();
                            }
                        }

                        if (pingTimer != null) {
                            pingTimer.cancel();
                            pingTimer = null;
                        }

                        if (traceTimer != null) {
                            traceTimer.cancel();
                            traceTimer = null;
                        }

                        pingthreads.clear();
                        pingStart = true;
                        pingPos = routelist.size();
                        temp = routelist;
                        ping_total_pos = -1;
                        ping_pos = -1;
                        pingVal = 0;

                        // traceStart is false from TraceCompleted until the trace timer finds no
                        // live probe thread; if the ping abort lands in that window, the remaining
                        // probe threads are interrupted too.
                        if (!traceStart) {

                            for (Thread t : threads) {
                                if (t.isAlive()) {
                                    t.interrupt();
                                }
                            }

                            traceStart = true;
                            isTracing = false;
                        }
                        setTraceReady();

                    }
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        // Same teardown as the abort buttons, plus the lists are emptied so that returning to the
        // fragment shows no stale rows.
        if (RunningTrace && !RunningPing) {
            wantsToQuit = true;
            RunningTrace = false;

            for (Thread t : threads) {
                if (t.isAlive()) {
                    t.interrupt();
                }
            }
            for (RouteNode r : runninglist) {
                r.Cancel();
            }
            for (RouteNode r : routelist) {
                r.Cancel();
            }

            if (traceTimer != null) {
                traceTimer.cancel();
                traceTimer = null;
            }

            routelist.clear();
            Refresh();
            runninglist.clear();
            isTracing = false;
            setTraceReady();

        } else if (!RunningTrace && RunningPing) {
            wantsToQuit = true;
            RunningPing = false;

            for (Thread t : pingthreads) {
                if (t.isAlive()) {
                    t.interrupt();
                }
            }

            if (pingTimer != null) {
                pingTimer.cancel();
                pingTimer = null;
            }

            if (traceTimer != null) {
                traceTimer.cancel();
                traceTimer = null;
            }

            pingthreads.clear();
            pingStart = true;
            pingPos = routelist.size();
            temp = routelist;
            ping_total_pos = -1;
            ping_pos = -1;
            pingVal = 0;

            if (!traceStart) {

                for (Thread t : threads) {
                    if (t.isAlive()) {
                        t.interrupt();
                    }
                }

                traceStart = true;
                isTracing = false;
            }
            routelist.clear();
            runninglist.clear();
            adapter.Refresh();
            setTraceReady();
        }

        // Undoes the addHeaderView calls made in onStart.
        list.removeHeaderView(button);
        list.removeHeaderView(header);

    }

    /**
     * Puts the button and status texts back to the idle state; the hop label shows the server city
     * read in onResume.
     */
    private void setTraceReady() {
        buttonText.setText("Start Trace");
        buttonText.setTextColor(Color.GREEN);
        statusText.setText("Press Trace to Begin");
        hopsLabel.setText("Server: " + city);
    }

    protected void startTraceRoute(String host) {

        // The hop loop below runs while i is below noOfHops, so the probes cover TTL 1 to 29.
        noOfHops = 30;
        noOfPackets = 10;

        // Each RouteNode constructor starts its probe thread at once, but results reach the lists
        // only inside runOnUiThread blocks that take Lock, so none can touch runninglist until
        // this block has filled it.
        synchronized (Lock) {

            RunningTrace = true;
            TraceComplete = false;
            isTracing = true;

            // Nodes left from an earlier run are cancelled so their late results are discarded
            // instead of mixing into the new route.
            for (RouteNode r : runninglist) {
                r.Cancel();
            }
            for (RouteNode r : routelist) {
                r.Cancel();
            }

            routelist.clear();
            Refresh();
            runninglist.clear();
            statusText.setText("Press Stop Tarce to abort");
            for (int i = 1; i < noOfHops; i++) {
                runninglist.add(new RouteNode(host, i));
            }
        }
    }

    /**
     * Written by pingMethod for the result it is parsing; pingMethod is synchronized, so one ping
     * thread uses them at a time.
     */
    ShellPool.ShellResult r;
    List<String> lines;
    private String hostname;
    private String city;

    /**
     * Scans the device accounts and returns the name of the last one matching the email pattern;
     * it returns an empty string when none matches, and on any exception it prints the trace and
     * returns what it found before the failure.
     */
    public static String getConfigureEmail(Context c) {
        String possibleEmail = "";
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(c).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return possibleEmail;
    }

    /**
     * Synchronized on the fragment; each adapter's Refresh posts the observer notification to the
     * UI thread, so worker threads can call this too.
     */
    private synchronized void Refresh() {
        adapter.Refresh();
        adapterfloating.Refresh();
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into the sequence that closes
     * the quote, adds an escaped quote and reopens it, so the shell sees one literal word; for
     * example a'b becomes 'a'\''b'. A null value becomes the quoted text null through
     * String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Called on the UI thread when runninglist becomes empty; clears traceStart and starts
     * traceTimer right away with a 500 ms period, so the ping phase starts only after every probe
     * thread has ended.
     */
    public synchronized void TraceCompleted() {
        RunningTrace = false;
        TraceComplete = true;
        Refresh();
        traceStart = false;
        traceTimer = new Timer();
        traceTimer.schedule(new traceTimerTask(), 0, 500);
    }

    /**
     * Results from cancelled nodes are dropped, also from a node cancelled while its result waited
     * for the UI thread. Otherwise, the list changes are made on the UI thread under Lock, so the
     * adapter never sees them half done.
     */
    public synchronized void RouteNodeDone(final RouteNode rn) {
        if (!rn.Cancelled) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (Lock) {
                        if (rn.Cancelled)
                            return;
                        runninglist.remove(rn);

                        // A reply from the target itself means the route ends at this hop, so
                        // deeper probes still pending are cancelled and removed; if hop 12 is the
                        // target, pending hops 13 and up are dropped.
                        if (rn.IsTarget) {
                            for (int i = 0; i < runninglist.size(); i++) {
                                RouteNode n = runninglist.get(i);

                                if (n.hops > rn.hops) {
                                    runninglist.remove(i);
                                    // Steps back so the element shifted into index i by the
                                    // removal is not skipped.
                                    i--;
                                    n.Cancel();
                                }
                            }
                        }
                        boolean Inserted = false;
                        // Inserts before the first row with a higher hop number, which keeps
                        // routelist in ascending hop order; hop 5 arriving into 3, 4, 7 lands
                        // before 7, and a hop higher than all rows is appended.
                        for (int i = 0; i < routelist.size(); i++) {
                            RouteNode n = routelist.get(i);
                            if (n.hops > rn.hops) {
                                Inserted = true;
                                routelist.add(i, rn);
                                break;
                            }
                        }
                        if (!Inserted) {
                            routelist.add(rn);
                        }

                        // TraceCompleted is synchronized on the fragment, which the UI thread can
                        // take here while holding Lock.
                        if (runninglist.isEmpty()) {
                            TraceCompleted();
                        }

                        // A deeper hop may also have answered as the target before this one
                        // finished, so every row after the first target row is removed.
                        RemoveDuplicateTargets();
                        Refresh();
                    }
                }
            });
        }
    }

    /**
     * A failed probe adds no row; it only leaves runninglist, and if it was the last pending probe
     * it still ends the trace phase.
     */
    public synchronized void RouteNodeFailed(final RouteNode rn) {
        if (!rn.Cancelled) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (Lock) {
                        if (rn.Cancelled)
                            return;
                        runninglist.remove(rn);

                        if (runninglist.isEmpty()) {
                            TraceCompleted();
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps the rows up to and including the first target and removes every row after it; with
     * hops 1, 2 (target), 3 and 4 the loop removes 3 and 4 and leaves 1 and 2. It does not lock,
     * so callers hold Lock.
     */
    public void RemoveDuplicateTargets() {
        boolean FoundTarget = false;
        for (int i = 0; i < routelist.size(); i++) {
            if (FoundTarget) {
                routelist.remove(i);
                i--;
            }
            // After a removal i points at the row before the removed one, which is the target or a
            // row after it, so the flag stays set.
            if (routelist.get(i).IsTarget) {
                FoundTarget = true;
            }
        }
    }

    /**
     * Every 500 ms it posts a check to the UI thread; once no probe thread is alive it cancels
     * itself and, unless the user quit or traceStart was set again, starts the ping phase.
     */
    class traceTimerTask extends TimerTask {
        public void run() {

            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    int total = 0;

                    for (Thread t : threads) {
                        if (t.isAlive()) {
                            total++;
                        }
                    }
                    if (total == 0) {
                        // A check already queued when the timer was cancelled finds traceTimer
                        // null and only sets traceStart.
                        if (traceTimer != null) {
                            traceTimer.cancel();
                            traceTimer = null;
                            isTracing = false;
                            if (!traceStart && !wantsToQuit) {
                                Refresh();
                                pingStart = false;
                                pingthreads.clear();
                                statusText.setText("Tap Abort Ping to stop");
                                buttonText.setText("Abort Ping");
                                // Runs on the UI thread and starts all ping threads before
                                // pingTimer exists.
                                pingallIp();
                                RunningPing = true;
                                pingThread = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            // The extra thread waits one second before creating
                                            // pingTimer, so the first check of the ping threads
                                            // runs a second after they were started.
                                            Thread.sleep(1000);
                                            pingTimer = new Timer();
                                            pingTimer.schedule(new pingTimerTask(),
                                                    0, 500);

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                pingThread.start();
                            } else {
                                if (!traceStart) {
                                    traceStart = true;

                                }

                            }

                        } else {
                            traceStart = true;
                        }

                    }
                }
            });
        }
    }

    /**
     * Finished hops in ascending hop order; it is static, so every instance of the fragment shares
     * the same rows. runninglist holds the probes still pending.
     */
    static List<RouteNode> routelist = new LinkedList<RouteNode>();
    List<RouteNode> runninglist = new LinkedList<RouteNode>();

    View header;
    View button;

    RouteNode rn;

    int noOfPackets;

    double intervalPackets;
    double packetTimeOut;

    Timer traceTimer;
    Timer pingTimer;
    private ListView list;

    boolean firstTime = false;
    LayoutInflater inflater;
    int pingLoop;
    boolean RunningTrace = false;
    boolean TraceComplete = false;
    int noOfHops;

    boolean RunningPing = false;
    boolean isTracing;

    boolean wantsToQuit = false;
    RouteListAdapter adapter;
    RouteListAdapter adapterfloating;

    int pingPos;
    List<RouteNode> temp = new LinkedList<RouteNode>();

    int ping_pos = -1;
    int ping_total_pos = -1;
    Thread pingThread;
    List<Thread> threads = new ArrayList<Thread>();

    /**
     * Guards routelist and runninglist between the UI-thread changes in RouteNodeDone and
     * RouteNodeFailed and the adapter reads.
     */
    Object Lock = new Object();
    int pingVal = 0;

    List<Thread> pingthreads = new ArrayList<Thread>();
    boolean traceStart = true;
    boolean pingStart = true;

    // Adapter for traceroute data
    public class RouteListAdapter implements ListAdapter {
        ViewHolder holder;

        List<DataSetObserver> obslist = new ArrayList<DataSetObserver>();

        List<RouteNode> list;

        public RouteListAdapter(List<RouteNode> list) {
            this.list = list;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes the ListView ask isEnabled for each row; isEnabled returns true for
            // every index.
            return false;
        }

        @Override
        public int getCount() {
            synchronized (Lock) {
                return list.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (Lock) {
                Object result = null;
                // Positions beyond the list give null instead of an exception: while tracing they
                // are skipped, and otherwise any exception from get is swallowed and null
                // returned.
                if (!RunningTrace || position < list.size()) {
                    try {
                        result = list.get(position);
                    } catch (Exception ee) {

                    }
                }
                return result;
            }
        }

        @Override
        public long getItemId(int position) {
            synchronized (Lock) {
                long result;
                // While a trace runs the list can shrink between layout passes, so an out-of-range
                // position returns the fixed id 999 instead of calling get.
                if (RunningTrace && (position >= list.size())) {
                    return 999;
                }
                RouteNode n = list.get(position);
                if (n == null)
                    result = 0;
                else
                    result = n.hops;
                return result;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            synchronized (Lock) {

                // A new holder is made on every call but is replaced by the tagged one whenever a
                // recycled view arrives.
                holder = new ViewHolder();
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.trace_list_row, null);

                    holder.tv_hopNumber = (TextView) convertView
                            .findViewById(R.id.trace_row_hop_number);
                    holder.tv_ipAddress = (TextView) convertView
                            .findViewById(R.id.trace_row_ip_address);
                    holder.tv_DNS = (TextView) convertView
                            .findViewById(R.id.trace_row_dns_name);
                    holder.tv_packetDetail = (TextView) convertView
                            .findViewById(R.id.trace_list_row_packetDetail);
                    holder.iv_arrow = (ImageView) convertView
                            .findViewById(R.id.trace_row_arrow);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // getItem takes Lock again; Java monitors are reentrant, so this does not block.
                RouteNode rn = (RouteNode) getItem(position);

                if (rn != null) {
                    if (holder.tv_ipAddress == null
                            || holder.tv_packetDetail == null)
                        return convertView;

                    // The header image and the hop count label are updated as a side effect of
                    // drawing any row.
                    headerImage.setBackgroundResource(R.drawable.green_round_inner_round);
                    if (isTracing) {
                        hopsLabel.setText("Found HOP : " + list.size());
                    }
                    holder.tv_hopNumber.setText(rn.hops + "");
                    holder.tv_DNS.setVisibility(View.VISIBLE);

                    final int pos = position;

                    // The last row is labelled as the server in the city read in onResume; the
                    // other rows get their resolved host name further down.
                    if (pos == list.size() - 1)
                        holder.tv_DNS.setText("Speedtest Server in " + city);


                    if (rn.TimedOut) {
                        holder.tv_ipAddress.setText("Timed Out");
                        holder.tv_packetDetail.setText("");
                        holder.tv_DNS.setVisibility(View.GONE);
                        holder.tv_hopNumber
                                .setBackgroundResource(R.drawable.red_round_arro_both);
                    } else if (rn.ErroredOut) {
                        holder.tv_ipAddress.setText("Errored Out");
                        holder.tv_packetDetail.setText("");
                        holder.tv_DNS.setVisibility(View.GONE);
                    } else {
                        holder.tv_ipAddress.setText(rn.addr);
                        if (pos != list.size() - 1)
                            holder.tv_DNS.setText(rn.host);

                        // ms stays at its initial -1 until the ping phase averages a reply, so
                        // until then only the packet summary shows, in red.
                        if (rn.ms < 0) {

                            holder.tv_packetDetail.setText(rn.packet + "");
                            holder.tv_packetDetail.setTextColor(Color.RED);
                        } else {

                            holder.tv_packetDetail.setTextColor(Color
                                    .parseColor("#0099ff"));
                            // The pattern prints at most two decimals, so 12.3456 is shown as
                            // 12.35ms.
                            holder.tv_packetDetail.setText(new DecimalFormat(
                                    "##.##").format(rn.ms)
                                    + "ms, " + rn.packet + "");

                        }

                        // The row being pinged now (ping_pos) gets a grey marker with its hop
                        // number blanked; other rows are red if any ping was lost and green
                        // otherwise, and the last row takes the top-arrow drawable.
                        if (rn.packetLost) {
                            if (ping_pos == pos) {
                                holder.tv_hopNumber
                                        .setBackgroundResource(R.drawable.grey_round_inner_round);
                                holder.tv_hopNumber.setText("");
                            } else {
                                if (pos == list.size() - 1)
                                    holder.tv_hopNumber
                                            .setBackgroundResource(R.drawable.red_round_arrow_top);
                                else
                                    holder.tv_hopNumber
                                            .setBackgroundResource(R.drawable.red_round_arro_both);

                                holder.tv_packetDetail.setTextColor(Color.RED);
                            }

                        } else {

                            if (ping_pos == pos) {
                                if (pos == list.size() - 1) {
                                    holder.tv_hopNumber
                                            .setBackgroundResource(R.drawable.grey_inner_arrow_bottom);
                                } else
                                    holder.tv_hopNumber
                                            .setBackgroundResource(R.drawable.grey_round_inner_round);
                                holder.tv_hopNumber.setText("");
                            } else {
                                holder.tv_packetDetail.setTextColor(Color
                                        .parseColor("#0099ff"));
                                if (pos == list.size() - 1)
                                    holder.tv_hopNumber
                                            .setBackgroundResource(R.drawable.green_round_arrow_top);
                                else
                                    holder.tv_hopNumber
                                            .setBackgroundResource(R.drawable.green_round_arro_both);
                            }

                        }
                    }
                }

                return convertView;
            }

        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        class ViewHolder {
            ImageView iv_arrow;
            TextView tv_headerHopFound;
            TextView tv_hopNumber;
            TextView tv_ipAddress;
            TextView tv_DNS;
            TextView tv_packetDetail;
            LinearLayout ll_main;
        }

        @Override
        public boolean hasStableIds() {
            // Ids may change because rows are inserted in hop order while the list is shown.
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            obslist.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            obslist.remove(observer);
        }

        public boolean isEnabled(int index) {
            return true;
        }

        /**
         * Probe and ping threads call this, and observers must run on the UI thread, so the
         * notification is posted there.
         */
        public void Refresh() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    for (DataSetObserver obs : obslist) {
                        obs.onChanged();
                    }
                }
            });
        }
    }

    /**
     * Sets up the ping phase: the interval becomes 60 / 20 = 3.0 seconds and the timeout 3000 /
     * 1000 = 3.0 seconds, both placed in the ping command.
     */
    public void pingallIp() {
        intervalPackets = 20;
        packetTimeOut = 3000;

        noOfPackets = 10;
        intervalPackets = 60 / intervalPackets;

        packetTimeOut = packetTimeOut / 1000;
        pingthreads.clear();
        pingVal = 0;
        ping_pos = -1;
        ping_total_pos = -1;
        statusText.setText("Press Stop Ping update to abort");
        Log.e("Checking ", "Time Out = " + packetTimeOut + "Interval packets = " + intervalPackets);

        // Starts noOfPackets threads per hop at once; with 12 hops that is 120 threads, and
        // because pingMethod is synchronized they run one at a time in whatever order they get the
        // monitor.
        for (pingLoop = 1; pingLoop <= noOfPackets; pingLoop++) {
            for (int i = 0; i < routelist.size(); i++) {
                pingFunction(routelist.get(i));
            }
        }

    }

    /**
     * The thread is added to pingthreads after it starts; pingallIp runs on the UI thread, the
     * same thread where pingTimerTask reads the list.
     */
    public void pingFunction(final RouteNode rn) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    pingMethod(rn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        pingthreads.add(t);
    }

    /**
     * Synchronized on the fragment, so ping threads run one after another and share r, lines and
     * the position counters without overlap. The first call, with both counters at -1, moves the
     * highlight to the first hop.
     */
    public synchronized void pingMethod(RouteNode rn) {
        try {

            if (ping_pos == -1 && ping_total_pos == -1) {
                ping_total_pos++;
                // Maps the running ping count onto a row. With 5 hops, counts 5 and 10 map to 0,
                // and 7 maps to 2. The label shows ping_pos + 1.
                ping_pos = ping_total_pos % routelist.size();
                Refresh();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hopsLabel.setText("Pinged Hop : " + (ping_pos + 1));
                    }
                });
            }
            // Thread.interrupted clears the interrupt flag, so an interrupt is seen only by the
            // first of these checks that runs after it.
            if (!Thread.interrupted() && !wantsToQuit) {

                if (rn.addr != null && !rn.addr.equalsIgnoreCase("null")) {


                    // One echo per call; the interval and timeout come from pingallIp, and the
                    // address is quoted for the shell.
                    rn.future = ShellPool
                            .submitTaskAsync(new ShellPool.ShellTask(
                                    null,
                                    "ping -c 1 -i "
                                            + intervalPackets
                                            + " -W "
                                            + packetTimeOut
                                            + " " + shellQuote(rn.addr),

                                    true, false, mContext));

                    if (!Thread.interrupted() && !wantsToQuit) {

                        // Blocks this thread, while it holds the fragment monitor, until the shell
                        // command finishes.
                        r = rn.future.get();
                        lines = r.result;
                        Log.i("Command", "Result = " + lines);

                        for (String str : lines) {
                            // A summary line such as "1 packets transmitted, 1 received, 0% packet
                            // loss" is split on commas and the second field reduced to 1; a 0
                            // counts as a lost ping.
                            if (str.contains("packets transmitted")) {
                                String[] arrayPacket = str.split(",");
                                String cutSpace = arrayPacket[1].replace(
                                        " received", "").trim();
                                int received = Integer.parseInt(cutSpace);

                                if (received == 0) {
                                    rn.lost++;
                                }
                                rn.packetNumber++;
                                // The loss percentage uses integer division: 1 lost of 3 sent
                                // gives 1/3... more exactly "2/3ps 33% loss".
                                rn.packet = ((rn.packetNumber - rn.lost) + "/" + rn.packetNumber
                                        + "ps " + ((rn.lost * 100) / rn.packetNumber) + "% loss");

                                String[] percentLostRaw = arrayPacket[2].split("%");
                                if (rn.lost > 0)
                                    rn.packetLost = true;
                                else
                                    rn.packetLost = false;

                            }
                            // From a reply line ending in "time=12.3 ms", the text after the last
                            // equals sign gives 12.3.
                            if (str.contains("64 bytes from ")) {
                                String[] msparsea = str.split("=");
                                double msparse = Double.parseDouble(msparsea[msparsea.length - 1]
                                        .replace(" ms", ""));
                                rn.last = msparse;
                                if (rn.max < msparse)
                                    rn.max = msparse;
                                if (rn.mscount == 0) {
                                    rn.ms = msparse;
                                    rn.max = msparse;
                                    rn.min = msparse;
                                    rn.mscount++;
                                } else {
                                    if (rn.max < msparse)
                                        rn.max = msparse;
                                    if (rn.min > msparse)
                                        rn.min = msparse;
                                    // Running mean of the replies so far: with ms 10 over 2
                                    // replies, a reply of 16 gives (2 * 10 + 16) / 3 = 12.
                                    rn.ms = (((rn.mscount * rn.ms) + msparse) / (rn.mscount + 1));
                                    rn.mscount++;
                                }
                            }
                        }

                    }

                }


                Refresh();

                // The counter advances even when the address was missing, so the highlight moves
                // on once per call.
                ping_total_pos++;

                ping_pos = ping_total_pos % routelist.size();

                if (!Thread.interrupted() && !wantsToQuit) {

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hopsLabel
                                    .setText("Pinged Hop : " + (ping_pos + 1));
                        }
                    });
                }
                rn.Finished = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * One hop row. The (target, hops) constructor starts a probe thread at once, the (IP, hops,
     * ms) one starts a name lookup, and the others only hold the values given; Cancel marks a node
     * whose result must be ignored.
     */
    public class RouteNode {
        public String addr = null;
        public double ms = -1;
        public int mscount = 0;
        Future<ShellPool.ShellResult> future;
        public boolean TimedOut = false;
        public boolean packetLost = false;
        public boolean Finished = false;
        public boolean ErroredOut = false;
        public boolean IsTarget = false;
        public String target;
        public int hops;
        public String host;
        public boolean Cancelled = false;
        public boolean HasMapPoint = false;
        public double Latitude, Longitude;
        public String AreaTitle = "Unknown";
        public String packet = "";

        public double max = -1;
        public double min = -1;
        public double last = -1;
        public int lost = 0;
        public int packetNumber = 0;

        public RouteNode() {

        }

        public RouteNode(String host, String IP, int hops, double ms,
                         double lat, double lon, String area, String packet, double max, double min,
                         double last) {
            this.host = host;
            this.addr = IP;
            this.hops = hops;
            this.ms = ms;
            this.Latitude = lat;
            this.Longitude = lon;
            this.AreaTitle = area;
            this.packet = packet;
            this.max = max;
            this.min = min;
            this.last = last;

        }

        // Probes a single hop with a TTL-limited ping
        public RouteNode(String target, int hops) {
            this.target = target;
            this.hops = hops;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {

                        // Holds the same monitor as Cancel: a node cancelled first never submits
                        // its ping, and otherwise future is set before Cancel can see it, so
                        // Cancel can stop the task.
                        synchronized (RouteNode.this) {
                            if (Finished) {
                                return;
                            }

                            // -c 1 sends a single echo, -n keeps numeric addresses and -t sets the
                            // TTL to this hop number, so the router at that depth answers with a
                            // time-exceeded message.
                            future = ShellPool
                                    .submitTaskAsync(new ShellPool.ShellTask(
                                            null,
                                            "ping -c 1 -n -t " + hops + " "
                                                    + shellQuote(target), true, false,
                                            mContext));
                        }
                        if (!Thread.interrupted() && !wantsToQuit) {

                            ShellPool.ShellResult r = future.get();

                            List<String> lines = r.result;

                            for (String str : lines) {
                                // An intermediate router answered; its address is the second
                                // space-separated word with any colon removed.
                                if (str.contains("Time to live exceeded")) {
                                    String IP = str.split(" ")[1].replace(":",
                                            "");
                                    addr = IP;
                                    host = addr;
                                }
                                // The target itself answered, so this is the last hop; the fourth
                                // word gives the address when no router line set one.
                                if (str.contains("64 bytes from ")) {
                                    if (addr == null) {
                                        addr = str.split(" ")[3].replace(":",
                                                "");
                                    }
                                    host = target;
                                    IsTarget = true;
                                }

                                Refresh();
                            }
                            Refresh();

                            synchronized (RouteNode.this) {

                                // No address after parsing means neither kind of reply came back.
                                if (addr == null) {
                                    // Timed out
                                    TimedOut = true;
                                }
                            }

                            if (Finished)
                                return;
                            Refresh();
                            if (Finished)
                                return;
                            // Reverse lookup; when it fails, getHostName returns the address text
                            // itself.
                            host = InetAddress.getByName(addr).getHostName();

                            // Posts the result to the UI thread, where the node moves from
                            // runninglist into routelist.
                            RouteNodeDone(RouteNode.this);

                            Refresh();

                            if (mscount > 0) {
                                Finished = true;
                                return;
                            }
                            if (Finished)
                                return;
                        }
                    } catch (Exception ex) {
                        // Any exception, including an interrupt from an abort, cancels the pending
                        // shell task and reports the node as failed, so it leaves runninglist
                        // without adding a row.
                        synchronized (RouteNode.this) {
                            if (future != null) {
                                future.cancel(true);
                            }

                        }
                        RouteNodeFailed(RouteNode.this);
                        ex.printStackTrace();
                    }
                }
            });
            t.start();
            // Added to threads so the trace timer can wait for it to end and the aborts can
            // interrupt it.
            threads.add(t);
        }

        // Resolves the host name of an already known address
        public RouteNode(String IP, int hops, double ms) {
            this.addr = IP;
            this.hops = hops;
            this.ms = ms;

            new Thread() {
                public void run() {
                    try {
                        if (Finished)
                            return;
                        // Checked once before the lookup; a Cancel that arrives during the lookup
                        // is caught by the Cancelled check in RouteNodeDone.
                        host = InetAddress.getByName(addr).getHostName();
                        RouteNodeDone(RouteNode.this);
                        Finished = true;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        RouteNodeFailed(RouteNode.this);
                    }
                }
            }.start();
        }

        /**
         * Acts only on a node not yet Finished, so a finished node is never marked Cancelled and
         * repeated calls change nothing.
         */
        public void Cancel() {
            synchronized (this) {
                if (!Finished) {
                    this.Finished = true;
                    this.Cancelled = true;
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
        }
    }

    /**
     * Every 500 ms it posts a check to the UI thread; once no ping thread is alive it cancels
     * itself, resets the ping counters and flags and shows the idle screen, while a check queued
     * after that finds pingTimer null and does nothing.
     */
    class pingTimerTask extends TimerTask {

        public void run() {

            mActivity.runOnUiThread(new Runnable() {
                public void run() {

                    int total = 0;

                    for (Thread t : pingthreads) {
                        if (t.isAlive()) {
                            total++;
                        }
                    }
                    if (total == 0) {

                        if (pingTimer != null) {
                            pingTimer.cancel();
                            pingTimer = null;
                            pingStart = true;
                            traceStart = true;
                            ping_pos = -1;
                            ping_total_pos = -1;
                            RunningPing = false;
                            setTraceReady();
                        }

                    }
                }
            });

        }
    }

}
