/*
 * Stores test results in one SQLite table and reads them back as Result objects. addResult maps
 * each getter to a column and keeps the new row id. getAllResults and getResult share query, which
 * reads the columns in COLUMNS order and builds a Result from each row. Each method gets its
 * database from the helper and closes it before it returns.
 */
package com.quavinix.speedtestpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavinix.speedtestlibrary.Result;

import java.util.ArrayList;

/**
 * Keeps every saved test Result in one table, a column for each field.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number runs onUpgrade, which drops the table and every saved result with it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "speedtest.db";
    private static final String TABLE_RESULTS = "results";

    /**
     * The order matters because query reads the cursor by position, with 0 as id and 18 as
     * server_number; a column moved here must also move in the Result constructor call.
     */
    private static final String[] COLUMNS = {"id", "upload", "download", "data_up", "data_down",
            "trace_hops", "ping_time", "network_type", "network_name", "date_time", "longitude",
            "latitude", "time_up", "time_down", "server_ip", "client_ip", "client_ext", "server",
            "server_number"};

    /**
     * Set only by this instance, so a new handler reports -1 even when the table holds rows.
     */
    private int lastInsert = -1;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses one after a delete, so sorting by id
        // descending puts the newest result first.
        db.execSQL("CREATE TABLE " + TABLE_RESULTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "upload REAL, download REAL, data_up REAL, data_down REAL, trace_hops INTEGER, "
                + "ping_time REAL, network_type TEXT, network_name TEXT, date_time TEXT, "
                + "longitude REAL, latitude REAL, time_up REAL, time_down REAL, server_ip TEXT, "
                + "client_ip TEXT, client_ext TEXT, server TEXT, server_number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESULTS);
        onCreate(db);
    }

    public void addResult(Result result) {
        ContentValues values = new ContentValues();
        values.put("upload", result.getUpload());
        values.put("download", result.getDownload());
        values.put("data_up", result.getDataUp());
        values.put("data_down", result.getDataDown());
        values.put("trace_hops", result.getTraceHops());
        values.put("ping_time", result.getPingTime());
        values.put("network_type", result.getNetworkType());
        values.put("network_name", result.getNetworkName());
        values.put("date_time", result.getDateTime());
        values.put("longitude", result.getLongitude());
        values.put("latitude", result.getLatitude());
        values.put("time_up", result.getTimeUp());
        values.put("time_down", result.getTimeDown());
        values.put("server_ip", result.getServerIP());
        values.put("client_ip", result.getClientIP());
        values.put("client_ext", result.getClientExt());
        values.put("server", result.getServer());
        values.put("server_number", result.getServerNumber());
        SQLiteDatabase db = getWritableDatabase();
        // insert returns the new row id, or -1 when the insert fails, so a failed insert also
        // leaves -1 here; the long id is narrowed to int.
        lastInsert = (int) db.insert(TABLE_RESULTS, null, values);
        db.close();
    }

    /**
     * Id of the row the last addResult on this handler inserted, or -1 when there is none.
     */
    public int getLastInsert() {
        return lastInsert;
    }

    /** All saved results, newest first. */
    public ArrayList<Result> getAllResults() {
        return query(null, null);
    }

    /** The saved result with this id, or null. */
    public Result getResult(int id) {
        // The id goes in as a bound argument, not joined into the SQL.
        ArrayList<Result> results = query("id = ?", new String[]{Integer.toString(id)});
        return results.isEmpty() ? null : results.get(0);
    }

    public void deleteResult(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_RESULTS, "id = ?", new String[]{Integer.toString(id)});
        db.close();
    }

    private ArrayList<Result> query(String selection, String[] selectionArgs) {
        ArrayList<Result> results = new ArrayList<Result>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_RESULTS, COLUMNS, selection, selectionArgs, null, null, "id DESC");
        while (c.moveToNext()) {
            Result result = new Result(c.getInt(0), c.getDouble(1), c.getDouble(2), c.getDouble(3),
                    c.getDouble(4), c.getInt(5), c.getDouble(6), c.getString(7), c.getString(8),
                    c.getString(9), c.getDouble(10), c.getDouble(11), c.getDouble(12),
                    c.getDouble(13), c.getString(14), c.getString(15), c.getString(16),
                    c.getString(17));
            // server_number is not a constructor argument, so it is set after the Result is built.
            result.setServerNumber(c.getString(18));
            results.add(result);
        }
        // The cursor is closed before the database it reads from.
        c.close();
        db.close();
        return results;
    }
}
