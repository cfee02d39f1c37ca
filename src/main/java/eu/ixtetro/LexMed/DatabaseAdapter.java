/*
 * A process-wide wrapper around one DatabaseHelper. Init builds it once, which copies or refreshes
 * the bundled database, and Instance returns it afterwards, or null before Init. Select runs raw
 * queries and reopens a closed database. getConfigValue opens and closes the database around one
 * CONFIG lookup, and Update executes a statement on whatever database is open.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

public class DatabaseAdapter {

	

	private static DatabaseHelper dbHelper = null;
	private static Context context = null;
    private static DatabaseAdapter theInstance = null;

	/**
	 * Later calls return the first instance and ignore their arguments, so the prefix and language
	 * are fixed by the first call.
	 */
	public static DatabaseAdapter Init( Context activeContext, String dbPrefixName, String langShortcut) 
	{
        if ( theInstance == null)
            theInstance = new DatabaseAdapter( activeContext, dbPrefixName, langShortcut);
		return theInstance;
	}

    public static DatabaseAdapter Instance()
    {
        return theInstance;
    }

	/**
	 * IO and SQL failures during setup are rethrown as Error, which ordinary Exception handlers do
	 * not catch.
	 */
	DatabaseAdapter( Context activeContext, String dbPrefixName, String langShortcut) 
	{
		context = activeContext;
		dbHelper = new DatabaseHelper( context, dbPrefixName, langShortcut);
			
		try {
			dbHelper.createDatabase();

		}catch (IOException e) {
	
			throw new Error("Unable to copy db file to app folder");

		 
	 	}catch(SQLException sqle){

			throw new Error("Database problem");
	 
		}		
	}
	
	public void Open() 
	{
		dbHelper.openDatabase();
	}

	public void Close() 
	{
		dbHelper.close();
	}
	
	/**
	 * Returns null if the database is still not open after reopening; the caller owns the returned
	 * cursor and must close it.
	 */
	public Cursor Select(String query) 
	{
		Cursor cursor = null;
		try 
		{	
			if( !dbHelper.getDatabase().isOpen())
				dbHelper.openDatabase();
			Log.i("ICD", query);
			SQLiteDatabase theDb = dbHelper.getDatabase();
			if( theDb.isOpen())
			{
				Log.d( "fatal", "isopen");
				cursor = theDb.rawQuery( query, null);
			}
			return cursor;
		}
		catch (SQLException sqle){
			Log.i( "SQLITE", sqle.getMessage());
			throw new Error("Database problem");
		}
	}
		
	public String getConfigValue( String key)
	{
		String value = "";
		Cursor cursor = null;
		try
		{
			Open();
			cursor = dbHelper.getDatabase().rawQuery( "select VALUE from CONFIG where [KEY] = ?", new String[] { String.valueOf( key) });
			// A missing key gives "".
			if ( cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				value = cursor.getString( 0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if ( cursor != null)
				cursor.close();
			// Closes the whole helper, so the next Select finds the database closed and reopens
			// it.
			Close();
		}
		return value;		
	}
	
	boolean Update(String query) 
	{
		try
		{
			dbHelper.getDatabase().execSQL( query);
		}
		catch (SQLException sqle)
		{
			throw new Error("Database problem: " + sqle.toString());
		}
		
		return true;
	}

}
