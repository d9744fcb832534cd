/*
 * Robolectric tests for the trace tab, navigation item 2, and TraceActivity. trace_button's text
 * shows the phase: Start Trace, then Abort Trace while hops are found, then Abort Ping while each
 * hop is pinged, then Start Trace again. One test traces the startup server to a single target hop
 * pinged ten times, and one aborts during the trace. One runs TraceActivity against a scripted
 * ping to check router, silent and target hops, and that no Timer- thread outlives the run.
 */
package com.quavinix.speedtestpro.trace;

import static com.quavinix.speedtestpro.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinix.speedtestpro.MainActivity;
import com.quavinix.speedtestpro.R;
import com.quavinix.speedtestpro.StartApp;
import com.quavinix.speedtestpro.test.SpeedTestFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {

    /**
     * Typed as Activity so text and packets work for both the main activity's trace tab and
     * TraceActivity.
     */
    private android.app.Activity activity;

    @Before
    public void setUp() throws Exception {
        StartApp.useStubs();
    }

    private void openTraceTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = main;
        // The test waits for the lookup to set the static hostName before switching tabs, so the
        // trace tab has a server when it opens.
        idleUntil(() -> SpeedTestFragment.hostName != null, 30);
        main.getActionBar().setSelectedNavigationItem(2);
        idleUntil(() -> main.findViewById(R.id.trace_button) != null, 5);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Header views come first in the adapter, so the hop index is shifted by getHeaderViewsCount.
     */
    private String packets(int row) {
        ListView list = activity.findViewById(android.R.id.list);
        View view = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        return ((TextView) view.findViewById(R.id.trace_list_row_packetDetail)).getText().toString();
    }

    @Test
    public void traceTabFindsTheHopsThenPingsEachTenTimes() throws Exception {
        openTraceTab();
        assertEquals("Server: New York", text(R.id.trace_hops_found));
        activity.findViewById(R.id.trace_button).performClick();
        // The label changes on the click itself, before any hop has been found.
        assertEquals("Abort Trace", text(R.id.trace_button));
        idleUntil(() -> text(R.id.trace_button).equals("Abort Ping"), 20);
        // A single node marked as target means the first probe reached the server directly.
        assertEquals(1, TraceFragment.routelist.size());
        assertTrue(TraceFragment.routelist.get(0).IsTarget);
        // Ten replies out of ten give 0% loss in the hop's packet text.
        idleUntil(() -> packets(0).endsWith("10/10ps 0% loss"), 60);
        idleUntil(() -> text(R.id.trace_button).equals("Start Trace"), 10);

        ((MainActivity) activity).getActionBar().setSelectedNavigationItem(0);
        // routelist is static and is kept when the tab changes, so the finished trace is still
        // there afterwards.
        assertEquals(1, TraceFragment.routelist.size());
    }

    @Test
    public void abortDuringTheTraceStopsItBeforeThePings() throws Exception {
        openTraceTab();
        activity.findViewById(R.id.trace_button).performClick();
        // A second click while hops are being found aborts, and the button text resets
        // synchronously on that click.
        activity.findViewById(R.id.trace_button).performClick();
        assertEquals("Start Trace", text(R.id.trace_button));
        // The real two-second sleep gives any probe still running time to post its result. The
        // button and label must still show the idle state, so the aborted trace neither resumed
        // nor moved on to pinging.
        Thread.sleep(2000);
        idleUntil(() -> true, 1);
        assertEquals("Start Trace", text(R.id.trace_button));
        assertEquals("Press Trace to Begin", text(R.id.trace_button_label));
    }

    /**
     * Collects live threads whose names start with Timer-, the default naming of java.util.Timer
     * threads, so the sets before and after a trace can be compared.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        return timers;
    }

    /**
     * A stand-in ping ahead of the system's on the PATH: at TTL 1 a router answers "Time to live
     * exceeded", at TTL 2 nothing answers, at TTL 4 the system's ping answers last, and every other
     * call runs the system's ping. Each probe's result waits for the UI thread until all are in, so
     * TTL 4's comes after the target at TTL 3 has cancelled it.
     */
    @Test
    public void traceActivityReadsRouterReplyAndSilentHops() throws Exception {
        File bin = new File("target/test-bin");
        File ping = new File(bin, "ping");
        bin.mkdirs();
        // The arguments are wrapped in spaces so that a pattern such as " -t 1 " matches only a
        // whole -t 1, not -t 10 or later TTLs.
        Files.writeString(ping.toPath(), "#!/bin/sh\ncase \" $* \" in\n"
                + "  *\" -t 1 \"*) echo \"From 127.0.0.1 icmp_seq=1 Time to live exceeded\" ;;\n"
                + "  *\" -t 2 \"*) ;;\n  *\" -t 4 \"*) sleep 1; exec /bin/ping \"$@\" ;;\n"
                + "  *) exec /bin/ping \"$@\" ;;\nesac\n");
        ping.setExecutable(true);
        try {
            // TraceActivity takes its target from the hostname extra and its label from the city
            // extra.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TraceActivity.class)
                    .putExtra("hostname", "localhost").putExtra("city", "London");
            TraceActivity trace = Robolectric.buildActivity(TraceActivity.class, intent).setup().get();
            activity = trace;
            assertEquals("Server: London", text(R.id.trace_hops_found));
            // Timer threads that already existed before the click, so only threads the trace
            // starts must have ended.
            Set<Thread> timersBefore = timerThreads();
            activity.findViewById(R.id.trace_button).performClick();
            // join(10000) waits at most ten seconds for each probe, so all hop results exist
            // before their posts reach the UI.
            for (Thread probe : trace.threads) {
                probe.join(10000);
            }
            idleUntil(() -> text(R.id.trace_button).equals("Abort Ping"), 20);

            assertEquals(3, TraceActivity.routelist.size());
            TraceActivity.RouteNode router = TraceActivity.routelist.get(0);
            assertEquals("127.0.0.1", router.addr);
            assertFalse(router.IsTarget || router.TimedOut);
            assertTrue(TraceActivity.routelist.get(1).TimedOut);
            assertNull(TraceActivity.routelist.get(1).addr);
            assertTrue(TraceActivity.routelist.get(2).IsTarget);
            // Position 3 is an absolute adapter index here, not shifted by getHeaderViewsCount as
            // in packets().
            assertEquals("Timed Out", ((TextView) ((ListView) activity.findViewById(android.R.id.list))
                    .getAdapter().getView(3, null, null).findViewById(R.id.trace_row_ip_address)).getText().toString());

            idleUntil(() -> text(R.id.trace_button).equals("Start Trace"), 20);
            // Once pinging ends, every Timer- thread must be one that existed before the click, so
            // the trace's timers have all stopped.
            idleUntil(() -> timersBefore.containsAll(timerThreads()), 5);

            // A second trace on the same activity runs the button cycle again and checks that a
            // click during pinging aborts straight back to Start Trace.
            activity.findViewById(R.id.trace_button).performClick();
            assertEquals("Abort Trace", text(R.id.trace_button));
            idleUntil(() -> text(R.id.trace_button).equals("Abort Ping"), 20);
            activity.findViewById(R.id.trace_button).performClick();
            assertEquals("Start Trace", text(R.id.trace_button));
        } finally {
            ping.delete();
        }
    }
}
