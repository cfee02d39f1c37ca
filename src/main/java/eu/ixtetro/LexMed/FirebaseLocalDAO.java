/*
 * Records the ids of notifications already handled in a local SQLite table, so the same id can be
 * recognised later. The constructor only builds the helper, and open() must be called before use.
 * Each query method checks that database is non-null and open, and otherwise does nothing or
 * returns false or null. Access to the database field is serialised on the static databaseGuard
 * shared by every instance, and the three synchronized methods also hold the instance monitor.
 */
package eu.ixtetro.LexMed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FirebaseLocalDAO {

	public final static String TABLE_NOTIFICATIONS_HANDLED = "NotifHandled";
	public final static String COLUMN_NOTIFICATION_ID = "NotifID";
	final static String COLUMN_ID = "ID";
	final static int DATABASE_VERSION = 1;
	final static String DATABASE_NAME = "FirebaseLocalDB.db";
	/**
	 * Null until open() assigns it under databaseGuard.
	 */
	SQLiteDatabase database;
	FirebaseLocalHelper dbHelper;
	/**
	 * Static, so all instances share one lock around the connection.
	 */
	final static Object databaseGuard = new Object();

	public FirebaseLocalDAO(Context context) {
		dbHelper = new FirebaseLocalHelper(context);
	}

	public void open() throws SQLException {
		synchronized (databaseGuard) {
			database = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Closing through the helper closes the connection, so later calls see isOpen() false and skip
	 * their queries.
	 */
	public void close() {
		dbHelper.close();
	}

	//check method
	synchronized public boolean checkIfNotificationHandled(String notificationId){
		String[] allColumns = { COLUMN_ID, COLUMN_NOTIFICATION_ID };
		String whereClause = COLUMN_NOTIFICATION_ID + " = ?";
		String[] whereArgs = {notificationId};
		Cursor results = null;
		synchronized (databaseGuard) {
			if (database != null)
				if (database.isOpen() == true) {
					results = database.query(TABLE_NOTIFICATIONS_HANDLED, allColumns, whereClause, whereArgs, null, null, null);
				}
		}
		boolean handled = results != null && results.getCount() > 0;
		if(results != null)
			results.close();
		return handled;
	}

	//store method
	synchronized public void storeHandledNotification(String notificationId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOTIFICATION_ID, notificationId);
		synchronized (databaseGuard) {
			if (database != null)
				if (database.isOpen() == true) {
					String[] columns = new String[]{COLUMN_NOTIFICATION_ID};
					Cursor results = database.query(TABLE_NOTIFICATIONS_HANDLED, columns, COLUMN_NOTIFICATION_ID + "=?", new String[]{notificationId}, null, null, null, null);
					if (results != null && results.getCount() > 0) {
						Log.d("Problem10", "Nie dodaje bo ID jest juz w bazie");
					} else {
						Log.d("Problem10", "Dodaje ID do lokalnej bazy");
						database.insert(TABLE_NOTIFICATIONS_HANDLED, null, values);
					}
					if(results != null)
						results.close();
				}
		}
	}

	/**
	 * Returns up to 15 ids, newest first by the autoincrement ID. The caller must close the
	 * cursor, and the result is null when the database is not open.
	 */
	synchronized public Cursor getLast15HandledNotifs(){
		String[] columns = {COLUMN_NOTIFICATION_ID};
		Cursor results = null;
		synchronized (databaseGuard) {
			if (database != null)
				if (database.isOpen() == true) {
					results = database.query(TABLE_NOTIFICATIONS_HANDLED, columns, null, null, null, null, COLUMN_ID + " DESC", "15");
				}
		}
		return results;
	}

	/**
	 * Joins every row of the "Abbrevs" table into one string, one line per row with fields ending
	 * in ';'. Returns "" when the database is not open or the table is empty.
	 */
	public String readBase() {
		String[] columns = {"Name", "Created", "Updated", "Refusals"};
		Cursor cursor = null;
		String temp = "";
		if (database!=null)
			if (database.isOpen() == true)
				cursor = database.query("Abbrevs", columns, null, null, null, null, null);
		if (cursor != null){
			while(cursor.moveToNext()){
				temp += " Name: " + cursor.getString(cursor.getColumnIndex("Name")) + ";";
				temp += " Created: " + cursor.getString(cursor.getColumnIndex("Created")) + ";";
				temp += " Updated: " + cursor.getString(cursor.getColumnIndex("Updated")) + ";";
				temp += " RefNum: " + cursor.getString(cursor.getColumnIndex("Refusals")) + ";";
				temp += "\n";
			}
			cursor.close();
		}
		return temp;
	}

	/**
	 * Copies the database file at the fixed path to localDB.db in the public Downloads folder in
	 * 1024-byte chunks. Errors are printed and swallowed, and both streams are closed in finally.
	 */
	public static void exportDB() {
		FileInputStream fis = null;
		OutputStream output = null;
		try
		{
			String inFileName = "/data/data/eu.ixtetro.NativeMedAbbrevEN/databases/FirebaseLocalDB.db";

			File dbFile = new File(inFileName);
			fis = new FileInputStream(dbFile);


			String outFileName = Environment.getExternalStorageDirectory() + "/localDB.db";

			// Create a file at the destination
			File file = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), "localDB.db");

			output = new FileOutputStream(file);
			//Transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// read() returns -1 at end of file, which ends the loop.
			while ((length = fis.read(buffer))>0)
			{
				output.write(buffer, 0, length);
			}

			output.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			//Close the streams
			try {
				if (output != null)
					output.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


}
