/*
 * Opens FirebaseLocalDB.db with one table of an autoincrement ID and a non-null text column.
 * onCreate builds the table when the file is first created, and onOpen runs CREATE TABLE IF NOT
 * EXISTS on every open, so the table exists even in an older file that lacks it. The constructor
 * calls getWritableDatabase, so the file is created or opened as soon as the helper is built.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FirebaseLocalHelper extends SQLiteOpenHelper{

    private final String DATABASE_CREATE = "create table "
            + FirebaseLocalDAO.TABLE_NOTIFICATIONS_HANDLED + " (" + FirebaseLocalDAO.COLUMN_ID
            + " integer primary key autoincrement, " + FirebaseLocalDAO.COLUMN_NOTIFICATION_ID + " text not null)";
    private final String DATABASE_CREATE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS "
            + FirebaseLocalDAO.TABLE_NOTIFICATIONS_HANDLED + " (" + FirebaseLocalDAO.COLUMN_ID
            + " integer primary key autoincrement, " + FirebaseLocalDAO.COLUMN_NOTIFICATION_ID + " text not null)";

    public FirebaseLocalHelper(Context context) {
        super(context, FirebaseLocalDAO.DATABASE_NAME, null , FirebaseLocalDAO.DATABASE_VERSION);
        this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL(DATABASE_CREATE_IF_NOT_EXISTS);
    }
}
