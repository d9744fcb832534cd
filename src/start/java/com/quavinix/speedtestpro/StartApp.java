package com.quavinix.speedtestpro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.ConnectionHelpers;
import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.async.GetExtIP;
import com.quavinix.speedtestlibrary.tests.MLabNS;
import com.quavinix.speedtestpro.test.SpeedTestFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The start command (see README): MainActivity under Robolectric, with the stand-in servers of
 * stubs/ up on loopback and the app's settings pointed at them; prints what the Test tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Starts the stand-ins and points the app's settings at them; clears the static state that a
     * new app process would not have.
     */
    public static void useStubs() throws Exception {
        // Static state is reset before StubServers start and the settings point at them, all
        // before any activity is built.
        new Constants();
        SpeedTestFragment.hostName = null;
        SpeedTestFragment.city = null;
        SpeedTestFragment.serverNo = 0;
        StubServers stubs = StubServers.start();
        // commit writes synchronously, so the addresses are stored before MainActivity starts its
        // lookups.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MLabNS.PREF_BASE_URL, stubs.namingServiceUrl())
                .putString(GetExtIP.PREF_URL, stubs.extIpUrl())
                .commit();
    }

    /** Runs the main looper until done holds; fails after the given seconds. */
    public static void idleUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // The 1000L keeps the multiplication in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // idle runs tasks that background threads posted to the main looper. The 20 ms sleep
            // gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        useStubs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView connection = activity.findViewById(R.id.ConnectionName);
        TextView server = activity.findViewById(R.id.ServerLabel);
        // The server label is filled only when the lookup ends, so its text marks that the app has
        // finished starting.
        idleUntil(() -> server.getText().length() > 0, 30);
        System.out.println("SpeedTest Pro, Test tab: connection \"" + connection.getText() + "\" ("
                + ConnectionHelpers.updateConnection(activity)[1] + "), " + server.getText());
    }
}
