/*
 * Keeps a one-row SQLite table recording whether the license was accepted. open() must run before
 * fetchLicense or updateLicense, because it creates the helper and the writable database they use,
 * and close() releases the helper. On first creation the helper makes the table and inserts a row
 * with accepted set to 0, so fetchLicense returns a cursor already placed on that row.
 */
package com.ap.SnapPhoto_Free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
* Class to retrieve database information if the license has been accepted.
*/
public class LicenseDbProvider
{
    public static final String KEY_ID = "_id";
    public static final String KEY_STRING = "accepted";
    
	private static String TAG = "SnapLicense";
	private static final String DATABASE_NAME = "snaplicenses";
	private static final String DATABASE_TABLE = "license";
    private static final int DATABASE_VERSION = 1;
    
    private static final String DATABASE_CREATE = "create table if not exists license (_id integer primary key autoincrement,accepted integer);";
 
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    private final Context mCtx;
 
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS wootItem");
            onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	try
        	{
        		db.execSQL(DATABASE_CREATE);
        		// Seeds the row that updateLicense later changes by its _id; in a new
        		// autoincrement table this first row gets _id 1.
        		db.execSQL("INSERT INTO license (accepted) VALUES (0);");
        	}
        	catch (SQLException e)
        	{
        		// SQL errors are printed and swallowed, so creation carries on even if the table
        		// or its row were not made.
        		e.printStackTrace();
        	}
        }	
    }
 
    public LicenseDbProvider(Context ctx)
    {
        this.mCtx = ctx;
    }
 
    public LicenseDbProvider open() throws SQLException
    {
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase creates the file and calls onCreate on first use, or onUpgrade when
        // DATABASE_VERSION is above the stored version.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
 
    public void close()
    {
        mDbHelper.close();
    }
    public Cursor fetchLicense()
    {

    	// Returns all columns of all rows in no set order, with the cursor on the first row; the
    	// caller owns the cursor and must close it.
    	Cursor mCursor = mDb.query(DATABASE_TABLE, null, null, null, null, null, null);
    	if (mCursor != null)
    	{
            mCursor.moveToFirst();
    	}
        return mCursor;
    }
    
    public boolean updateLicense(long id, int accepted)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_STRING, accepted);
 
        // Matches the row by _id, with the numeric id put straight into the where clause; returns
        // true only if at least one row was updated.
        return mDb.update(DATABASE_TABLE , args, KEY_ID + "=" + id, null) > 0;
    }
}
