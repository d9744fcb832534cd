/*
 * Robolectric tests for the about tab, navigation item 3 of MainActivity, reached once
 * SpeedTestFragment.city is set. Each row is clicked and the intent it started is checked, and the
 * rate row must fall back to a web page when no store app resolves. AboutSelectServer is opened
 * from the server row to check distance order and locale-dependent units, and that a chosen server
 * reaches the test tab.
 */
package com.quavinix.speedtestpro.about;

import static com.quavinix.speedtestpro.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinix.speedtestpro.MainActivity;
import com.quavinix.speedtestpro.R;
import com.quavinix.speedtestpro.StartApp;
import com.quavinix.speedtestpro.test.SpeedTestFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Captured when the test instance is built, before any test switches to UK or US. tearDown
     * puts it back so the locale does not leak into later tests.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StartApp.useStubs();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> SpeedTestFragment.city != null, 30);
        activity.getActionBar().setSelectedNavigationItem(3);
        idleUntil(() -> activity.findViewById(android.R.id.list) != null, 5);
        list = activity.findViewById(android.R.id.list);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Builds a fresh row for the position (a null convertView), clicks it through the list and
     * returns the next intent the activity started, or null if it started none. Each call takes
     * that intent off Robolectric's queue, so successive clicks return their own intents.
     */
    private Intent click(ListView view, int position) {
        View row = view.getAdapter().getView(position, null, view);
        view.performItemClick(row, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that the row went through a chooser and returns the target intent the chooser
     * carries in EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void eachRowOpensWhatItNames() {
        // The TYPE_ constants are used directly as list positions, so each row type also fixes
        // where its row sits in the adapter.
        Intent select = click(list, AboutAdapter.TYPE_SERVER);
        assertEquals(AboutSelectServer.class.getName(), select.getComponent().getClassName());
        // A default of -1 makes a missing extra fail here rather than pass as server 0.
        assertEquals(0, select.getIntExtra(AboutSelectServer.EXTRA_SERVER_NUMBER, -1));

        assertEquals("Submit Speed Server", chosen(click(list, AboutAdapter.TYPE_HOST)).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("market://details?id=com.quavinix.speedtestpro",
                click(list, AboutAdapter.TYPE_RATE).getDataString());
        // Of the chooser rows, only the tell row also has its inner action checked, which must be
        // ACTION_SENDTO.
        Intent tell = chosen(click(list, AboutAdapter.TYPE_TELL));
        assertEquals(Intent.ACTION_SENDTO, tell.getAction());
        assertEquals("Speed Test App", tell.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.facebook.com/ExamplePage", click(list, AboutAdapter.TYPE_FACEBOOK).getDataString());
        assertEquals("Feature or Support Request",
                chosen(click(list, AboutAdapter.TYPE_REQUEST)).getStringExtra(Intent.EXTRA_SUBJECT));
        // The logo row is only rendered, never clicked. Its version text is read from a freshly
        // built row.
        assertEquals("v1.0.0", text(list.getAdapter().getView(AboutAdapter.TYPE_LOGO, null, list),
                R.id.about_version_number));

        Intent policy = click(list, AboutAdapter.TYPE_POLICY);
        assertEquals(PrivacyPolicy.class.getName(), policy.getComponent().getClassName());
        // PrivacyPolicy is built from the very intent the click started. Its text is taken as the
        // first child of the first child of the content view, so a change to that layout breaks
        // this lookup.
        PrivacyPolicy screen = Robolectric.buildActivity(PrivacyPolicy.class, policy).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        TextView policyText = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(policyText.getText().toString().startsWith("Privacy Policy"));
    }

    @Test
    public void rateWithoutAStoreAppOpensTheStoreWebPage() {
        // With checkActivities(true), Robolectric's startActivity throws for an intent that
        // nothing resolves. A browser is registered only for the web page, so the store intent
        // fails and the row must fall back to that page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.quavinix.speedtestpro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        assertEquals(page.getDataString(), click(list, AboutAdapter.TYPE_RATE).getDataString());
    }

    /**
     * Launches AboutSelectServer from the intent the server row starts. It waits for the list
     * adapter because the tests read rows right after.
     */
    private AboutSelectServer openSelectServer() throws Exception {
        AboutSelectServer select = Robolectric.buildActivity(AboutSelectServer.class,
                click(list, AboutAdapter.TYPE_SERVER)).setup().get();
        idleUntil(() -> select.getListView().getAdapter() != null, 10);
        return select;
    }

    @Test
    public void withALocationServersAreListedNearestFirst() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location auckland = new Location(LocationManager.NETWORK_PROVIDER);
        auckland.setLatitude(-36.85);
        auckland.setLongitude(174.76);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A last known network location in Auckland, with its provider enabled, is what the picker
        // sorts by distance from.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, auckland);
        // The UK locale selects kilometres here. Switching to US later gives miles for a newly
        // built row, so units are decided on every getView, not once when the list is filled.
        Locale.setDefault(Locale.UK);
        ListView servers = openSelectServer().getListView();

        // Position 0 stays the Closest Server entry, so the nearest real server is at 1. Auckland
        // shows a distance of 2 and Wellington follows.
        View nearest = servers.getAdapter().getView(1, null, servers);
        assertEquals("Auckland, New Zealand", text(nearest, R.id.select_server_name));
        assertEquals("2", text(nearest, R.id.select_server_distance));
        assertEquals("Kms", text(nearest, R.id.select_server_units));
        assertEquals("Wellington, New Zealand", text(servers.getAdapter().getView(2, null, servers), R.id.select_server_name));
        Locale.setDefault(Locale.US);
        assertEquals("miles", text(servers.getAdapter().getView(2, null, servers), R.id.select_server_units));
    }

    @Test
    public void withoutALocationTheTableOrderStaysAndTheChoiceReachesTheTestTab() throws Exception {
        AboutSelectServer select = openSelectServer();
        ListView servers = select.getListView();
        View closest = servers.getAdapter().getView(0, null, servers);
        assertEquals("Closest Server", text(closest, R.id.select_server_name));
        assertEquals(R.drawable.checked,
                shadowOf(((ImageView) closest.findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId());
        // Without a location, rows show an empty distance instead of a number.
        assertEquals("", text(servers.getAdapter().getView(1, null, servers), R.id.select_server_distance));

        // Checking that index 16 is London pins the test to the table's order. Adapter position
        // and table index coincide only because no location reorders the list.
        int london = 16;
        assertEquals("London, United Kingdom", AboutSelectServer.SERVER_LIST[london][0]);
        servers.performItemClick(servers.getAdapter().getView(london, null, servers), london, 0);
        // A choice finishes the picker at once. The city then reaches the static SpeedTestFragment
        // fields, and going back to tab 0 shows it in the label.
        assertTrue(select.isFinishing());
        idleUntil(() -> "London".equals(SpeedTestFragment.city), 10);
        activity.getActionBar().setSelectedNavigationItem(0);
        idleUntil(() -> activity.findViewById(R.id.ServerLabel) != null, 5);
        assertEquals("Server: London", ((TextView) activity.findViewById(R.id.ServerLabel)).getText().toString());
        assertEquals(london, SpeedTestFragment.serverNo);
        // The earlier server-row intent was already taken from the queue, so null here means the
        // choice started nothing further on the main activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
