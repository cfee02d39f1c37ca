/*
 * Reports whether a package is installed by asking PackageManager for its info.
 */
package eu.ixtetro.LexMed.AppTools;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    public static boolean isPackageInstalled(String packagename, Context context){
        // Starts true and is cleared only by NameNotFoundException; any other exception propagates
        // to the caller.
        boolean found = true;
        PackageManager pm = context.getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            found = false;
        }
        return found;
    }
}
