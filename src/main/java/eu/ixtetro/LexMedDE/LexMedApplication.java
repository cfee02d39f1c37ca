/*
 * Supplies this app's settings through IApplication: billing availability, ad network IDs chosen
 * by network type, and a public key built from six string fields. Creating an instance registers
 * it with ApplicationProxy, so constructing the object is all it takes to make it the registered
 * application.
 */
package eu.ixtetro.LexMedDE;

import eu.ixtetro.LexMed.AdTools.AdNetworkType;
import eu.ixtetro.LexMed.AppTools.ApplicationProxy;
import eu.ixtetro.LexMed.AppTools.IApplication;

public class LexMedApplication implements IApplication {
	String publicKeyPart1 = "YOUR_PUBLIC_KEY_PART_1";
	String publicKeyPart2 = "YOUR_PUBLIC_KEY_PART_2";;
	String publicKeyPart3 = "YOUR_PUBLIC_KEY_PART_3";
	String publicKeyPart4 = "YOUR_PUBLIC_KEY_PART_4";
	String publicKeyPart5 = "YOUR_PUBLIC_KEY_PART_5";
	String publicKeyPart6 = "YOUR_PUBLIC_KEY_PART_6";

	public LexMedApplication() {
		registerAppObject();
	}

	@Override
	public boolean getIabAvailable() {
		return true;
	}

	@Override
	public String getAdNetworkAppId(AdNetworkType appId) {
		String result = null;
		// Any network type without a case here returns null, and a null argument makes this enum
		// switch throw NullPointerException.
		switch (appId) {
		case antAdmob:
			result = "YOUR_ADMOB_APP_ID";
			break;
		case antAdWhirl:
			result = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
			break;
		case antTapForTap:
			result = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
			break;
		case antAdmobInterstitial:
			result = "YOUR_ADMOB_INTERSTITIAL_ID";
			break;

		}
		return result;
	}

	@Override
	public void registerAppObject() {
		ApplicationProxy.registerAsApplication(this);
	}

	@Override
	public String getPublicKey() {
		// The nested concat calls keep the order, joining parts 1 through 6 end to end.
		String public_key = publicKeyPart1.concat(publicKeyPart2
				.concat(publicKeyPart3.concat(publicKeyPart4
						.concat(publicKeyPart5.concat(publicKeyPart6)))));
		return public_key;
	}
}
