package com.rennolix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Accesses the routelogs table through a database handle that RouteDatabase owns and closes.
 */
public class RouteLogTable {
    private SQLiteDatabase mDb;

   /**
    * Holds a routes row id, but the schema does not declare it as a foreign key.
    */
   public static final String KEY_ROUTE_ID = "route_id";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_DATE_TIME = "datetime";
    public static final String KEY_LENGTH = "length";
    /**
     * Android cursor adapters look up a column named "_id".
     */
    public static final String KEY_ROWID = "_id";

    private static final String DATABASE_TABLE = "routelogs";
    /**
     * Autoincrement means ids of deleted logs are never handed out again.
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " ("
                + KEY_ROWID + " integer primary key autoincrement, "
                + KEY_ROUTE_ID + " integer, "
                + KEY_FILENAME + " text not null, "
                + KEY_DURATION + " integer, "
                + KEY_DATE_TIME + " integer, "
                + KEY_LENGTH + " real"
                + ") ;"  ;

    public RouteLogTable(SQLiteDatabase mDb)
    {
        this.mDb = mDb;
    }
    
    /**
     * Create a new RouteLog using the route id, filename, duration, datetime and
     * length value. If the route log is successfully created return the new rowId
     * for it, otherwise return a -1 to indicate failure.
     * 
     * @param routeId the id of the current route
     * @param filename of the route
     * @param duration of the route
     * @param datetime when the route was driven
     * @param length of the route
     * @return rowId or -1 if failed
     */
    public long createRouteLog(long routeId, String filename, long duration, long datetime, float length) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROUTE_ID, routeId);
        initialValues.put(KEY_FILENAME, filename);
        initialValues.put(KEY_DURATION, duration);
        initialValues.put(KEY_DATE_TIME, datetime);
        initialValues.put(KEY_LENGTH, length);

        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

        
    /**
     * Delete the route log with the given rowId
     * 
     * @param rowId id of route log to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteRouteLog(long rowId) {

        // The id is a long concatenated into the clause, so only digits and a sign reach the SQL.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
  
    
    /**
     * Return a Cursor over the list of all route logs in the database
     * 
     * @return Cursor over all route logs
     */
    public Cursor fetchAllRouteLogs() {
        // Returns only the id, time and length columns, in no defined order.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, 
                KEY_DATE_TIME, 
                KEY_LENGTH}, 
                null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the routelog that matches the given rowId
     * 
     * @param rowId id of route log to retrieve
     * @return Cursor positioned to matching route log, if found
     * @throws SQLException if the query fails
     */
    public Cursor fetchRouteLog(long rowId) throws SQLException {

        // moveToFirst is called without checking its result. If nothing matches, the cursor stays
        // before the first row and column reads throw CursorIndexOutOfBoundsException.
        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, 
                        KEY_ROUTE_ID,
                        KEY_FILENAME,
                        KEY_DURATION,
                        KEY_DATE_TIME,
                        KEY_LENGTH }, 
                        KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Return a Cursor positioned at the first routelog that belongs to the given routeId
     * 
     * @param routeId id of the route whose logs are retrieved
     * @return Cursor positioned to the first matching route log, if found
     * @throws SQLException if the query fails
     */
    public Cursor fetchRouteLogByRouteId(long routeId) throws SQLException {

        // Positioned on the first matching log; further logs for the route are reached with
        // moveToNext. The route id column itself is not selected.
        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, 
                        KEY_FILENAME,
                        KEY_DURATION,
                        KEY_DATE_TIME,
                        KEY_LENGTH }, 
                        KEY_ROUTE_ID + "=" + routeId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    public static void createTable(SQLiteDatabase db)
    {
    	db.execSQL(DATABASE_CREATE);
    }
    
    public static void onUpgrade(SQLiteDatabase db)
    {
        // Drops the table with all its rows; onCreate has to run afterwards to restore it.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
    }
}
