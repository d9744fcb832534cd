/*
 * Loads one result by the id passed in the intent and lists its fields through
 * ResultDetailsAdapter. A click is handled by the row's tag. The delete row removes the result
 * from the database, refreshes the History list and closes this screen. The network row opens
 * TraceActivity with the result's server address and server name.
 */
package com.quavinix.speedtestpro.history;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestpro.DatabaseHandler;
import com.quavinix.speedtestpro.trace.TraceActivity;

/**
 * Details of one saved result. Only the delete row and the network row take clicks: the first
 * deletes the result, the second traces its server.
 */
public class ResultDetails extends ListActivity {

    public static final String EXTRA_RESULT_ID = "resultId";

    private Result result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id becomes -1, which matches no row, so getResult returns null.
        result = new DatabaseHandler(this).getResult(getIntent().getIntExtra(EXTRA_RESULT_ID, -1));
        setListAdapter(new ResultDetailsAdapter(this, result));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch ((Integer) v.getTag()) {
            case ResultDetailsAdapter.TYPE_DELETE:
                new DatabaseHandler(this).deleteResult(result.getId());
                // The History list lives in a static field, so it is refreshed here before finish
                // returns to it.
                HistoryFragment.displayResultList();
                finish();
                break;
            case ResultDetailsAdapter.TYPE_NETWORK:
                Intent intent = new Intent(this, TraceActivity.class);
                intent.putExtra("hostname", result.getServerIP());
                intent.putExtra("city", result.getServer());
                startActivity(intent);
                break;
        }
    }
}
