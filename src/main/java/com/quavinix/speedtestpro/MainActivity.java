/*
 * Builds the main screen as four action bar tabs, one per fragment. onCreate adds the tabs and
 * marks as selected the one stored in Constants. Every selection writes the new position back, so
 * the last tab chosen is the one selected the next time the activity is created.
 */
package com.quavinix.speedtestpro;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestpro.about.AboutFragment;
import com.quavinix.speedtestpro.history.HistoryFragment;
import com.quavinix.speedtestpro.test.SpeedTestFragment;
import com.quavinix.speedtestpro.trace.TraceFragment;

/**
 * The start: four action bar tabs, each showing its fragment. A tab change attaches the chosen
 * fragment and detaches the one left, so the same instances run through their start and stop
 * callbacks at every switch.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    private static final String[] TAB_NAMES = {"Test", "History", "Trace", "About"};

    /**
     * Built once per activity and reused at every switch; index i belongs to TAB_NAMES[i] and to
     * the tab at position i.
     */
    private final Fragment[] fragments = {SpeedTestFragment.newInstance(), new HistoryFragment(),
            TraceFragment.newInstance(), AboutFragment.newInstance()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int selected = Constants.getSelectedTab();
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            // Only the stored position is added as selected.
            actionBar.addTab(actionBar.newTab().setText(TAB_NAMES[i]).setTabListener(this),
                    i == selected);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        Constants.setSelectedTab(tab.getPosition());
        Fragment fragment = fragments[tab.getPosition()];
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fragment never shown is not detached, so its first selection adds it to the content
        // view under its tab name, which is the tag it is found by; later selections re-attach the
        // same instance.
        if (fragment.isDetached()) {
            ft.attach(fragment);
        } else {
            ft.add(android.R.id.content, fragment, TAB_NAMES[tab.getPosition()]);
        }
        ft.commit();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        getSupportFragmentManager().beginTransaction().detach(fragments[tab.getPosition()]).commit();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    }
}
