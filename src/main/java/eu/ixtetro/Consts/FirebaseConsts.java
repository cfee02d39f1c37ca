/*
 * Holds string constants for a notification key, a header for product notifications with a pattern
 * built from it, and shared-preference key names.
 */
package eu.ixtetro.Consts;

public class FirebaseConsts {

    //--- Messages handler
    public final static String NOTIFICATION_KEY = "eu.ixtetro.NotifID";
    public final static String PRODUCTS_NOTIFICATION_HEADER = "Pr";
    /**
     * An anchored pattern that matches any whole string starting with the header "Pr".
     */
    public final static String PRODUCTS_NOTIFICATION_REGEXP = "^" + PRODUCTS_NOTIFICATION_HEADER + ".*$";

    //--- SHARED PREFS
    public final static String SHAREDPREFS_NOTIF_ID_SENT = "notifidsent";
    public final static String SHAREDPREFS_RECENT_FOR_USERS_TIMESTAMP = "recforuststamp";
    public final static String SHAREDPREFS_RECENT_FOR_USERS_SERVICE_START = "recforusservstart";
}
