package com.quavinix.speedtestpro.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestpro.DatabaseHandler;

import java.util.ArrayList;

/**
 * History tab: the saved results, newest first. A row's tag is its result id, and a click opens
 * that result's details.
 */
public class HistoryFragment extends ListFragment {

    /**
     * Static so a result saved on the Test tab can refresh this list through displayResultList().
     */
    private static HistoryArrayAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each creation replaces the static adapter with one bound to the current activity.
        adapter = new HistoryArrayAdapter(getActivity(), new ArrayList<Result>());
        setListAdapter(adapter);
        displayResultList();
    }

    /**
     * Reloads the list from the database; before the tab is first shown there is no list yet,
     * and onActivityCreated loads it then.
     */
    public static void displayResultList() {
        if (adapter != null) {
            adapter.clear();
            // Clearing first keeps rows from doubling. The database read runs on the calling
            // thread.
            adapter.addAll(new DatabaseHandler(adapter.getContext()).getAllResults());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), ResultDetails.class);
        // The tag must be the Integer result id that the row adapter set.
        intent.putExtra(ResultDetails.EXTRA_RESULT_ID, (Integer) v.getTag());
        startActivity(intent);
    }
}
