package com.rennolix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Accesses the routes table through a database handle that RouteDatabase owns and closes.
 */
public class RouteTable {
    private SQLiteDatabase mDb;

    public static final String KEY_TITLE = "title";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_ROWID = "_id";

    private static final String DATABASE_TABLE = "routes";
    /**
     * Title and filename are not null, so insert returns -1 if either is missing.
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " ("
                + KEY_ROWID + " integer primary key autoincrement, "
                + KEY_TITLE + " text not null, "
                + KEY_FILENAME + " text not null, "
                + KEY_LENGTH + " real"
                + ") ;"  ;

    public RouteTable(SQLiteDatabase mDb)
    {
        this.mDb = mDb;
    }
   
   
    
    /**
     * Create a new Route using the title, filename, and length value. If the route
     * is successfully created return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     * 
     * @param title the name of the route
     * @param filename of the route
     * @param length of the route
     * @return rowId or -1 if failed
     */
    public long createRoute(String title, String filename, float length) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_FILENAME, filename);
        initialValues.put(KEY_LENGTH, length);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the route with the given rowId
     * 
     * @param rowId id of route to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteRoute(long rowId) {

        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all routes in the database
     * 
     * @return Cursor over all routes
     */
    public Cursor fetchAllRoutes() {

        // Returns all routes with every column, in no defined order.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE, 
                KEY_FILENAME, KEY_LENGTH}, 
                null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the route that matches the given rowId
     * 
     * @param rowId id of route to retrieve
     * @return Cursor positioned to matching route, if found
     * @throws SQLException if the query fails
     */
    public Cursor fetchRoute(long rowId) throws SQLException {

        // If no route has this id, moveToFirst leaves the cursor before the first row and reads
        // throw CursorIndexOutOfBoundsException, which the waypoint tab catches.
        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                        KEY_TITLE, KEY_FILENAME, KEY_LENGTH }, 
                        KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the route using the details provided. The route to be updated is
     * specified using the rowId, and it is altered to use the title values passed in
     * 
     * @param rowId id of route to update
     * @param title value to set route title to
     * @return true if the route was successfully updated, false otherwise
     */
    public boolean updateRoute(long rowId, String title) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);

        // Only the title changes. Returns false when no row has the id.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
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
