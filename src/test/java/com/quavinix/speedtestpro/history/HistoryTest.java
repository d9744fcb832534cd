/*
 * Robolectric tests for the history tab, navigation item 1, and the ResultDetails screen it opens.
 * Results are written straight through DatabaseHandler before the activity is built. The tests
 * then check list order and formatting, the placeholders for an empty Result, the delete row, and
 * the trace started from the network row. openDetails clicks a history row and builds
 * ResultDetails from the intent that click started.
 */
package com.quavinix.speedtestpro.history;

import static com.quavinix.speedtestpro.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestpro.DatabaseHandler;
import com.quavinix.speedtestpro.MainActivity;
import com.quavinix.speedtestpro.R;
import com.quavinix.speedtestpro.StartApp;
import com.quavinix.speedtestpro.trace.TraceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private DatabaseHandler db;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StartApp.useStubs();
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    private void openHistory() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getActionBar().setSelectedNavigationItem(1);
        idleUntil(() -> activity.findViewById(android.R.id.list) != null, 5);
        list = activity.findViewById(android.R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ResultDetails openDetails(int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ResultDetails.class, intent).setup().get();
    }

    /**
     * Only the upload, network name and server IP vary between calls. Every other field is a fixed
     * constant, so the ping and date assertions come from these values.
     */
    private static Result result(double upload, String network, String serverIP) {
        return new Result(-1, upload, 50.5, 10, 60, 3, 20.4, "Wifi", network, "01-02-2026 10:00:00",
                -200, -200, 10, 10, serverIP, "127.0.0.1", "203.0.113.9", "New York");
    }

    @Test
    public void historyListsSavedResultsNewestFirst() throws Exception {
        // Old is added first, so with newest first the row at position 0 must be New.
        db.addResult(result(1.5, "Old", null));
        db.addResult(result(12.345, "New", null));
        openHistory();

        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("New", text(first, R.id.history_network_name));
        // 12.345 appears as 12.35, shown with two decimal places.
        assertEquals("12.35 Mbps", text(first, R.id.upload_speed_history));
        assertEquals("20 ms", text(first, R.id.ping_history_text));
        assertEquals("01-02-2026 10:00:00", text(first, R.id.history_dateTime));
    }

    @Test
    public void detailsShowMissingValuesAndDeleteRemovesTheResult() throws Exception {
        // A default-constructed Result has no values, so each detail row must show a placeholder
        // instead of a number.
        db.addResult(new Result());
        openHistory();
        ResultDetails details = openDetails(0);
        ListView rows = details.getListView();

        assertEquals("N/A", text(rows.getAdapter().getView(0, null, rows), R.id.details_network_name));
        assertEquals("--.-- Mbps", text(rows.getAdapter().getView(1, null, rows), R.id.details_up_speed));
        assertEquals("-- MB", text(rows.getAdapter().getView(2, null, rows), R.id.details_data_sent));
        View network = rows.getAdapter().getView(3, null, rows);
        assertEquals("N/A", text(network, R.id.details_serverIP));
        assertEquals("N/A", text(network, R.id.details_trace_hops));
        assertEquals("N/A", text(rows.getAdapter().getView(4, null, rows), R.id.details_client));

        // Row 6 of the details list is the delete action. The click finishes the screen, removes
        // the row from the database and empties the history list still held from the main
        // activity.
        rows.performItemClick(rows.getAdapter().getView(6, null, rows), 6, 0);
        assertTrue(details.isFinishing());
        assertEquals(0, db.getAllResults().size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void networkRowTracesTheResultsServer() throws Exception {
        // A server IP is given here so the network row has a host to trace.
        db.addResult(result(1.5, "Home", "127.0.0.1"));
        openHistory();
        ResultDetails details = openDetails(0);
        ListView rows = details.getListView();

        // Row 3 is the network row. Clicking it starts TraceActivity with the result's server IP
        // as hostname and its server name as city, and leaves the saved result in place.
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 0);
        Intent trace = shadowOf(details).getNextStartedActivity();
        assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
        assertEquals("127.0.0.1", trace.getStringExtra("hostname"));
        assertEquals("New York", trace.getStringExtra("city"));
        assertEquals(1, db.getAllResults().size());
    }
}
