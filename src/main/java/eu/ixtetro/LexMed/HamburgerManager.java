/*
 * Hides the premium button when ApplicationProxy reports getIabAvailable() false or isPremium is
 * true; otherwise its visibility is left alone, and exceptions are only printed.
 */
package eu.ixtetro.LexMed;

import android.view.View;
import android.widget.Button;

import eu.ixtetro.LexMed.AppTools.ApplicationProxy;

public class HamburgerManager {
    public static void checkBtnBuyPremium(Button btnBuyPremium, boolean isPremium) {
        try {
            if (!ApplicationProxy.getInstance().getIabAvailable())
                btnBuyPremium.setVisibility(View.GONE);
            else {
                if (isPremium)
                    btnBuyPremium.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
