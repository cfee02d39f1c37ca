/*
 * Contract for a screen that can refresh its GUI and hand out its Activity.
 */
package eu.ixtetro.LexMed;

import android.app.Activity;

public interface IMenuManager {

    public void refreshGUI();

    public Activity getActivity();
}
