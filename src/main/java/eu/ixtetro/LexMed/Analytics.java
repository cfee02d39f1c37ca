/*
 * Creates one shared tracker from R.xml.analytics on the first call, sets the library logger to
 * verbose, and returns the same tracker on every later call.
 */
package eu.ixtetro.LexMed;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

	private static Tracker tracker = null;
	public static Tracker getTracker( Activity activity)
	{
		if ( tracker == null)
		{
	 		GoogleAnalytics analytics = GoogleAnalytics.getInstance( activity);    		 
	 		tracker = analytics.newTracker( R.xml.analytics);
	 		analytics.getLogger().setLogLevel( Logger.LogLevel.VERBOSE);
		}
		return tracker;
	}
}
