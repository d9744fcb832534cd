/*
 * Robolectric tests that drive MainActivity's speed test tab from end to end after
 * StartApp.useStubs. They cover a full run that must save one Result and show it in the history
 * tab, a cancel during upload followed by a retest, the ping time from a scripted ping command, a
 * server lookup against a closed port, and direct MLabNS.Lookup calls. Every test that opens the
 * activity goes through open(), which records each status broadcast into statuses, so later
 * assertions can check the exact sequence of statuses the service sent.
 */
package com.quavinix.speedtestpro;

import static com.quavinix.speedtestpro.StartApp.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestlibrary.TestService;
import com.quavinix.speedtestlibrary.tests.MLabNS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private MainActivity activity;
    /**
     * Holds each EXTRA_STATUS value received since open() registered its receiver, in order of
     * arrival. JUnit 4 builds a new test instance per test method, so every test starts with an
     * empty list.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StartApp.useStubs();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without EXTRA_STATUS is recorded as -1, which would break the exact
                // list comparison in the first test.
                statuses.add(intent.getIntExtra(TestService.EXTRA_STATUS, -1));
            }
        }, new IntentFilter(TestService.INTENT_UPDATE_STATUS));
        // A non-empty server label means the lookup has answered, either with a server name or
        // with the failure text. The tests rely on this before pressing any button.
        idleUntil(() -> text(R.id.ServerLabel).length() > 0, 30);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Starts a run with the given button, then cancels it during upload by pressing test_button
     * again. It then waits for the results panel, so both the first run and a retest can be cut
     * short the same way.
     */
    private void startAndCancelDuringUpload(int button) throws Exception {
        activity.findViewById(button).performClick();
        // This is read straight after the click with no wait, so the click itself must set the
        // Ping stage.
        assertEquals("Ping", text(R.id.stageText));
        idleUntil(() -> text(R.id.stageText).equals("Upload"), 30);
        activity.findViewById(R.id.test_button).performClick();
        idleUntil(() -> shown(R.id.results_layout), 3);
    }

    @Test
    public void testButtonRunsTheWholeTestAndSavesTheResult() throws Exception {
        open();
        assertEquals("Server: New York", text(R.id.ServerLabel));
        activity.findViewById(R.id.test_button).performClick();
        idleUntil(() -> text(R.id.stageText).equals("Upload"), 30);
        // SpeedText leaving 0 shows that a live speed reading appears during upload, within a
        // bound of 5 after the stage change.
        idleUntil(() -> !text(R.id.SpeedText).equals("0"), 5);
        idleUntil(() -> shown(R.id.results_layout), 90);

        // Exactly these three statuses arrive, in this order: none is sent for the ping stage, and
        // upload comes before download.
        assertEquals(List.of(TestService.STATUS_UPLOADING, TestService.STATUS_DOWNLOADING,
                TestService.STATUS_COMPLETE), statuses);
        assertNotEquals("--", text(R.id.results_upload_number));
        assertNotEquals("--", text(R.id.results_download_number));
        assertEquals("1", text(R.id.results_trace_hops));
        assertEquals("New York", text(R.id.results_server_name));
        assertEquals("127.0.0.1", Constants.getExtIP());

        List<Result> saved = new DatabaseHandler(activity).getAllResults();
        assertEquals(1, saved.size());
        Result result = saved.get(0);
        assertTrue(result.getUpload() > 0 && result.getDownload() > 0);
        assertTrue(result.getDataUp() > 0 && result.getDataDown() > 0);
        // Each phase time must be at least 10, so a phase that ended almost at once fails here.
        assertTrue(result.getTimeUp() > 9 && result.getTimeDown() > 9);
        assertEquals("127.0.0.1", result.getClientExt());
        assertEquals("127.0.0.1", result.getServerIP());
        assertEquals(1, result.getTraceHops());

        // Navigation item 1 is the history tab. Its list exists only after the tab's view is
        // built, hence the wait.
        activity.getActionBar().setSelectedNavigationItem(1);
        idleUntil(() -> activity.findViewById(android.R.id.list) != null, 5);
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void cancelShowsResultsAndSavesNothingAndRetestRunsAgain() throws Exception {
        open();
        startAndCancelDuringUpload(R.id.test_button);
        assertEquals("--", text(R.id.results_download_number));
        // The second cancelled run goes through retest_button, which must start again from the
        // Ping stage like the first button.
        startAndCancelDuringUpload(R.id.retest_button);
        // The real one-second sleep leaves time for work from the cancelled runs to finish before
        // the checks that no COMPLETE status arrived and nothing was saved.
        Thread.sleep(1000);
        idleUntil(() -> true, 1);
        assertFalse(statuses.contains(TestService.STATUS_COMPLETE));
        assertEquals(0, new DatabaseHandler(activity).getAllResults().size());
    }

    /**
     * A stand-in ping ahead of the system's on the PATH: the first and third calls are answered
     * in 30 ms, the second gets no reply.
     */
    @Test
    public void pingTimeAveragesOnlyTheAnsweredPings() throws Exception {
        File bin = new File("target/test-bin");
        File ping = new File(bin, "ping");
        // ping-calls counts invocations by gaining one line per call, and it is deleted first so
        // the count starts from nothing.
        File calls = new File(bin, "ping-calls");
        bin.mkdirs();
        calls.delete();
        // n is the file's content before this call adds its line: empty on the first call, a
        // single x on the second, and two lines on the third. So only the second call prints no
        // reply line.
        Files.writeString(ping.toPath(), "#!/bin/sh\nn=$(cat " + calls.getAbsolutePath() + " 2>/dev/null)\n"
                + "echo x >> " + calls.getAbsolutePath() + "\n"
                + "[ \"$n\" = x ] || echo '64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=30.0 ms'\n");
        ping.setExecutable(true);
        try {
            open();
            startAndCancelDuringUpload(R.id.test_button);
            // Two answers of 30.0 ms average to 30. Counting the silent second call as zero would
            // give 60 / 3 = 20 instead.
            assertEquals("30", text(R.id.pingText));
        } finally {
            // Deleted even on failure, so later tests run the system's ping again.
            ping.delete();
        }
    }

    @Test
    public void failedLookupShowsNoServerAvailable() throws Exception {
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the lookup's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The base URL is stored before open() so the lookup at startup reads it. commit() writes
        // synchronously, unlike apply().
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MLabNS.PREF_BASE_URL, "http://localhost:" + closed.getLocalPort() + "/").commit();
        open();
        assertEquals("No Server Available", text(R.id.ServerLabel));
        assertEquals("Server Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void lookupAsksForTheMetroAndFailsWithNulls() {
        Context context = RuntimeEnvironment.getApplication();
        // Lookup returns an address and a city: lhr gives London and default gives New York. An
        // unknown metro gives a two-element array of nulls rather than throwing.
        assertArrayEquals(new String[]{"127.0.0.1", "London"}, MLabNS.Lookup(context, "ndt", "ipv4", "lhr"));
        assertArrayEquals(new String[]{"127.0.0.1", "New York"}, MLabNS.Lookup(context, "ndt", "ipv4", "default"));
        assertArrayEquals(new String[2], MLabNS.Lookup(context, "ndt", "ipv4", "xyz"));
    }
}
