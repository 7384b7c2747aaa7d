package com.rennolix.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the SQLite helper. The public table objects are only valid between open() and close(), and
 * open() replaces them after a close().
 */
public class RouteDatabase {

    private static final String DATABASE_NAME = "bikeroutes";
    /**
     * Raising this number makes the helper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    private DatabaseHelper mDbHelper;
    
    public RouteTable routeTable;
    public RouteLogTable routeLogTable;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            RouteTable.createTable(db);
            RouteLogTable.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // An upgrade drops both tables and recreates them empty, so every stored route and
            // route log is lost.
            RouteTable.onUpgrade(db);
            RouteLogTable.onUpgrade(db);
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be opened/created
     * 
     * @param ctx the Context within which to work
     */
    public RouteDatabase(Context ctx) 
    {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new instance of
     * the database. If it cannot be created, throw an exception to signal the
     * failure
     * 
     * @throws SQLException if the database could be neither opened or created
     */
    public void open() throws SQLException 
    {
        // A repeated open() is a no-op and keeps the current connection and table objects.
        if (mDbHelper == null)
        {
            mDbHelper = new DatabaseHelper(mCtx);
            SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
            
            routeTable = new RouteTable(mDb);
            routeLogTable = new RouteLogTable(mDb);
        }
    }

    public void close() 
    {
        if (mDbHelper != null)
        {
            mDbHelper.close();
            // Cleared so that a later open() builds a new helper.
            mDbHelper = null;
        }
    }
    
   
}
