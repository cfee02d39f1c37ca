/*
 * Shows rotating banner ads from data kept in app private storage: an XML definition file lists
 * entries that pair an image file with a link, seeded from bundled assets and refreshed from the
 * network. Two WorkerThreads post periodic messages to one Handler: one triggers a background
 * re-download and re-parse, and the other advances every banner to its next ad. GetAdView builds
 * banner views on demand, each keeping its own index into the shared ad list, and a finished
 * download replaces that list in a single assignment to the volatile mAds. Tapping a banner opens
 * its link, first sending an offline user to the wireless settings and resuming once the host
 * Activity passes the result to onActivityResult.
 */
package eu.ixtetro.LexMed.IpixAds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import eu.ixtetro.LexMed.AppTools.DebugTools;
import eu.ixtetro.LexMed.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OfflineAdManager  {
    private final String mTag="OAM";
    private Random randomGenerator = new Random();
    /**
     * Guard flags that stop EnableThread from starting a second worker of the same kind; set when
     * a thread starts and cleared when it is stopped.
     */
    private boolean mRunningDownloader = false;
    private boolean mRunningChanger = false;

    /**
     * Converted to seconds for WorkerThread: 60 minutes become 3600 s, so a download is triggered
     * every 3,600,000 ms.
     */
    private int mDownloadIntervalMin = 60;
    private Thread mThreadDownloader = null;

    /**
     * Seconds between banner rotations; WorkerThread waits 30 × 1000 = 30000 ms between its
     * messages.
     */
    private int mRefreshIntervalSec = 30;
    private Thread mThreadRefresher = null;
    /**
     * Receives the WorkerThreads' messages; it is created without a Looper argument, so its
     * callbacks run on the Looper of the thread that created it.
     */
    private Handler mCallbackHandler = null;

    /**
     * Message kinds carried in Message.arg1 by WorkerThread and dispatched in mCallbackHandler.
     */
    private final int MSG_GET_NEW_ADS = 1;
    private final int MSG_CHANGE_AD = 2;

    /**
     * Selectors for EnableThread; they are separate from the message kinds even though the numbers
     * coincide.
     */
    private final int THREAD_DOWNLOADER = 1;
    private final int THREAD_CHANGER = 2;

    /**
     * Request code for the wireless settings screen; onActivityResult uses it to recognise the
     * return and launch the pending link.
     */
    private final int MSG_RET_FROM_NETWORK_SETTINGS=3;

    /**
     * Link remembered while the user visits the network settings, so the ad tapped before can
     * still open afterwards; null when nothing is pending.
     */
    private Intent mIntentToRun=null;

    /**
     * Per-banner state: the index of the ad now shown, plus the inflated view and the button that
     * displays it.
     */
    private class AdUi {
        /**
         * Index into mAds; AdvanceToNextAdView keeps it inside the list size by modulo.
         */
        public int activeAd=0;
        public Intent intentToRun=null;
        public ImageButton adButton=null;
        public View adView=null;

        public AdUi(int initialAd) {
            activeAd = initialAd;
        }
    }

    /**
     * Volatile because the download thread replaces the whole list while the UI thread reads it; a
     * published list is swapped out, not edited.
     */
    private volatile ArrayList<AdEntry> mAds = null;
    /**
     * One entry per banner position requested through GetAdView; entry i serves position i.
     */
    private ArrayList<AdUi> mAdUi = null;

    private Activity mContext = null;

    final String mAdDefinitionFolder="ads";
    final String mAdDefinitionFile="OfflineAds.xml";
    /**
     * Base address for the definition file and the image names; replaced from a string resource in
     * the constructor.
     */
    private String mAdDownloadUrl="http://ads.example/offline/";

    /**
     * Loads stored ad data or installs it from the assets, then starts the download thread; the
     * rotation thread starts only when Enable or GetAdView runs.
     */
    public OfflineAdManager(Activity context) {
        mContext = context;

        mRunningChanger = false;
        mRunningDownloader = false;

        EnsureAdData();
        EnsureThreadsCallbackHandler();

        EnableThread(THREAD_DOWNLOADER, true);

        // Set after the downloader has started; the first download reads this field only when
        // mCallbackHandler, created on this constructor's thread, handles the message, which
        // cannot happen before the constructor returns.
        mAdDownloadUrl=mContext.getString(R.string.url_offline_ads_download);
    }

    private void copyFile(InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads the whole response into memory in 50-byte chunks before the target file is opened, so
     * a failed transfer leaves any earlier copy of fileName untouched; returns false on a
     * malformed URL or any I/O error.
     */
    private boolean downloadFile(String urlAddress, String fileName) {
        boolean bDownloaded = true;

        try {
            URL url = new URL(urlAddress);

            /* Open a connection to that URL. */
            URLConnection conn = url.openConnection();

            /*
             * Define InputStreams to read from the URLConnection.
             */
            InputStream input = conn.getInputStream();
            BufferedInputStream buffered = new BufferedInputStream(input);

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
            byte[] data = new byte[50];
            int current = 0;
            try {
                while ((current = buffered.read(data, 0, data.length))!= -1) {
                    arrayBuffer.write(data, 0, current);
                }
            } finally {
                buffered.close();
            }

            // Opened only after the full body has been read; MODE_PRIVATE replaces an existing
            // file of the same name.
            FileOutputStream output= mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                output.write(arrayBuffer.toByteArray());
            } finally {
                output.close();
            }

        } catch (MalformedURLException e) {
            bDownloaded=false;
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            bDownloaded=false;
            e.printStackTrace();
        } catch (IOException e) {
            bDownloaded=false;
            e.printStackTrace();
        }

        if( !bDownloaded ) {
            DebugTools.debugLog(mContext, mTag, "Download " + (bDownloaded?"successful":"failure") + ": " + fileName);
        }

        return bDownloaded;
    }

    /**
     * Copies each file under the "ads" asset folder into private storage under the same name; a
     * failure on one file sets the result to false, but the loop still tries the rest.
     */
    private boolean InstallAdData() {
        boolean bInitialized = true;
        AssetManager assetManager = mContext.getAssets();

        String[] assetFiles = null;

        try {
            // An empty listing copies nothing and the method still returns true.
            assetFiles = assetManager.list(mAdDefinitionFolder);

        } catch (IOException e) {
            bInitialized = false;
            e.printStackTrace();
        }

        // Copy the default ad files from the assets into the app's storage
        if (bInitialized && assetFiles != null) {
            for ( String filename : assetFiles) {
                try {
                    InputStream fileInput = assetManager.open(mAdDefinitionFolder+"/"+filename);
                    try {
                        FileOutputStream fileOutput = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                        try {
                            DebugTools.debugLog(mContext, mTag, "Installing file " + filename + "...");
                            copyFile(fileInput, fileOutput);

                            fileOutput.flush();
                        } finally {
                            fileOutput.close();
                        }
                    } finally {
                        fileInput.close();
                    }
                } catch (FileNotFoundException e) {
                    DebugTools.debugDialog(mContext, e.getMessage());
                    bInitialized = false;
                    e.printStackTrace();
                } catch (IOException e) {
                    DebugTools.debugDialog(mContext, e.getMessage());
                    bInitialized = false;
                    e.printStackTrace();
                }

            }
        }

        return bInitialized;
    }

    /**
     * Parses the stored definition file into a fresh list of AdEntry and publishes it to mAds only
     * when the whole parse succeeds; on any failure the previous list stays and false is returned.
     * With download set, the definition file and then each image it names are fetched first, and
     * fetch failures are ignored, so whatever copies are already stored get parsed.
     */
    private boolean LoadAdData(boolean download) {
        boolean bInitialized = false;

        // Gives readers a list, possibly empty, even when the first load fails.
        if( mAds == null ) {
            mAds = new ArrayList<AdEntry>();
        }
        // Filled apart and swapped in once read: the UI thread keeps changing the current ads while a download runs
        ArrayList<AdEntry> ads = new ArrayList<AdEntry>();

        // Created before the try, so once any load has run, GetAdView and AdvanceToNextAdView can
        // use it.
        if( mAdUi == null ) {
            mAdUi = new ArrayList<AdUi>();
        }

        try {
            if( download ) {
                DebugTools.debugLog(mContext, mTag, "Downloading file " + mAdDownloadUrl + mAdDefinitionFile + "...");
                downloadFile(mAdDownloadUrl + mAdDefinitionFile, mAdDefinitionFile);
            }

            InputStream fileIn = mContext.openFileInput(mAdDefinitionFile);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // The definition file may come from the network; refuse DOCTYPE declarations where supported
            try {
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Fallback for parsers without that feature: entity references are then left
                // unexpanded.
                builderFactory.setExpandEntityReferences(false);
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            Element rootElement;
            try {
                rootElement = builder.parse(fileIn).getDocumentElement();
            } finally {
                fileIn.close();
            }

            NodeList children = rootElement.getChildNodes();

            int i = 0;
            // Only element children become ads; text and comment nodes between them are skipped.
            // An element with file "a.png" yields AdEntry(action, "a.png"), whose image is read
            // from the private file a.png.
            while (i < children.getLength()) {
                Node node = children.item(i);

                if (node instanceof Element) {
                    Element child = (Element) node;
                    String file = child.getAttribute("file");
                    String action = child.getAttribute("action");

                    if( download ) {
                        DebugTools.debugLog(mContext, mTag, "Downloading file " + mAdDownloadUrl + file + "...");
                        // Each image is fetched before its AdEntry is built, because the AdEntry
                        // constructor reads the image from private storage right away.
                        downloadFile(mAdDownloadUrl + file, file);
                    }

                    AdEntry newAd = new AdEntry(action, file);
                    ads.add(newAd);
                }

                i++;
            }

            // One reference assignment publishes the complete list; a reader that already holds
            // the old list keeps a consistent snapshot.
            mAds = ads;
            bInitialized=true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return bInitialized;
    }

    // It loads the Ad definition file. If it does not exist on the device, then
    // it is installed from the default data in the assets folder of the app.
    // When all is done, the Ad data are loaded from memory into separate objects
    // that represent single units of Ads, referenced by AdList Object.
    private void EnsureAdData() {
        if( mContext == null ) {
            // No context yet, nothing to do.
            return;
        }

        // Stored data is tried first; only if that fails are the defaults installed from the
        // assets and parsed again, and if that also fails mAds stays empty and a message is
        // logged.
        if( !LoadAdData(false) ) {
            if( !InstallAdData() ) {
                Toast.makeText(mContext, "Probably not enough memory on the device left. Unable to initialize properly.", Toast.LENGTH_LONG).show();
            }

            if ( !LoadAdData(false) ) {
                Log.i(mTag, "Failure on initializing module. Not enough memory or file system read only.");
            }
        }
    }

    /**
     * Keeps network I/O and parsing off the handler's thread; each download message starts a new
     * short-lived Thread.
     */
    private void DownloadFreshAds() {
        Runnable bgTask = new Runnable() {
            @Override
            public void run() {
                DebugTools.debugLog(mContext, mTag, "Downloading ads...");
                LoadAdData(true);
            }
        };

        Thread bgThread = new Thread(bgTask);
        bgThread.start();
    }

    /**
     * Moves every banner to the next ad and repaints its button. With 4 ads, index 3 wraps to 0;
     * an index left over from a longer earlier list is folded back by the same modulo, so 5 with 4
     * ads becomes (5+1)%4 = 2.
     */
    private void AdvanceToNextAdView() {
        // One list throughout: a download may swap in another one meanwhile
        ArrayList<AdEntry> ads = mAds;
        for( int index=0; index < mAdUi.size(); index++ ) {
            AdUi ui = mAdUi.get(index);
            ui.activeAd=(ui.activeAd + 1)%ads.size();
            AdEntry ad = ads.get(ui.activeAd);
            ui.adButton.setBackgroundDrawable(ad.bmpData);
        }
    }

    /**
     * Returns the ad shown at banner position index, or null when the position or its ad index is
     * out of range or no list is loaded.
     */
    private AdEntry getCurrentAd(int index) {
        AdEntry ad = null;

        if( mAdUi != null && index < mAdUi.size() ) {
            int activeId=mAdUi.get(index).activeAd;

            if( mAds != null && activeId >= 0 && activeId < mAds.size() ) {
                ad = mAds.get(activeId);
            }
        }

        return ad;
    }

    /**
     * Opens the ad link for banner position index. When runCheckInternet is set and no network is
     * up, the link is stashed in mIntentToRun and a dialog offers the wireless settings;
     * onActivityResult finishes the launch on return, and Cancel drops the stash. Otherwise a
     * stashed intent takes priority over the current ad.
     */
    private void runCurrentAction(int index, boolean runCheckInternet) {
        if( runCheckInternet && !CheckInternet() ) { //network not available
            AdEntry ad = getCurrentAd(index);
            // Captured now because the banner may rotate to another ad while the user is in the
            // settings.
            mIntentToRun = (ad != null) ? ad.intent : null;

            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle(mContext.getString(R.string.dialog_enable_net_title));
            adb.setMessage(mContext.getString(R.string.dialog_enable_net_msg));
            adb.setPositiveButton(mContext.getString(R.string.button_title_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mContext.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), MSG_RET_FROM_NETWORK_SETTINGS);
                }
            });

            adb.setNegativeButton(mContext.getString(R.string.button_title_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mIntentToRun=null;
                }
            });
            adb.show();
        } else {
            if( mIntentToRun == null ) {
                AdEntry ad = getCurrentAd(index);

                if( ad != null ) {
                    mIntentToRun = ad.intent;
                }
            }

            if( mIntentToRun != null ){
                mContext.startActivity(mIntentToRun);
            }

            // Cleared even when nothing was launched, so an old link cannot fire on a later tap.
            mIntentToRun=null;
        }
    }

    /**
     * True only when the Wi-Fi or the mobile network reports connected; false without a context or
     * a connectivity service.
     */
    public boolean  CheckInternet() {
        boolean Connected=false;
        if( mContext != null ) {
            ConnectivityManager connec = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connec != null ) {
                NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifi != null && wifi.isConnected()) {
                    Connected=true;
                }
                else if (mobile != null && mobile.isConnected()) {
                    Connected=true;
                }
            }
        }
        return Connected;
    }

    /**
     * Returns true when it consumed the result. Any result code from the settings screen counts,
     * so the pending link opens whether or not the user turned a network on.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        boolean processedResult=false;
        // Check which request we're responding to
        if( mIntentToRun!=null && requestCode == MSG_RET_FROM_NETWORK_SETTINGS ) {
            mContext.startActivity(mIntentToRun);
            mIntentToRun=null;
            processedResult=true;
        }
        return processedResult;
    }

    /**
     * One ad: the link from the definition's action attribute, the image decoded from the private
     * file named by the file attribute, and a VIEW intent for the link.
     */
    private class AdEntry {
        public String urlAddress;
        public Drawable bmpData;
        public String imgFile;
        public Intent intent;

        public AdEntry(String url, String imgFile) {
            urlAddress = url;
            this.imgFile = imgFile;

            InputStream is = null;
            try {
                is = mContext.openFileInput(imgFile);
                // A missing image file leaves bmpData null; setBackgroundDrawable then shows the
                // button with no background image.
                bmpData = Drawable.createFromStream(is, imgFile);
            } catch (FileNotFoundException e) {
                bmpData=null;
                e.printStackTrace();
            } finally {
                if( is != null ) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Built once per entry, so every tap on this ad reuses the same Intent object.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlAddress));
        }
    }

    /**
     * Creates the handler only once, so every WorkerThread made later in EnableThread posts to the
     * same Looper.
     */
    private void EnsureThreadsCallbackHandler() {
        if( mCallbackHandler == null ) {
            mCallbackHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    // WorkerThread puts the kind in arg1, not in what; any other value is ignored.
                    int msgKind = msg.arg1;
                    switch(msgKind) {
                        case MSG_GET_NEW_ADS:
                            DownloadFreshAds();
                            break;

                        case MSG_CHANGE_AD:
                            AdvanceToNextAdView();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Enables both threads that refresh and download new ads.
     */
    public void Enable() {
        EnsureThreadsCallbackHandler();
        EnableThread(THREAD_DOWNLOADER, true);
        EnableThread(THREAD_CHANGER, true);
    }

    /**
     * Disables both threads that refresh and download new ads.
     */
    public void Disable() {
        EnableThread(THREAD_CHANGER, false);
        EnableThread(THREAD_DOWNLOADER, false);
    }

    /**
     * Starts or stops one worker by id; the running flags turn a repeated enable or disable into a
     * no-op. Stopping interrupts the thread, which WorkerThread treats as its exit signal. The
     * thread's last post time stays in WorkerThread's table, so after a restart the new thread
     * first waits out the rest of the interval.
     */
    private void EnableThread(int threadId, boolean bEnable) {
        if( bEnable ) {
            switch( threadId ) {
                case THREAD_DOWNLOADER:
                    if( !mRunningDownloader ) {
                        // Minutes are converted to seconds, the unit WorkerThread expects.
                        mThreadDownloader = new WorkerThread("OAM.DOWNLOAD", mContext, mDownloadIntervalMin*60, MSG_GET_NEW_ADS, mCallbackHandler);
                        mThreadDownloader.start();
                        mRunningDownloader=true;
                        DebugTools.debugLog(mContext, mTag, "Download thread has been started...");
                    }
                    break;
                case THREAD_CHANGER:
                    if( !mRunningChanger ) {
                        mThreadRefresher = new WorkerThread("OAM.REFRESH", mContext, mRefreshIntervalSec, MSG_CHANGE_AD, mCallbackHandler);
                        mThreadRefresher.start();
                        mRunningChanger=true;
                        DebugTools.debugLog(mContext, mTag, "Refresh thread has been started...");
                    }
                    break;
            }
        } else { // disabled, so stop running
            switch( threadId ) {
                case THREAD_DOWNLOADER:
                    if( mRunningDownloader ) {
                        if(mThreadDownloader != null && mThreadDownloader.isAlive()) {
                            mThreadDownloader.interrupt();
                        }
                        mThreadDownloader=null;
                        DebugTools.debugLog(mContext, mTag, "Download thread has been stopped.");
                    }
                    mRunningDownloader=false;
                    break;

                case THREAD_CHANGER:
                    if( mRunningChanger ) {
                        if(mThreadRefresher != null && mThreadRefresher.isAlive()) {
                            mThreadRefresher.interrupt();
                        }
                        mThreadRefresher=null;
                        DebugTools.debugLog(mContext, mTag, "Refresh thread has been stopped.");
                    }

                    mRunningChanger=false;
                    break;
            }
        }
    }

    /**
     * Returns the view for position index, first creating views for any missing lower positions;
     * with none built, index 2 builds positions 0, 1 and 2. Synchronized so two callers cannot
     * both append the same positions. Calling Enable here also starts the rotation thread. Any
     * exception is logged and null is returned.
     */
    public synchronized View GetAdView(final int index, ViewGroup parent) {
        View rootView = null;

        try {
            Enable();

            // Create ad views until one exists for the requested position
            while( mAdUi.size()-1 < index ) {
                mAdUi.add(newAdView(mAdUi.size(), parent));
            }
            rootView = mAdUi.get(index).adView;
        } catch ( Exception e) {
            e.printStackTrace();
            Log.e(mTag, e.getMessage());
        }

        return rootView;
    }

    /**
     * Index given to the most recently created banner, so neighbouring banners do not start on the
     * same ad; -1 before the first.
     */
    private int lastAd=-1;
    private AdUi newAdView(final int index, ViewGroup parent) {
        Enable();

        // With 3 ads and lastAd 1, a draw of 1 becomes 2 and a draw of 2 stays; with a single ad
        // both stay 0. An empty list makes nextInt throw, which GetAdView catches.
        int newAd = randomGenerator.nextInt(mAds.size());
        if( newAd == lastAd ) {
            newAd = (lastAd + 1) % mAds.size();
        }

        AdUi ui = new AdUi(newAd);
        lastAd=newAd;

                    LayoutInflater inflater = mContext.getLayoutInflater();
                    ui.adView = inflater.inflate(R.layout.adwrapper, parent, false);

                    FrameLayout frm = (FrameLayout) (ui.adView.findViewById(R.id.frmAdLayout));
                    ui.adButton = new ImageButton(mContext);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    float fScale = mContext.getResources().getDisplayMetrics().density;
                    // 320 × 50 density-independent pixels become physical pixels, e.g. 640 × 100
                    // at density 2.0.
                    int width = (int)(320.0 * fScale);
                    int height = (int)(50.0 * fScale);
                    params.width = width;
                    params.height = height;
                    params.gravity = Gravity.CENTER;
                    // The listener captures this banner's position, so a tap opens whatever ad the
                    // banner shows at the moment of the tap.
                    ui.adButton.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                                                           runCurrentAction(index, true);
                                                       }
                                                   }
                    );

                    ui.adButton.setLayoutParams(params);
                    try {
                        // mAds is read again here and may have been replaced by a shorter list
                        // since activeAd was drawn; a failure only leaves the button without an
                        // image.
                        ui.adButton.setBackgroundDrawable(mAds.get(ui.activeAd).bmpData);
                    } catch (Exception e ) {
                        e.printStackTrace();
                    }
                    frm.addView(ui.adButton);

        return ui;
    }
}
