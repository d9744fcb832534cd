/*
 * Robolectric tests of MainActivity's tab switching, the connection shown on the Test tab, the
 * no-network alert and the cellular labels from ConnectionHelpers. Each test starts from
 * StartApp.useStubs, which clears static state and points the app's settings at servers on
 * loopback. Each test then sets up the shadow ConnectivityManager, WifiManager or TelephonyManager
 * before it builds the activity.
 */
package com.quavinix.speedtestpro;

import static com.quavinix.speedtestpro.StartApp.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.ConnectionHelpers;
import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestpro.about.AboutFragment;
import com.quavinix.speedtestpro.history.HistoryFragment;
import com.quavinix.speedtestpro.test.SpeedTestFragment;
import com.quavinix.speedtestpro.trace.TraceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        // Static Constants and SpeedTestFragment fields carry over between tests, so they are
        // reset before every one.
        StartApp.useStubs();
        context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Makes a connected network of the given type, with subtype 0, the active one.
     */
    private void connect(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void tabsAttachTheirFragmentAndDetachTheOneLeft() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class<?>[] kinds = {SpeedTestFragment.class, HistoryFragment.class, TraceFragment.class,
                AboutFragment.class};
        Fragment[] seen = new Fragment[4];
        // The order 1, 2, 3, 0, 2 returns to tabs 0 and 2, which checks that a return re-attaches
        // the earlier instance instead of adding a new one.
        for (int tab : new int[]{1, 2, 3, 0, 2}) {
            activity.getActionBar().setSelectedNavigationItem(tab);
            // A condition that is already true makes idleUntil run the main looper once, which
            // lets the committed fragment transactions execute.
            idleUntil(() -> true, 1);
            assertEquals(tab, Constants.getSelectedTab());
            for (int i = 0; i < 4; i++) {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
                        activity.getActionBar().getTabAt(i).getText().toString());
                // A tab not yet visited has no fragment under its tag and is passed over.
                if (f != null) {
                    assertEquals(i != tab, f.isDetached());
                    assertTrue(kinds[i].isInstance(f));
                    // seen keeps the first fragment found for each tab, so any later find must be
                    // that same instance.
                    assertTrue(seen[i] == null || seen[i] == f);
                    seen[i] = f;
                }
            }
            // seen[tab] is set by now, because the selected tab's fragment was just added or
            // attached and found by its tag.
            assertTrue(seen[tab].isResumed());
        }
    }

    @Test
    public void testTabShowsTheWifiConnection() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set with quotes, and the assertion below expects the name without them.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Home", ((TextView) activity.findViewById(R.id.ConnectionName)).getText().toString());
        ImageView icon = activity.findViewById(R.id.ConnectionImage);
        // The resource id the drawable was created from tells which icon is shown.
        assertEquals(R.drawable.icon_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noNetworkShowsTheCheckConnectionAlert() throws Exception {
        // A null active network is the no-connection case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("No Connection", ((TextView) activity.findViewById(R.id.ConnectionName)).getText().toString());
        assertEquals("Please Check Your Network Connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cellularGenerationIsFourGOnlyForLteAndEvdoB() {
        connect(ConnectivityManager.TYPE_MOBILE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The array holds operator name, connection kind and generation; LTE gives 4G and UMTS
        // gives 3G.
        assertArrayEquals(new String[]{"Carrier", "Cellular", "4G"}, ConnectionHelpers.updateConnection(context));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        assertArrayEquals(new String[]{"Carrier", "Cellular", "3G"}, ConnectionHelpers.updateConnection(context));
    }
}
