/*
 * Contract an application object implements for ApplicationProxy: per-type ad network app IDs, a
 * public key, an Iab availability flag and a registration hook.
 */
package eu.ixtetro.LexMed.AppTools;

import eu.ixtetro.LexMed.AdTools.AdNetworkType;

public interface IApplication {
    abstract public String getAdNetworkAppId(AdNetworkType type);
    abstract public String getPublicKey();
    abstract public boolean getIabAvailable();
    abstract public void registerAppObject();
}
