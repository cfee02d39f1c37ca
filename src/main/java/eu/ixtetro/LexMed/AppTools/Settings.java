/*
 * Static helpers that store and read string and int values in the private "options"
 * SharedPreferences file, plus two in-memory fields: a returning-home flag and a details counter.
 * The Load methods return null or the caller's default when the key is absent or reading fails.
 * Each failure is printed rather than thrown.
 */
package eu.ixtetro.LexMed.AppTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Settings
{

    private static final String xmlSet="options";
    public static final String SearchMode="ad_state";
    /**
     * Held in memory only and never written to the preferences file, so it reads false again after
     * the process restarts.
     */
    private static boolean returningHomeState=false;

    /*
     * Constructor.
     */
    public Settings(){
    }

    public static void setReturningHomeActivity(boolean newState){
        returningHomeState=newState;
    }

    public static boolean onReturningHomeActivity(){
        return returningHomeState;
    }

    public static int detailsCount=0;

    /*
     * Method to save a certain value into the shared preferences.
     */
    public static void SaveValue(Context ctx, String name, String value)
    {
        try{
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(xmlSet,ctx.MODE_PRIVATE);
            Editor editor = mySharedPreferences.edit();
            editor.putString(name, value);
            // commit writes synchronously and its boolean result is ignored; an exception is only
            // printed, so a failed save goes unnoticed by the caller.
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Method to get a saved value from the shared preferences.
     */
    public static String LoadValue(Context ctx, String name)
    {
        String ret=null;
        try
        {
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(xmlSet,ctx.MODE_PRIVATE);
            // Checking contains first keeps an absent key at null; if the key holds a non-string
            // value, getString throws ClassCastException, which the catch also turns into null.
            if (mySharedPreferences.contains(name))
            {
                ret = mySharedPreferences.getString(name,null);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;

    }

    /*
     * Method to save a certain value into the shared preferences.
     */
    public static void SaveValue(Context ctx, String name, int value)
    {
        try{
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(xmlSet,ctx.MODE_PRIVATE);
            Editor editor = mySharedPreferences.edit();
            editor.putInt(name, value);
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Method to get a saved value from the shared preferences.
     */
    public static int  LoadValue(Context ctx, String name, int defValue)
    {
        int ret=defValue;
        try
        {
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(xmlSet,ctx.MODE_PRIVATE);
            // A key saved with the String overload makes getInt throw ClassCastException; ret then
            // stays at defValue, so a stored "5" yields defValue rather than 5.
            if (mySharedPreferences.contains(name))
            {
                ret = mySharedPreferences.getInt(name,defValue);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;

    }

}
