package eu.ixtetro.LexMed;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application object named in the manifest; holds the analytics instance the screens use.
 */
public class MedTermsApplication extends Application {

    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until the application is created; screens read it only after this point.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
