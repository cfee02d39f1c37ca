package eu.ixtetro.LexMed.AppTools;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Helpers for debug output and simple message dialogs.
 */
public class DebugTools {
    private final static boolean debug=false;


    // Debug output hooks. They do nothing in this build, so no debug
    // messages reach the final product.
    public static void debugLog(Context ctx, String msg) {
    }

    public static void debugLog(Context ctx, String tag, String msg) {
    }

    public static void debugToast(Context ctx, String msg) {
    }

    public static void debugDialog(Context ctx, String msg) {
    }

    // Displays a message dialog with an OK button.
    public static void showDialog(Context ctx, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);

        // A null listener falls back to one that only dismisses the dialog. A given listener
        // replaces it entirely.
        ad.setPositiveButton("OK", listener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : listener);

        ad.setMessage(msg);
        ad.create().show();
    }

}
