package eu.ixtetro.LexMed;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of focus (robolectric.properties names it): a device's window reports the view
 * that has focus, while Robolectric's ShadowActivity reports only one set by hand.
 */
@Implements(Activity.class)
public class FocusTrackingShadowActivity extends ShadowActivity {

    /**
     * Falls back to the view that holds focus in the window when none was set by hand. App code
     * asking for the focused view then gets the one that took focus, as on a device.
     */
    @Implementation
    @Override
    protected View getCurrentFocus() {
        View focus = super.getCurrentFocus();
        return focus != null ? focus : realActivity.getWindow().getDecorView().findFocus();
    }
}
