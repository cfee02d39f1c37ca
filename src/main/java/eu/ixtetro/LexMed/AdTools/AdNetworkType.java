/*
 * Names ad networks; ApplicationProxy looks up an app id by one.
 */
package eu.ixtetro.LexMed.AdTools;

public enum AdNetworkType {
	antAdmob, antAdWhirl, antTapForTap, antAdmobInterstitial
}
