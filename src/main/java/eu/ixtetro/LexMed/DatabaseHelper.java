/*
 * Copies a prebuilt SQLite database from the app's assets into the app's database folder.
 * createDatabase copies it when no file opens, and copies it again when the version stored in
 * CONFIG is below the dbver string resource. The database is opened read-write with
 * SQLiteDatabase.openDatabase and held in myDatabase, which getDatabase exposes. close releases
 * both that handle and the helper's own connection.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database helper class.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    
    /**
     * Static, so every new helper overwrites them; the asset name and target name are identical,
     * for example prefix "icd" with language "PL" gives "icd_pl.db".
     */
    private static String DB_PATH = null;
    private static String DB_NAME_SRC = null;
    private static String DB_NAME = null;
    
    private SQLiteDatabase myDatabase;
  
    private final Context myContext;

    String mErrMsg = "";
    
    public DatabaseHelper( Context context, String dbPrefix, String langShortcut) 
    {
 
    	super(context, dbPrefix + "_" + langShortcut.toLowerCase() + ".db", null, 1);
        DB_NAME = dbPrefix + "_" + langShortcut.toLowerCase() + ".db";
        DB_NAME_SRC = dbPrefix + "_" + langShortcut.toLowerCase() + ".db";
        // The app's own database folder; copyDatabase writes to the same location.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        this.myContext = context;
    }	

    /**
     * For a missing file, getReadableDatabase runs first so the helper creates the file, then the
     * asset overwrites it. An IOException there stores a localized message and is turned into an
     * Error.
     */
    public void createDatabase() throws IOException
    {
    	boolean dbExist = checkDatabase();

    	if(dbExist)
    	{
    		
    		openDatabase();
    		int installedDbVer = getInstalledDatabaseVersion();
    		int actualDbVer = getActualDatabaseVersion();
    		// Example: CONFIG holds 3 and dbver is 4, so the file is closed, overwritten from the
    		// assets and reopened, and any changes in the old file are lost.
    		if ( installedDbVer < actualDbVer)
    		{
    			   			
    	    	myDatabase.close();
    	    	copyDatabase();
    	    	openDatabase();
    		}
    	}
    	else{
    		try {   
    			SQLiteDatabase db = this.getReadableDatabase();
    			db.close();    			
    	    	copyDatabase(); 
    	    	openDatabase();
    	    	} catch (IOException e) { 
					mErrMsg = myContext.getResources().getString( R.string.err_copy_database_problem);
					throw new Error("Error copying database"); 
    	    	} 
    	}    	
    }
    
    /**
     * Tests for existence by opening the file read-write; any SQLiteException counts as absent.
     */
    private boolean checkDatabase()
    {
    	SQLiteDatabase checkDB = null;
    	try{
    		checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE); 		
    	}catch(SQLiteException e){}
    	
    	if(checkDB != null)
    	{
    		checkDB.close();  		
    	}  	
    	return checkDB != null;
    }

    private int getActualDatabaseVersion()
    {
    	return Integer.parseInt( myContext.getString( R.string.dbver));
    }
    private int getInstalledDatabaseVersion()
    {
    	// The version is 0 when the CONFIG table or its DATABASE VERSION row is missing, so such a
    	// file is replaced whenever dbver is above 0. A non-numeric value makes Integer.parseInt
    	// throw.
    	Cursor cursor = myDatabase.rawQuery( "select DISTINCT tbl_name from sqlite_master where tbl_name = 'CONFIG'", null);
    	String dbVer = "0";
    	if ( cursor != null)
    	{
    		if ( cursor.getCount() > 0)
    		{
    			cursor.close();
    	    	cursor = myDatabase.rawQuery( "select VALUE from CONFIG where [KEY] = 'DATABASE VERSION'", null);
    	    	if ( cursor != null && cursor.getCount() > 0)
    	    	{
    	    		cursor.moveToFirst();
    	    		dbVer = cursor.getString( 0);    	    		
    	    	}
    	    	else
    	    	{
    	    		dbVer = "0";
    	    	}    			
    		}
    		cursor.close();
    	}    		
    	return Integer.parseInt( dbVer);
    }
    
    /**
     * Copies the asset in 1 KB chunks; the finally block closes both streams even when a write
     * fails.
     */
    private void copyDatabase() throws IOException
    {
    	InputStream myInput = myContext.getAssets().open( DB_NAME_SRC);

    	String outFileName = DB_PATH + DB_NAME;

    	OutputStream myOutput = null;
    	try {
    		myOutput = new FileOutputStream(outFileName);

    		byte[] buffer = new byte[1024];
    		int length;
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write( buffer, 0, length);
    		}

    		myOutput.flush();
    	} finally {
    		if (myOutput != null)
    			myOutput.close();
    		myInput.close();
    	}

    }

    public void openDatabase() throws SQLException
    {
    	myDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);    	
    }
    
    @Override
	public synchronized void close() 
    {
    	    if(myDatabase != null)
    		    myDatabase.close();
    	    super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}

    public SQLiteDatabase getDatabase()
    {
    	return myDatabase;
    }
        
}
