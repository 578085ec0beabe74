/*
 * Stores tracked events as JSON text in one SQLite table and reads them back in batches.
 * insertEvent checks free space, inserts a row with its creation time, automatic flag and track
 * name, and returns how many rows now share that track name. pullRecords reads up to 50 of the
 * oldest rows for a track name and returns the last row's id, the events as a JSON array string
 * and the total matching count. Both methods work through one helper and close it when they
 * finish. An SQLite error on insert deletes the database file, which the helper recreates on its
 * next open.
 */
package com.selmeno.dmhubsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmeno.dmhubsdk.internal.SdkLogger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class DMHubDbAdapter {
    // Table name
    public static final String EVENTS_TABLE = "e";

    // Column names
    public static final String KEY_DATA = "a";
    public static final String KEY_CREATED_AT = "b";
    public static final String KEY_AUTO_INCREMENTED_ID = "_id";
    public static final String KEY_IS_AUTOMATIC_EVENT = "c";
    public static final String KEY_TRACK_NAME = "d";
    // DB defaults
    protected static final String DEFAULT_DB_NAME = "dmhub.db";
    private static final String LOGTAG = "DMHubSDK.Database";
    /**
     * Guards creation of the shared instance in getInstance.
     */
    public static final Object lock = new Object();
    /**
     * Made lazily by getInstance; the constructor is still public, so other instances can also be
     * created.
     */
    public static DMHubDbAdapter instance;
    public final DMHubDbAdapter.DMHubDbHelper dbHelper;

    /**
     * Creates a new DbAdapter for the DMHub database
     *
     * @param context The application context to work from
     */
    public DMHubDbAdapter(Context context) {
        dbHelper = new DMHubDbAdapter.DMHubDbHelper(context, DEFAULT_DB_NAME);
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance and
     * ignore their context.
     */
    public static DMHubDbAdapter getInstance(Context context) {
        synchronized (lock) {
            if (null == instance) {
                instance = new DMHubDbAdapter(context);
            }
            return instance;
        }
    }

    /**
     * Space counts as enough when the usable space on the file's volume is at least the current
     * file size, or when the file does not exist yet; e.g. a 2 MB database needs 2 MB free.
     */
    public final boolean hasEnoughSpace() {
        if (dbHelper.databaseFile.exists()) {
            return dbHelper.databaseFile.getUsableSpace() >= dbHelper.databaseFile.length();
        }
        return true;
    }

    public File getDatabaseFile() {
        return dbHelper.databaseFile;
    }

    /**
     * Adds an event to the database
     *
     * @param j         the JSON to record
     * @param trackName the track name stored with the event
     * @param isAuto    whether the message is automatically triggered or not
     * @return -2 if there is not enough space left, -3 on a database error, otherwise the number of
     *     stored events with the same track name
     */
    public int insertEvent(JSONObject j, String trackName, boolean isAuto) {
        // Both codes are negative, so they cannot be mistaken for a row count.
        final int NO_SPACE_LEFT_CODE = -2;
        final int SQLITE_ERROR_CODE = -3;

        if (!hasEnoughSpace()) {
            SdkLogger.logError(
                    LOGTAG,
                    "There is not enough space left on the device to store DMHub data, so data was discarded!"
            );

            return NO_SPACE_LEFT_CODE;
        }

        Cursor c = null;
        int count;
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final ContentValues cv = new ContentValues();
            if (j instanceof JSONObject) {
                cv.put(KEY_DATA, NBSJSONObjectInstrumentation.toString(j));
            } else {
                cv.put(KEY_DATA, j.toString());
            }
            cv.put(KEY_CREATED_AT, System.currentTimeMillis());
            // The boolean is stored as the integer 1 or 0, which is the value pullRecords filters
            // on with "= 0".
            cv.put(KEY_IS_AUTOMATIC_EVENT, isAuto);
            cv.put(KEY_TRACK_NAME, trackName);

            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.insert(db, EVENTS_TABLE, null, cv);
            } else {
                db.insert(EVENTS_TABLE, null, cv);
            }
            // Counts every row with this track name, older ones included, so the result is the
            // queue length for that name and not just the new row.
            final String countQuery = "SELECT COUNT(1) FROM " + EVENTS_TABLE + " WHERE " + KEY_TRACK_NAME + " = ?";
            // String.valueOf turns a null track name into the text "null", and that text is what
            // gets bound.
            final String[] countArgs = new String[]{String.valueOf(trackName)};
            if (db instanceof SQLiteDatabase) {
                c = NBSSQLiteInstrumentation.rawQuery(db, countQuery, countArgs);
            } else {
                c = db.rawQuery(countQuery, countArgs);
            }
            c.moveToFirst();
            count = c.getInt(0);
        } catch (final SQLiteException e) {
            SdkLogger.logError(LOGTAG, "Could not add DMHub data to table event. Re-initializing database.",
                    e);
            if (null != c) {
                c.close();
            }
            // Deleting the file drops every stored event; the next open makes a fresh table
            // through onCreate.
            dbHelper.deleteDatabase();
            return SQLITE_ERROR_CODE;
        } finally {
            if (null != c) {
                c.close();
            }
            // The helper is closed after each insert, so every call opens the database again.
            dbHelper.close();
        }
        return count;
    }

    /**
     * Reads the oldest events stored with the given track name
     *
     * @return the id of the last read event, the events as a JSON array and the number of matching
     *     events, or null if nothing could be read
     */
    public String[] pullRecords(String trackName, boolean includeAutomaticEvents) {
        // At most 50 rows come back per call, while the count covers all matching rows.
        final int LIMIT = 50;
        Cursor c = null;
        Cursor c2 = null;
        String queueCountText = null;
        String[] eventStrings = new String[3];
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final String[] selectionArgs = new String[]{String.valueOf(trackName)};
            StringBuilder selectEventsQuery = new StringBuilder("SELECT * FROM " + EVENTS_TABLE + " WHERE " + KEY_TRACK_NAME + " = ?");
            StringBuilder selectEventsCountQuery = new StringBuilder("SELECT COUNT(1) FROM " + EVENTS_TABLE + " WHERE " + KEY_TRACK_NAME + " = ?");
            // Both the row query and the count get the same filter, so the count matches the rows
            // that can be pulled.
            if (!includeAutomaticEvents) {
                selectEventsQuery.append(" AND " + KEY_IS_AUTOMATIC_EVENT + " = 0");
                selectEventsCountQuery.append(" AND " + KEY_IS_AUTOMATIC_EVENT + " = 0");
            }
            // Orders by creation time, so each batch takes the oldest stored events first.
            selectEventsQuery.append(" ORDER BY " + KEY_CREATED_AT + " ASC LIMIT " + LIMIT);
            final String eventsQuery = selectEventsQuery.toString();
            if (db instanceof SQLiteDatabase) {
                c = NBSSQLiteInstrumentation.rawQuery(db, eventsQuery, selectionArgs);
            } else {
                c = db.rawQuery(eventsQuery, selectionArgs);
            }
            final String countQuery = selectEventsCountQuery.toString();
            if (db instanceof SQLiteDatabase) {
                c2 = NBSSQLiteInstrumentation.rawQuery(db, countQuery, selectionArgs);
            } else {
                c2 = db.rawQuery(countQuery, selectionArgs);
            }
            c2.moveToFirst();
            queueCountText = String.valueOf(c2.getInt(0));

            // Add to json
            JSONArray queueText = new JSONArray();
            String queueIDText = null;
            // Only the last row's id is kept, to mark the end of the batch; a row whose data is
            // not valid JSON is skipped but can still supply that id.
            while (c.moveToNext()) {
                if (c.isLast()) {
                    queueIDText = c.getString(c.getColumnIndex(KEY_AUTO_INCREMENTED_ID));
                }
                try {
                    queueText.put(new JSONObject(c.getString(c.getColumnIndex(KEY_DATA))));
                } catch (JSONException e) {
                    // The column was not valid JSON. Ignore.
                }
            }
            // An empty array leaves slot 1 null, which makes the method return null below.
            if (queueText.length() > 0) {
                if (queueText instanceof JSONArray) {
                    eventStrings[1] = NBSJSONArrayInstrumentation.toString(queueText);
                } else {
                    eventStrings[1] = queueText.toString();
                }
            }
            eventStrings[0] = queueIDText; // lastId recorded
            eventStrings[2] = queueCountText; // count
        } catch (final SQLiteException e) {
            SdkLogger.logError(
                    LOGTAG,
                    "Could not pull records for DMHub out of database. Waiting to send.",
                    e);
            eventStrings = null;
        } finally {
            dbHelper.close();
            if (null != c) {
                c.close();
            }
            if (null != c2) {
                c2.close();
            }
        }

        // Null results come from an SQL error, from no matching rows, or from rows that all failed
        // to parse; e.g. 3 rows with 2 bad ones still return an array of 1 event plus the third
        // row's id.
        if (eventStrings == null || eventStrings[0] == null || eventStrings[1] == null) {
            return null;
        }

        return eventStrings;
    }

    @NBSInstrumented
    public static class DMHubDbHelper extends SQLiteOpenHelper {
        public final File databaseFile;

        public DMHubDbHelper(Context context, String dbName) {
            // Schema version 2; opening a database with a lower version runs onUpgrade.
            super(context, dbName, null, 2);

            databaseFile = context.getDatabasePath(dbName);
        }

        public void deleteDatabase() {
            close();
            databaseFile.delete();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE " + EVENTS_TABLE + " (" +
                        KEY_AUTO_INCREMENTED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_DATA + " TEXT NOT NULL, " +
                        KEY_CREATED_AT + " INTEGER NOT NULL, " +
                        KEY_IS_AUTOMATIC_EVENT + " INTEGER DEFAULT 0, " +
                        KEY_TRACK_NAME + " TEXT NOT NULL DEFAULT ''" + ")");
            } else {
                db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (" +
                        KEY_AUTO_INCREMENTED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_DATA + " TEXT NOT NULL, " +
                        KEY_CREATED_AT + " INTEGER NOT NULL, " +
                        KEY_IS_AUTOMATIC_EVENT + " INTEGER DEFAULT 0, " +
                        KEY_TRACK_NAME + " TEXT NOT NULL DEFAULT ''" + ")");
            }

            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX IF NOT EXISTS time_idx ON " + EVENTS_TABLE + " (" + KEY_CREATED_AT + ");");
            } else {
                db.execSQL("CREATE INDEX IF NOT EXISTS time_idx ON " + EVENTS_TABLE + " (" + KEY_CREATED_AT + ");");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + EVENTS_TABLE);
            } else {
                db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE);
            }

            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE " + EVENTS_TABLE + " (" +
                        KEY_AUTO_INCREMENTED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_DATA + " TEXT NOT NULL, " +
                        KEY_CREATED_AT + " INTEGER NOT NULL, " +
                        KEY_IS_AUTOMATIC_EVENT + " INTEGER DEFAULT 0, " +
                        KEY_TRACK_NAME + " TEXT NOT NULL DEFAULT ''" + ")");
            } else {
                db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (" +
                        KEY_AUTO_INCREMENTED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_DATA + " TEXT NOT NULL, " +
                        KEY_CREATED_AT + " INTEGER NOT NULL, " +
                        KEY_IS_AUTOMATIC_EVENT + " INTEGER DEFAULT 0, " +
                        KEY_TRACK_NAME + " TEXT NOT NULL DEFAULT ''" + ")");
            }

            if (db instanceof SQLiteDatabase) {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX IF NOT EXISTS time_idx ON " + EVENTS_TABLE + " (" + KEY_CREATED_AT + ");");
            } else {
                db.execSQL("CREATE INDEX IF NOT EXISTS time_idx ON " + EVENTS_TABLE + " (" + KEY_CREATED_AT + ");");
            }
        }
    }
}
