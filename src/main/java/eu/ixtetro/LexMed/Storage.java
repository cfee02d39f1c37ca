package eu.ixtetro.LexMed;

import eu.ixtetro.LexMed.AdTools.AdMobWrapper;
import eu.ixtetro.LexMed.AdTools.ListViewSingleAdExtensionAdapter;

/**
 * Process-wide holder of shared ad, menu and activity state.
 */
public class Storage
{

    //Create a singleton of Storage class, so it's easier to reference it
    private static Storage instance = null;

    /**
     * Lazy creation is not synchronized; concurrent first calls can build two instances.
     */
    public static Storage getInstance() {
        if(instance != null) {
            return instance;
        } else {
            instance = new Storage();
            return instance;
        }
    }


    // volatile: BaseBrowserActivity polls it from another thread until the purchase check sets it
    public volatile AdState adState = AdState.UNKNOWN;


    public StorageEnum baseBrowserActivityStatus = null;
    public StorageEnum detailsBrowserActivityStatus = null;
    public StorageEnum adWebViewerActivityStatus = null;

    /**
     * Lock objects meant to be held while reading or writing the matching activity status field.
     */
    public final Object BaseBrowserActivityStatusGuard = new Object();
    public final Object DetailsBrowserActivityStatusGuard = new Object();
    public final Object AdWebViewerActivityStatusGuard = new Object();


    //ListViewSingleAd
    public ListViewSingleAdExtensionAdapter listViewSingleAdExtensionAdapter = null;


    public MenuManager menuManager = null;


    public AdMobWrapper adMobWrapper = null;

    public void notifyAdsDisabled()
    {
        // Only moves the state to DISABLED; no listener is told.
        adState = AdState.DISABLED;
    }


}
