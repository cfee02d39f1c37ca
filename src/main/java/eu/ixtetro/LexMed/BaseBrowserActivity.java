/*
 * Drives a browsable, multi-level list of terms read from a local database through
 * DatabaseAdapter. onCreate builds an AppState from the launch intent, which is a search, a view
 * link or extras written by the parent level. UpdateGui and PopulateItems then pick a query by
 * AppState.Mode and fill the list. Tapping a row either starts another instance of the same
 * runtime class one level deeper or opens DetailsBrowser. Alongside this, in-app billing asks
 * Google Play whether the ad-free item is owned, and the answer reaches the rest of the code
 * through Storage's adState, which gates banners and the ad flag handed to child screens. Product
 * notifications are resolved on a worker thread and broadcast back, and they become a dialog only
 * while this screen is resumed.
 */
package eu.ixtetro.LexMed;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import eu.ixtetro.Consts.FirebaseConsts;
import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.BillingTools.InAppItems;
import eu.ixtetro.BillingTools.Purchase;
import eu.ixtetro.BillingTools.SKUDetails;
import eu.ixtetro.LexMed.AdTools.AdMobWrapper;
import eu.ixtetro.LexMed.AdTools.AdNetworkType;
import eu.ixtetro.LexMed.AdTools.AdWebViewer;
import eu.ixtetro.LexMed.AppTools.ApplicationProxy;
import eu.ixtetro.LexMed.AppTools.DebugTools;
import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMed.IpixAds.OfflineAdManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBrowserActivity extends ActionBarActivity implements IMenuManager {
    /**
     * Log tag used by the billing and purchase paths; the list and lifecycle paths log under their
     * own tags.
     */
    public static final String TAG = "BrowserActiv";

    /**
     * Static, so every level of the browser shares it: it holds text typed into the search box but
     * not submitted. It is saved and restored with the instance state, cleared on a final back
     * press, and replayed into the toolbar by UpdateGui and by the keyboard listener.
     */
    static String stringInSearchView = "";
    /**
     * Static flag shared by all instances: searchHandled sets it false whenever a search or view
     * intent arrives, and handleNoResultsFromSearch sets it true again once a query returns no
     * rows.
     */
    static boolean searchResultsProcessed = true;

    protected int adPosition = -1;
    /**
     * Snapshot of the keyword taken by PopulateItems; UpdateGui(false) compares the current
     * keyword to it to decide whether the list must be rebuilt.
     */
    String prevKeyword = "";
    /**
     * Snapshot of AppState.Favourite taken by PopulateItems; a change since then forces a rebuild
     * in UpdateGui(false). It starts at -1 so that it differs from any value a real snapshot has
     * stored.
     */
    int prevFavourite = -1;
    /**
     * Preference key of a counter in the "options" file; the inventory listener adds one to it
     * each time Play reports that the ad-free item is not owned.
     */
    private static final String START_COUNTER = "RunMode";
    /**
     * Request code matched in onActivityResult; a cancelled result with this code shows a toast
     * and finishes the activity.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    FirebaseAnalytics firebaseAnalytics = null;
    AppState appState = null;

    /**
     * Rows of the level being shown. Each forced refresh replaces it with a new list,
     * PopulateItemsFromCursor fills it, and DrillDown(position) and the side index read it by
     * index, so positions match the adapter built on the same list.
     */
    ArrayList<ListItem> itemList = null;
    ListView listOfTermsFromAlphabeticIndexer;
    ListItemArrayAdapter adapterFromAlphabeticIndexer;

    ImageView imgDiv2 = null;

    ListView lvItems;
    ListView sideList;
    ArrayAdapter<String> alphabeticalListAdapter;
    TextView txtNoItems = null;
    final static int adDensity = 9;
    AdMobWrapper mAdManager = null;
    AdMobWrapper mAdProxy;
    Random rnd;
    /**
     * Gives haptic feedback for any view, but forwards only Button clicks to OnClickButton, which
     * picks the ICD set from the button identity.
     */
    private View.OnClickListener OnClickButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (v instanceof Button)
                OnClickButton((Button) v);
        }
    };
    /**
     * The single open query result of this screen. FlushCursor closes and clears it, and
     * PopulateItems, onPause and OnClickButton call FlushCursor so that an earlier cursor is never
     * left open when a new query runs.
     */
    Cursor cursor = null;
    boolean showNoMore;
    AlertDialog dlg = null;
    String tokenToErase = "";
    /**
     * One-shot request: when true, the next inventory answer that contains the ad-free purchase
     * consumes its token through the billing service and resets the flag to false.
     */
    boolean consumeOrder = false;
    boolean adsHaveBeenDisabled = false;
    Boolean isVisibleFlags = false;
    /**
     * Copy of itemList refreshed on every forced rebuild, so it holds the same rows after each
     * refresh.
     */
    ArrayList<ListItem> tempFromAlphabeticIndexer = new ArrayList<>();

    // Alphabetical list items
    final String[] alphabeticalList = new String[]{
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };
    /**
     * Set when a side-index letter is tapped. While it is set, a back press resets the letter and
     * scroll position and refreshes instead of leaving the screen.
     */
    boolean isAlphabeticSelected = false;
    /**
     * Scroll position restored by UpdateGui after each rebuild; onSaveInstanceState captures it
     * from the list and a back press out of letter mode resets it to 0.
     */
    int firstVisiblePosition = 0;
    String firstCharacter = "#";

    FirebaseMessageReceiver firebaseMessageReceiver = null;
    /**
     * Created only in onCreate, and only when the activity is launched from a matching product
     * notification. onResume counts it down at the end of its normal path, and the notification
     * worker waits on it before broadcasting, so by then the receiver is registered and the status
     * reads RUNNING.
     */
    CountDownLatch appReadyLatch = null;

    /**
     * 1 lets PopulateItemsFromCursor add a banner. It is set to 0 once adState is DISABLED and is
     * never set back to 1 in this class.
     */
    int showAd = 1;
    boolean isAdsFree = false;
    int endDlgId;

    /**
     * Language code read from resources. It selects the database together with the name prefix in
     * onStart and is upper-cased into the subject of the report e-mail.
     */
    public String getLanguageShortcut() {
        return this.getResources().getString(R.string.language);
    }

    /**
     * Opens the language-specific database on every start, before onResume queries it through
     * PopulateItems.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("mytag", "onStart");
        DatabaseAdapter.Init(this, getResources().getString(R.string.dbname_prefix), getLanguageShortcut());
        DatabaseAdapter.Instance().Open();
    }

    /**
     * Calls onResume directly, outside the lifecycle, so the receiver registration, the status
     * flag and the home and back checks all run again.
     */
    public void onGettingHome() {
        Log.d("mytag", "onGettingHome");
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("mytag", "onResume");
        // Paired with the unregisterReceiver in onPause, so the receiver is registered only
        // between resume and pause.
        registerReceiver(firebaseMessageReceiver, new IntentFilter(FirebaseMessageReceiver.ACTION));
        // Written under the same guard object that FirebaseMessageReceiver locks when it reads the
        // status, so a broadcast sees RUNNING only between onResume and onPause.
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard){
            Storage.getInstance().baseBrowserActivityStatus=StorageEnum.ACTIVITY_RUNNING;
        }
        // When the returning-home flag is set, every non-root level finishes as it resumes, which
        // unwinds the stack of nested instances one by one. The root level then clears the flag
        // and refreshes. A screen still showing search results after the global mode has returned
        // to normal backs out instead.
        if (Settings.onReturningHomeActivity() && !appState.isRootLevel()) {
            finish();
        } else if (appState.Mode == BrowserMode.bmSearch && appState.GlobalMode == BrowserMode.bmNormal) {
            onBackPressed();
        } else {
            if (Settings.onReturningHomeActivity() && appState.isRootLevel()) {
                Settings.setReturningHomeActivity(false);
                refreshContent();
            }

            // Sends one screen-view hit to the analytics tracker on each resume that reaches the
            // normal path.
            Tracker t = Analytics.getTracker(this);
            t.setScreenName("Home screen");
            t.send(new HitBuilders.AppViewBuilder().build());

            // Forces a full rebuild on every resume, so the list re-reads the database after the
            // user comes back from a child screen.
            UpdateGui(true);
            supportInvalidateOptionsMenu();

            rnd = new Random();

            // While Storage reports UNKNOWN, the billing answer has not arrived yet. A background
            // thread spins until adState changes and then, only if it became DISABLED, removes ads
            // on the UI thread. A state that is already DISABLED removes them at once.
            if (!adsHaveBeenDisabled) {
                if (Storage.getInstance().adState == AdState.UNKNOWN) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (Storage.getInstance().adState == AdState.UNKNOWN) ;
                            if (Storage.getInstance().adState == AdState.DISABLED)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DisableAds();
                                    }
                                });
                        }
                    }).start();
                } else if (Storage.getInstance().adState == AdState.DISABLED) {
                    DisableAds();
                }
            }

            // Releases the notification worker waiting on this latch. Counting down a latch
            // already at zero has no effect, so later resumes change nothing.
            if (appReadyLatch != null) {
                appReadyLatch.countDown();
            }
        }
    }

    /**
     * Marks the screen as paused under the guard before the receiver is removed, then closes the
     * open cursor; onResume reopens a query through UpdateGui(true).
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d("mytag", "onPause");
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard){
            Storage.getInstance().baseBrowserActivityStatus=StorageEnum.ACTIVITY_PAUSED;
        }
        // Only the screen in front takes messages: a stopped one can't show a dialog
        unregisterReceiver(firebaseMessageReceiver);
        FlushCursor();
    }

    /**
     * With ForceListRefresh false, the list is rebuilt only if the keyword or the Favourite value
     * changed since the last PopulateItems; otherwise only visibility is updated. A forced rebuild
     * also looks up the drawer views again, rebinds their listeners and creates a new
     * ToolbarManager, so toolbarManager stays null until the first forced call.
     */
    private void UpdateGui(boolean ForceListRefresh) {
        Log.d("mytag", "UpdateGui");

        // Sets the title for browse and search modes; bmFavourite has no case here, so the title
        // stays as it was.
        switch (appState.Mode) {
            case bmNormal: {
                SetAppContentDescription(appState.toString());
                break;
            }
            case bmSearch: {
                SetAppContentDescription(R.string.title_search_results);
                break;
            }
        }

        // Example: prevKeyword is "" and the keyword is now "cor", so the list is rebuilt. With
        // the same keyword and the same Favourite value, the rebuild is skipped.
        if (!ForceListRefresh) {
            if (appState == null) {
                ForceListRefresh = false;
            } else if (!prevKeyword.equals(AppState.getKeyword(false)))
                ForceListRefresh = true;
            else if (prevFavourite != AppState.Favourite)
                ForceListRefresh = true;
            else
                ForceListRefresh = false;
        }

        if (ForceListRefresh) {
            // The adapter is detached before its list is emptied, then a new list object replaces
            // the old one, so PopulateItems always appends to an empty list and never duplicates
            // rows.
            lvItems.setAdapter(null);
            if (itemList != null)
                itemList.clear();
            createNewItemList();
            PopulateItems();

            // hamburger navigation menu var
            browserDrawerLayout = (DrawerLayout) findViewById(R.id.browserDrawerLayout);
            labelReportHamburger = (TextView) findViewById(R.id.labelReport);
            labelRecommendHamburger = (TextView) findViewById(R.id.labelRecommend);
            labelPrivatyPolicyHamburger = (TextView) findViewById(R.id.labelPrivatyPolicy);
            labelDisclaimerHamburger = (TextView) findViewById(R.id.labelDisclaimer);

            iconReportHamburger = (ImageView) findViewById(R.id.iconReport);
            iconRecommendHamburger = (ImageView) findViewById(R.id.iconRecommend);
            iconPrivatyPolicyHamburger = (ImageView) findViewById(R.id.iconPrivatyPolicy);
            iconDisclaimerHamburger = (ImageView) findViewById(R.id.iconDisclaimer);

            btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
            collapseArrow = (ImageView) findViewById(R.id.collapseArrow);
            expandArrow = (ImageView) findViewById(R.id.expandArrow);
            llSources = (LinearLayout) findViewById(R.id.llSources);
            licenseLabel = (TextView) findViewById(R.id.licenseLabel);
            ipixLabel = (TextView) findViewById(R.id.ipixLabel);
            likeView = (LikeView) findViewById(R.id.facebookLikeButton);

            // The Like button is set up only when the Facebook app package is installed; otherwise
            // it keeps the visibility given by the layout.
            if (isFacebookInstalled() == true) {
                likeView.setVisibility(View.VISIBLE);
                likeView.setEnabled(true);
                likeView.setObjectIdAndType(getResources().getString(R.string.dialog_userexp_link1), LikeView.ObjectType.OPEN_GRAPH);
            }

            // Listeners
            labelReportHamburger.setOnClickListener(HamburgerLabelsListener);
            labelRecommendHamburger.setOnClickListener(HamburgerLabelsListener);
            labelPrivatyPolicyHamburger.setOnClickListener(HamburgerLabelsListener);
            labelDisclaimerHamburger.setOnClickListener(HamburgerLabelsListener);

            iconReportHamburger.setOnClickListener(HamburgerLabelsListener);
            iconRecommendHamburger.setOnClickListener(HamburgerLabelsListener);
            iconPrivatyPolicyHamburger.setOnClickListener(HamburgerLabelsListener);
            iconDisclaimerHamburger.setOnClickListener(HamburgerLabelsListener);

            btnBuyPremium.setOnClickListener(HamburgerLabelsListener);
            llSources.setOnClickListener(HamburgerLabelsListener);
            licenseLabel.setOnClickListener(HamburgerLabelsListener);
            ipixLabel.setOnClickListener(HamburgerLabelsListener);

            // requesting foreground layout focus
            linearLayoutFocus = (LinearLayout) findViewById(R.id.linearLayout_focus);

            // Opening the drawer moves focus to the empty focus layout so the search field lets go
            // of the keyboard. Closing it gives focus back to the search view and hides the
            // keyboard.
            browserDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View view, float v) {

                }

                @Override
                public void onDrawerOpened(View view) {
                    // forces the keyboard to be hidden when the navigation menu is open
                    linearLayoutFocus.requestFocus();
                }

                @Override
                public void onDrawerClosed(View view) {
                    // foreground focus is back on the application
                    toolbarManager.searchView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                @Override
                public void onDrawerStateChanged(int i) {

                }
            });

            // changes the searchview box, when keyboard is opened
            KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    // if keyboard is open
                    if (isOpen) {
                        Log.d("mytag", "open");
                        toolbarManager.turnOnSearchView(stringInSearchView);
                    }
                }
            });

            // toolbar and toolbarManager creation
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Built after the drawer layout has been found, because ToolbarManager is given the
            // toolbar, the drawer and this activity.
            toolbarManager = new ToolbarManager(this, toolbar, browserDrawerLayout, this);

            // Alphabetical Indexer
            sideList.setAdapter(alphabeticalListAdapter);

            adapterFromAlphabeticIndexer = new ListItemArrayAdapter(this, R.layout.list_item, itemList);
            listOfTermsFromAlphabeticIndexer = (ListView) findViewById(R.id.lvItems);

            tempFromAlphabeticIndexer.clear();
            tempFromAlphabeticIndexer.addAll(itemList);

            // Listener for Alphabetical Indexer Items
            sideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    itemFromAlphabeticIndexer = (String) sideList.getAdapter().getItem(position);
                    isAlphabeticSelected = true;
                    firstCharacter = itemFromAlphabeticIndexer;

                    int gotoPosition = 0;

                    if (!itemFromAlphabeticIndexer.equals("#")) {
                        for (int i = 0; i < itemList.size(); i++) {
                            Log.d("mytag", "gotoposition: else");
                            if (itemFromAlphabeticIndexer.equals(itemList.get(i).getName().substring(0, 1))) {
                                Log.d("mytag", "gotoposition: break");
                                gotoPosition = i;
                                break;
                            }
                        }
                    } else {
                        Log.d("mytag", "gotoposition: if");
                        gotoPosition = 0;
                    }

                    Log.d("mytag", "gotoposition: " + String.valueOf(gotoPosition));
                    lvItems.setSelection(gotoPosition);
                }
            });

        } else {
            // Without a rebuild, only visibility follows emptiness: an empty list shows the
            // no-items text and hides the list and the side index.
            boolean ListEmpty = getItemList().isEmpty();
            lvItems.setVisibility(ListEmpty ? View.GONE : View.VISIBLE);
            txtNoItems.setVisibility(ListEmpty ? View.VISIBLE : View.GONE);
            sideList.setVisibility(ListEmpty ? View.GONE : View.VISIBLE); // alphbetical indexer
        }

        // Search results come as a flat list, so the side index is hidden in search mode whatever
        // the list holds.
        if (appState.Mode == BrowserMode.bmSearch) {
            sideList.setVisibility(View.GONE);
        }

        // Restores the saved scroll position. The default is 0, and onRestoreInstanceState and a
        // back press out of letter mode set it.
        lvItems.setSelection(firstVisiblePosition);

        // refreshes the searchView when Home button is clicked
        if (toolbarManager != null && !stringInSearchView.equals("") && AppState.getKeyword(false).equals("")) {
            toolbarManager.onRestoreSearchView(stringInSearchView);
        }
        if (toolbarManager != null && stringInSearchView.equals("") && AppState.getKeyword(false).equals("")) {
            toolbarManager.refreshSearchView();
        }
        // With no typed text, focus moves to the empty focus layout so the search field does not
        // take it and open the keyboard.
        if (stringInSearchView.equals("")) {
            linearLayoutFocus.requestFocus();
        }
    }

    private ArrayList<ListItem> getItemList() {
        return itemList;
    }

    private ArrayList<ListItem> createNewItemList() {
        itemList = new ArrayList<>();
        return itemList;
    }

    // Handling search keyword
    private boolean searchHandled(Intent intent) {
        boolean ret = false;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            AppState.SearchExact(false);
            AppState.setKeyword(query);
            appState.Mode = BrowserMode.bmSearch;
            appState.GlobalMode = BrowserMode.bmSearch;
            ret = true;
            searchResultsProcessed = false;
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String query = intent.getDataString();
            AppState.SearchExact(true);
            AppState.setKeyword(query);
            appState.Mode = BrowserMode.bmSearch;
            appState.GlobalMode = BrowserMode.bmSearch;
            ret = true;
            searchResultsProcessed = false;
        }
        return ret;
    }

    /**
     * Only updates the search state. The onResume that follows calls UpdateGui(true), which runs
     * the new query.
     */
    @Override
    public void onNewIntent(Intent intent) {
        searchHandled(intent);
    }

    /**
     * Builds AppState before the content view. For a child level, the extras written by DrillDown
     * through saveTo are loaded here, which is how each nested instance knows its position in the
     * tree.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("mytag", "onCreate");

        // The install's user key, under which TokenService uploads the push token
        if (Settings.LoadValue(this, "firebasekey") == null)
            Settings.SaveValue(this, "firebasekey", FirebaseDatabase.getInstance().getReference().child("EN").child("Users").push().getKey());

        // The token is read only to log whether one exists; nothing else here uses it.
        String token = FirebaseInstanceId.getInstance().getToken();

        if (token != null) {
            Log.d("dbkey: ", "token available");
        }

        // Defaults for each new screen: browse mode and ICD set 9. Favourite is static on
        // AppState, so setting it to 0 also resets it for every other instance.
        try {
            appState = new AppState(this);
            appState.Mode = BrowserMode.bmNormal;
            appState.IcdSet = 9;
            AppState.Favourite = 0;


            Intent incomingIntent = getIntent();
            // A notification ID that matches the products pattern hands a copy of the intent to a
            // worker thread. Its payload extras are then removed from the original, so the later
            // loadFrom does not see them. The copy is made before the removals, and the latch is
            // created before the thread starts, so the worker always finds it.
            if (incomingIntent != null && incomingIntent.hasExtra(FirebaseConsts.NOTIFICATION_KEY)) {
                String testNotifID = incomingIntent.getStringExtra(FirebaseConsts.NOTIFICATION_KEY);
                if (testNotifID != null && Pattern.matches(FirebaseConsts.PRODUCTS_NOTIFICATION_REGEXP, testNotifID)) {
                    Intent intent2pass = new Intent(incomingIntent);
                    if (incomingIntent.hasExtra("Message"))
                        incomingIntent.removeExtra("Message");
                    if (incomingIntent.hasExtra("Header"))
                        incomingIntent.removeExtra("Header");
                    if (incomingIntent.hasExtra(FirebaseConsts.NOTIFICATION_KEY))
                        incomingIntent.removeExtra(FirebaseConsts.NOTIFICATION_KEY);
                    if (incomingIntent.hasExtra("DataPayloadComplete"))
                        incomingIntent.removeExtra("DataPayloadComplete");
                    if (incomingIntent.hasExtra("Buttons"))
                        incomingIntent.removeExtra("Buttons");
                    appReadyLatch = new CountDownLatch(1);
                    new Thread(new FirebaseMessageHandleRunnable(this, intent2pass)).start();
                }
            }

            // Without a search intent, the keyword is cleared and the global mode returns to
            // normal before any level state is loaded from the extras.
            if (!searchHandled(getIntent())) {
                AppState.setKeyword("");
                AppState.SearchExact(false);
                appState.GlobalMode = BrowserMode.bmNormal;

                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    appState.loadFrom(extras);
                }
            }

            super.onCreate(savedInstanceState);

            FacebookSdk.sdkInitialize(getApplicationContext());

            setContentView(R.layout.browser);

            // The support action bar is hidden and emptied; the layout's Toolbar, driven by
            // ToolbarManager, takes its place.
            ActionBar ab = getSupportActionBar();
            // deactivate Support ActionBar
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setTitle(null);
            ab.setIcon(null);
            ab.hide();

            // setStatusBarColor exists only from API 21, so older devices keep the default status
            // bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.SearchManagerBackgroundColorDark));
            }

            // Needs the content view set just above. LoadSources also looks up its container in
            // that view, so the order here matters.
            lvItems = (ListView) findViewById(R.id.lvItems);
            btnIcd9 = null;
            btnIcd10 = null;
            btnIcdBoth = null;
            imgDiv2 = null;
            LoadSources();

            // The side index adapter is created once here but attached to the list only by a
            // forced UpdateGui.
            sideList = (ListView) findViewById(R.id.sideIndex);
            alphabeticalListAdapter = new ArrayAdapter<> (this,
                    R.layout.alphabetical_list_item,
                    alphabeticalList);

            txtNoItems = (TextView) findViewById(R.id.txtNoItems);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // Initialises the AdMob SDK with the app ID from resources, before any banner is requested
        // in PopulateItemsFromCursor.
        MobileAds.initialize(getApplicationContext(), getString(R.string.appID));
        firebaseAnalytics = MedTermsApplication.mFirebaseAnalytics;

        // Firebase Message handling
        if (firebaseMessageReceiver == null)
            firebaseMessageReceiver = new FirebaseMessageReceiver(getThisActivity());


        // In-app billing section
        boolean iabenabled = false;
        // If asking whether in-app billing is available throws, billing is treated as unavailable
        // and billServ stays null.
        try {
            iabenabled = ApplicationProxy.getInstance().getIabAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iabenabled) {
            // 128 stored under "Module" records an earlier ad-free purchase, so ads are reported
            // as disabled before Play answers. The default of 256 means a missing key never
            // matches.
            if (getSharedPreferences("options", MODE_PRIVATE).getInt("Module", 256) == 128) {
                // known info from user preferences
                Storage.getInstance().notifyAdsDisabled();
            }

            // Called when the billing receiver reports that the owned items changed. It queries
            // the inventory again, and if another async billing call is running it only logs.
            billBroadcastListener = new BillingReceiver.IabBroadcastListener() {
                @Override
                public void receivedBroadcast() {
                    // Received a broadcast notification that the inventory of items has changed
                    Log.d(TAG, "Received broadcast notification. Querying inventory.");
                    try {
                        billServ.queryInventoryAsync(mGotInventoryListener);
                    } catch (BillingService.IabAsyncInProgressException e) {
                        Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                    }
                }
            };
            Log.d(TAG, "Creating IAB helper.");
            String base64EncodedPublicKey = "";
            try {
                base64EncodedPublicKey = ApplicationProxy.getInstance().getPublicKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
            billServ = new BillingService(BaseBrowserActivity.this, base64EncodedPublicKey);
            // On finished setup, a failure or a missing service falls back to
            // runEachNthAppStart(false), which checks only the stored preference. On success, the
            // billing receiver is registered, the ad-free item's details are requested, and the
            // inventory is queried.
            if (!billServ.isSetupDone() || billServ == null) {
                billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(BillingResult result) {
                        Log.d(TAG, "Setup finished.");

                        if (!result.isSuccess()) {
                            Log.d(TAG, "Problem setting up in-app billing: " + result);
                            runEachNthAppStart(false);
                            return;
                        }

                        if (billServ == null) {
                            runEachNthAppStart(false);
                            return;
                        }

                        billReceive = new BillingReceiver(billBroadcastListener);
                        registerReceiver(billReceive, new IntentFilter(BillingReceiver.ACTION));

                        Bundle querySkus = null;

                        // Details request in billing API version 3 for one in-app item:
                        // ITEM_ID_LIST holds only the ad-free SKU, and the answer comes back under
                        // DETAILS_LIST.
                        Bundle query_skus = new Bundle();
                        ArrayList<String> query_skus_list = new ArrayList<>();
                        query_skus_list.add(SKU_ADS_FREE);
                        query_skus.putStringArrayList("ITEM_ID_LIST", query_skus_list);

                        try {
                            querySkus = billServ
                                    .getMService()
                                    .getSkuDetails(
                                            3,
                                            getPackageName(),
                                            "inapp",
                                            query_skus);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (NullPointerException er) {
                            er.printStackTrace();
                        }

                        if (querySkus != null) {
                            if (querySkus.containsKey("DETAILS_LIST")) {

                                // The first JSON entry of the answer is parsed as SKUDetails. A
                                // missing list, an empty list or bad JSON is only logged, and
                                // setup still goes on to the inventory query.
                                ArrayList<String> responseList = querySkus
                                        .getStringArrayList("DETAILS_LIST");
                                String device;
                                try {
                                    device = responseList.get(0);
                                    new SKUDetails("inapp", device);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                        runEachNthAppStart(true);
                    }
                });
            }

        }
    }

    /**
     * Reads the stored ad-free flag again. The inventory is queried only when setup succeeded and
     * the preference does not already record the purchase, so a known purchaser skips the query.
     */
    private void runEachNthAppStart(boolean setup_succesful) {
        boolean adsDisableFromPreferences = false;
        if (getSharedPreferences("options", MODE_PRIVATE).getInt("Module", 256) == 128) {
            // known info from user preferences
            adsDisableFromPreferences = true;
            Storage.getInstance().notifyAdsDisabled();
        }
        if (setup_succesful && !adsDisableFromPreferences) {
            try {
                billServ.queryInventoryAsync(mGotInventoryListener);
            } catch (BillingService.IabAsyncInProgressException e) {
                Log.d(TAG, "Error querying inventory. Another async operation in progress.");
            }
        }
    }

    /**
     * The billing receiver is unregistered only if a successful setup registered it, and the ad
     * wrapper exists only if a banner was requested.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billReceive != null)
            unregisterReceiver(billReceive);
        if (mAdProxy != null)
            mAdProxy.onDestroy();
    }

    /**
     * Button 9 or 10 selects that ICD set; any other button selects -1. The open cursor is closed
     * because the set it was queried for no longer applies.
     */
    private void OnClickButton(Button b) {
        if (b == btnIcd9)
            appState.IcdSet = 9;
        else if (b == btnIcd10)
            appState.IcdSet = 10;
        else
            appState.IcdSet = -1;

        FlushCursor();

        if (appState.Mode == BrowserMode.bmNormal && (AppState.IsKeyCodeValid(appState.Section))) {
        }
    }

    /**
     * Clears the keyword, returns the global mode to normal and restores the default ICD set 9.
     * This instance's own Mode is left as it is.
     */
    public void DisableSearchMode() {
        AppState.setKeyword("");
        AppState.SearchExact(false);
        appState.GlobalMode = BrowserMode.bmNormal;
        appState.IcdSet = 9;
        SetAppContentDescription(R.string.app_name);
    }

    /**
     * Checked in priority order: close an open drawer, then reset a search view that shows its
     * back arrow with no keyword, then hide the flags panel. Only after these does a press clear
     * the typed text and keyword and leave the screen, unless letter mode is on, in which case
     * letter mode is undone and the screen stays.
     */
    @Override
    public void onBackPressed() {
        // when hamburger_menu is open, when back button is clicked
        if (browserDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            browserDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (toolbar.findViewById(R.id.ic_arrow_back).getVisibility() == View.VISIBLE && AppState.getKeyword(false).equals("")) {
            toolbarManager.refreshSearchView();
        } else if (toolbarManager.llFlags.getVisibility() == View.VISIBLE) {
            toolbarManager.llFlags.setVisibility(View.GONE);
        } else {
            stringInSearchView = "";
            AppState.setKeyword("");

            if (appState.Mode == BrowserMode.bmSearch) {
                DisableSearchMode();
                finish();
            } else if (isAlphabeticSelected) {
                isAlphabeticSelected = false;
                firstCharacter = "#";
                firstVisiblePosition = 0;
                refreshGUI();
            } else if (appState.Section != 0) {
                finish();
            } else {
                finish();
            }

            SetAppContentDescription(appState.toString());
        }
    }

    /**
     * Copies the current state and overlays the row's keys with the same mapping
     * PopulateItemsFromCursor used: Section is ID1, Subsection ID2, Category ID3, Item ID4, plus
     * Key5, Key6, the code and the name.
     */
    public AppState GetAppStateFromListItem(ListItem item) {
        AppState stateRet = new AppState(appState);
        stateRet.IcdSet = item.getIcdSet();
        stateRet.Category = item.getCategory();
        stateRet.Section = item.getSection();
        stateRet.Subsection = item.getSubsection();
        stateRet.Item = item.getNode();
        stateRet.Key5 = item.getKey5();
        stateRet.Key6 = item.getKey6();
        stateRet.Code = item.getItemKey();
        stateRet.Name = item.getName();
        return stateRet;
    }

    /**
     * Position indexes itemList directly, the same list the adapter shows. A leaf flag of 1 opens
     * details; any other value opens the next level.
     */
    public void DrillDown(int position) {
        ListItem itemSelected = getItemList().get(position);
        DrillDown(itemSelected, itemSelected.getItemLeaf() == 1);
    }

    /**
     * A null or empty URL does nothing. AD is 0 only when adState is DISABLED, so UNKNOWN still
     * asks the viewer for ads. Any exception while building or starting the intent is only
     * printed.
     */
    public static void OpenExternalUrlInAdBrowser(Context context, String url) {
        if (url != null && url.length() != 0) {
            try {
                Intent intent = new Intent(context, AdWebViewer.class);
                intent.putExtra("URL", url);
                int show_advertisement = 1;
                if (Storage.getInstance().adState == AdState.DISABLED) {
                    show_advertisement = 0;
                }
                intent.putExtra("AD", show_advertisement);
                intent.putExtra("APPID_ADMOB", ApplicationProxy.getInstance().getAdNetworkAppId(AdNetworkType.antAdmob));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads NODE_DESC of the row matching the item's ID1 and ID2 and splits it on "|" into
     * description, ICD and group, leaving missing parts empty. StringTokenizer skips empty tokens,
     * so "a||c" gives description "a", ICD "c" and group "". An empty value makes the first
     * nextToken throw, and then no details screen starts.
     */
    private void ShowItemDetails(ListItem item) {
        Intent intent = new Intent(this, DetailsBrowser.class);
        String nodeUrl = item.getItemUrl();
        String nodeName = item.getName();

        try {
            String nodeDesc = "";
            String nodeGroup = "";
            String nodeIcd = "";

            // A local cursor, so the field that PopulateItems owns is left open and untouched.
            Cursor cursor = DatabaseAdapter.Instance().Select(
                    "select " + "NODE_DESC" + " from DATA where ID1 = "
                            + item.getSection() + " AND ID2 = "
                            + item.getSubsection());

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String temp = cursor.getString(0);
                    StringTokenizer tokens = new StringTokenizer(temp, "|");

                    nodeDesc = tokens.nextToken();
                    if (tokens.hasMoreElements())
                        nodeIcd = tokens.nextToken();
                    else
                        nodeIcd = "";

                    if (tokens.hasMoreElements())
                        nodeGroup = tokens.nextToken();
                    else
                        nodeGroup = "";
                }
                cursor.close();
            }

            intent.putExtra("NAME", nodeName);
            intent.putExtra("DESC", nodeDesc);
            intent.putExtra("ICD", nodeIcd);
            intent.putExtra("GROUP", nodeGroup);
            intent.putExtra("URL", nodeUrl);
            int show_advertisement = 1;
            if (Storage.getInstance().adState == AdState.DISABLED) {
                show_advertisement = 0;
            }
            intent.putExtra("AD", show_advertisement);
            intent.putExtra("APPID_ADMOB", ApplicationProxy.getInstance().getAdNetworkAppId(AdNetworkType.antAdmob));
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Starts a new instance of the runtime class, so a subclass drills into itself. The target
     * state goes into the intent through saveTo and is read back in the child's onCreate through
     * loadFrom.
     */
    public void DrillDown(ListItem item, boolean showItemDetails) {

        if (showItemDetails) { // open DetailBrowser
            ShowItemDetails(item);
        } else { // refresh and next list

            Intent intent = new Intent(this, this.getClass());

            AppState appState2go = GetAppStateFromListItem(item);
            appState2go.Mode = BrowserMode.bmNormal;
            appState2go.saveTo(intent);

            this.startActivity(intent);
        }
    }

    /**
     * Doubles each single quote so the keyword stays inside the quoted LIKE literal; for example,
     * O'Neil becomes O''Neil.
     */
    private String ProtectAgainstSqlInject(String input) {
        return input.replace("'", "''");
    }

    /**
     * Browse query. Rows A come from one node type below the current one, NODE_TYPE being 1 +
     * getNodeType(), and are limited by the parent's where clause. With a keyword or favourites, A
     * is joined to type-20 rows B that share A's key prefix up to the distinctive key field, so a
     * parent is listed only if some type-20 row under it matches. DISTINCT then removes the
     * repeats caused by several matches.
     */
    private String PreparePopulationQuery() {
        boolean SearchResult = (AppState.getKeyword(false) != null) ? ((AppState.getKeyword(false).length() > 0)) : false;

        String parentChoiceFilterClauseA = appState.getWhereClause(false, "A");
        String parentChoiceFilterClauseB = appState.getWhereClause(false, "B");

        if (parentChoiceFilterClauseA != null && parentChoiceFilterClauseA.length() > 0)
            parentChoiceFilterClauseA = " and " + parentChoiceFilterClauseA;
        if (parentChoiceFilterClauseB != null && parentChoiceFilterClauseB.length() > 0)
            parentChoiceFilterClauseB = " and " + parentChoiceFilterClauseB;

        int NodeType = 1 + appState.getNodeType();
        String KeyField = appState.getDistinctiveKeyField();


        boolean filteringCriteriaEnabled = (SearchResult || AppState.Favourite == 1);
        String query = "select " + (filteringCriteriaEnabled ? "distinct" : "");
        query += " A.ID1, A.ID2, A.ID3, A.ID4, A.ID5, A.ID6, A.NODE_TYPE, A.NODE_NAME, A.IS_LEAF, A.FAVOURITE, A.URL from DATA A";

        if (filteringCriteriaEnabled) {
            query += " join DATA B on ";
            query += " B.NODE_TYPE = 20 ";

            // Example: a key field of "ID2" joins on ID1 and ID2. A key field outside ID1 to ID6
            // adds no key join beyond B's node type.
            if (KeyField.compareTo("ID1") == 0)
                query += " and A.ID1 = B.ID1";
            else if (KeyField.compareTo("ID2") == 0)
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2";
            else if (KeyField.compareTo("ID3") == 0)
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3";
            else if (KeyField.compareTo("ID4") == 0)
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3 and A.ID4 = B.ID4";
            else if (KeyField.compareTo("ID5") == 0)
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3 and A.ID4 = B.ID4 and A.ID5 = B.ID5";
            else if (KeyField.compareTo("ID6") == 0)
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3 and A.ID4 = B.ID4 and A.ID5 = B.ID5 and A.ID6 = B.ID6";

            query += parentChoiceFilterClauseB;

            if (SearchResult) {
                String keywordTmp = ProtectAgainstSqlInject(AppState.getKeyword(true));

                // Exact search matches names that start with the keyword followed by "|";
                // otherwise the keyword may appear anywhere in B's name.
                if (!AppState.IsExactSearch())
                    query += " and B.NODE_NAME like '%" + keywordTmp + "%'";
                else
                    query += " and B.NODE_NAME like '" + keywordTmp + "|%'";
            }

            if (AppState.Favourite == 1)
                query += " and B.FAVOURITE > 0";
        }

        query += " where A.NODE_TYPE = " + Integer.toString(NodeType) + parentChoiceFilterClauseA;
        query += " order by A.ID1, A.NODE_NAME";

        Log.d("zapytanie", query);

        return query;
    }

    /**
     * Flat query over type-20 rows. Example: favourites with the keyword abc, not exact, with
     * search mode 1 gives "... where FAVOURITE = 2 and (NODE_NAME like '%abc%' and NODE_TYPE = 20)
     * order by ID1, NODE_NAME". In the default mode 2 the inner parentheses group the
     * name-or-description test, so the type condition applies to both. The favourite test here is
     * FAVOURITE = 2, while the browse query uses FAVOURITE > 0.
     */
    private String PrepareFlatResultsQuery(boolean forFavouriteBrowser, boolean forIcd9, boolean forIcd10) {
        boolean SearchResult = (AppState.getKeyword(false) != null) ? ((AppState.getKeyword(false).length() > 0)) : false;

        String query = "select ID1, ID2, ID3, ID4, ID5, ID6, NODE_TYPE, NODE_NAME, IS_LEAF, FAVOURITE, URL from DATA";

        if (forFavouriteBrowser || SearchResult) {
            query += " where ";

            if (forFavouriteBrowser) {
                query += "FAVOURITE = 2";
                if (SearchResult)
                    query += " and ";
            }

            if (SearchResult) {
                String keywordTmp = ProtectAgainstSqlInject(AppState.getKeyword(true));

                if (!AppState.IsExactSearch()) {
                    if (Settings.LoadValue(getApplicationContext(), Settings.SearchMode, 2) == 1) {
                        query += "(NODE_NAME like '%" + keywordTmp + "%'";
                    } else {
                        query += "(( NODE_NAME like '%" + keywordTmp + "%' or NODE_DESC like '%" + keywordTmp + "%')";
                    }
                } else {
                    query += "(NODE_NAME like '" + keywordTmp + "%'";
                }
            }
        }

        // A keyword's condition opens a parenthesis that closes after the type
        if (SearchResult)
            query += " and NODE_TYPE = 20) ";
        else
            query += (forFavouriteBrowser ? " and" : " where") + " NODE_TYPE = 20 ";
        query += " order by ID1, NODE_NAME";

        Log.d("zapytanie", query);

        return query;
    }

    /**
     * The snapshot is taken before the query runs, so UpdateGui(false) compares against the state
     * this list was built from. An SQLException shows a toast and returns, leaving the list views
     * as they were.
     */
    void PopulateItems() {
        prevFavourite = AppState.Favourite;
        prevKeyword = AppState.getKeyword(false);

        String query = "";
        switch (appState.Mode) {
            case bmNormal:
                query = PreparePopulationQuery();
                break;
            case bmFavourite:
                query = PrepareFlatResultsQuery(true, appState.IcdSet == 9, appState.IcdSet == 10);
                break;
            case bmSearch:
                query = PrepareFlatResultsQuery(false, appState.IcdSet == 9, appState.IcdSet == 10);
                break;
        }

        cursor = null;
        try {
            // The previous cursor is closed before the new query replaces it.
            FlushCursor();
            cursor = DatabaseAdapter.Instance().Select(query); // SQLException
        } catch (SQLException sqle) {

            Toast.makeText(getApplicationContext(), sqle.toString(), Toast.LENGTH_SHORT).show();
            return;
        }


        ListView lvItems = (ListView) findViewById(R.id.lvItems);

        // ListView is empty?
        if (cursor == null || !(cursor.moveToFirst())) {
            if (cursor != null)
                cursor.close();
            lvItems.setVisibility(View.GONE);
            txtNoItems.setVisibility(View.VISIBLE);
            sideList.setVisibility(View.GONE); // alpahbetical indexer
            handleNoResultsFromSearch();
        } else {
            lvItems.setVisibility(View.VISIBLE);
            txtNoItems.setVisibility(View.GONE);
            sideList.setVisibility(View.VISIBLE); // alpahbetical indexer

            PopulateItemsFromCursor(false);
        }
    }

    /**
     * Closing and nulling together makes repeated calls harmless.
     */
    private void FlushCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Precondition: the cursor already sits on its first row; the do-while reads that row before
     * moveToNext, so none is skipped. A missing column gives index -1 and getInt throws; the catch
     * then shows the toast only if some index is negative. With continueLoading false, the adapter
     * is bound and the cursor stays open until the next flush; with true, it is closed at once.
     */
    private void PopulateItemsFromCursor(boolean continueLoading) {

        int NameColumn = -1;
        int NodeType = -1;
        int LeafColumn = -1;
        int FavouriteColumn = -1;
        int keyCol1 = -1;
        int keyCol2 = -1;
        int keyCol3 = -1;
        int keyCol4 = -1;
        int keyCol5 = -1;
        int keyCol6 = -1;

        try {


            if (cursor != null) {

                NameColumn = cursor.getColumnIndex("NODE_NAME");
                NodeType = cursor.getColumnIndex("NODE_TYPE");
                LeafColumn = cursor.getColumnIndex("IS_LEAF");
                FavouriteColumn = cursor.getColumnIndex("FAVOURITE");
                keyCol1 = cursor.getColumnIndex("ID1");
                keyCol2 = cursor.getColumnIndex("ID2");
                keyCol3 = cursor.getColumnIndex("ID3");
                keyCol4 = cursor.getColumnIndex("ID4");
                keyCol5 = cursor.getColumnIndex("ID5");
                keyCol6 = cursor.getColumnIndex("ID6");
                int NodeUrl = cursor.getColumnIndex("URL");
                do {
                    ListItem item = new ListItem();

                    item.setSection(cursor.getInt(keyCol1));
                    item.setSubsection(cursor.getInt(keyCol2));
                    item.setCategory(cursor.getInt(keyCol3));
                    item.setNode(cursor.getInt(keyCol4));
                    item.setKey5(cursor.getInt(keyCol5));
                    item.setKey6(cursor.getInt(keyCol6));
                    item.setNodeType(cursor.getInt(NodeType));
                    item.setItemUrl(cursor.getString(NodeUrl));
                    item.setKeyAndName(cursor.getString(NameColumn));
                    item.setItemLeaf(cursor.getInt(LeafColumn));
                    item.setIsFavourite(cursor.getInt(FavouriteColumn));


                    getItemList().add(item);

                } while (cursor.moveToNext());

                if (!continueLoading) {
                    ListItemArrayAdapter primary = new ListItemArrayAdapter(this, R.layout.list_item, getItemList());
                    lvItems.setAdapter(primary);
                    // Once ads are disabled, showAd latches to 0. A banner is added only while it
                    // is still 1 and OfflineAdManager reports an internet connection.
                    if (Storage.getInstance().adState == AdState.DISABLED) {
                        showAd = 0;
                    }
                    if (showAd == 1) {
                        offlineAdMgr = new OfflineAdManager(this);
                        if (offlineAdMgr.CheckInternet()) {
                            //load ad
                            try {
                                mAdProxy = new AdMobWrapper(
                                        this,
                                        ApplicationProxy.getInstance().getAdNetworkAppId(AdNetworkType.antAdmob)
                                );
                                mAdProxy.addBanner((ViewGroup) findViewById(R.id.frameAd));
                            } catch (Exception e) {
                                DebugTools.debugToast(this, e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    FlushCursor();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (NameColumn < 0 || NodeType < 0 || LeafColumn < 0 || FavouriteColumn < 0 || keyCol1 < 0 || keyCol2 < 0 || keyCol3 < 0 || keyCol4 < 0 || keyCol5 < 0 || keyCol6 < 0) {
                Toast.makeText(this, "Item population failed - column names case are bad!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Forces a rebuild and then sets the title. In browse mode the second call overrides the
     * first.
     */
    public void refreshContent() {
        UpdateGui(true);

        if (appState.Mode == BrowserMode.bmNormal) {
            SetAppContentDescription(R.string.app_name);
            SetAppContentDescription(appState.toString());
        } else {
            SetAppContentDescription(R.string.title_search_results);
        }
    }

    /**
     * Flags are kept in this activity's own preferences under "ShowDlg" plus the ID, for example
     * "ShowDlg5". A missing key counts as visible.
     */
    private boolean EndDialogVisible(int dlgId) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean visible = prefs.getBoolean("ShowDlg" + dlgId, true);
        return visible;
    }

    /**
     * Writes the hidden flag with commit, so it is stored before the method returns.
     */
    private void EndDialogHide(int dlgId) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowDlg" + dlgId, false);
        editor.commit();
    }

    /**
     * Reuses the user-experience layout with its checkbox and banner hidden. Yes opens the billing
     * screen and then dismisses the dialog; No only dismisses it.
     */
    private Dialog createPurchaseEncouragingDialog(AlertDialog.Builder builder, int messageId) {
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup group = (ViewGroup) findViewById(R.id.layoutDlg);
        View layout = factory.inflate(R.layout.dlguserexp, group);

        final TextView btnYes = (TextView) layout.findViewById(R.id.btnYes);
        final TextView btnNo = (TextView) layout.findViewById(R.id.btnNo);
        final CheckBox checkNoMore = (CheckBox) layout.findViewById(R.id.checkNoMore);
        checkNoMore.setVisibility(View.GONE);

        final TextView promoText = (TextView) layout.findViewById(R.id.txtPromoText);
        ImageView promoImage = (ImageView) layout.findViewById(R.id.imgBanner);
        promoImage.setVisibility(View.GONE);

        promoText.setText(messageId);
        promoImage.setImageResource(R.drawable.ic_launcher);

        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuManager.OpenBillingActivity(BaseBrowserActivity.this);
                alertDialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }

    /**
     * Serves the legacy showDialog IDs. Only the disclaimer and the about IDs build a dialog; any
     * other ID returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {

        Dialog dlg = null;

        switch (id) {
            case DLG_MEDICAL_DISCLAIMER: {
                dlg = new DisclaimerDialog(this);
                break;
            }
            case DLG_ABOUT: {
                dlg = new AboutDialog(this);
                break;
            }
        }

        return dlg;
    }

    /**
     * Sets the shared flag back to true after a query returns nothing; searchHandled sets it false
     * on each new search.
     */
    private void handleNoResultsFromSearch() {
        if (!searchResultsProcessed) {
            searchResultsProcessed = true;
        }
    }

    static final int DLG_PREMIUM_VERSION_PURCHASE_1 = 5;
    static final int DLG_PREMIUM_VERSION_PURCHASE_2 = 6;
    static final int DLG_ABOUT = 7;
    static final int DLG_MEDICAL_DISCLAIMER = 8;
    /**
     * The only SKU this class queries, buys or consumes; the inventory and purchase listeners
     * compare against it.
     */
    static final String SKU_ADS_FREE = "eu.ixtetro.option.adfree";
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult forwards results with this code
     * to the billing service.
     */
    static final int RC_REQUEST = 45454;

    /**
     * Created in onCreate only when billing is reported available. billReceive is set only after a
     * successful setup.
     */
    BillingService billServ;
    BillingReceiver.IabBroadcastListener billBroadcastListener;
    BillingReceiver billReceive;


    /**
     * If setup is not done, this call only runs setup and queries the inventory, and the purchase
     * flow starts on a later call. Once setup is done, it launches the purchase flow with an empty
     * payload; the result reaches purchaseFinishedListener through onActivityResult.
     */
    public void initiatePremiumPurchaseProcess() { // called from Menu Manager

        Log.d(TAG, "Inicjalizacja mikroplatnosci");

        if (!billServ.isSetupDone() || billServ == null) {
            billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(BillingResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d(TAG, "Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billServ == null) return;

                    billReceive = new BillingReceiver(billBroadcastListener);
                    registerReceiver(billReceive, new IntentFilter(BillingReceiver.ACTION));

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    try {
                        billServ.queryInventoryAsync(mGotInventoryListener);
                        Log.d(TAG, "mGotInventoryListener z setupu");
                    } catch (BillingService.IabAsyncInProgressException e) {
                        Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
        else
        {
            String payload = "";
            try {
                billServ.launchPurchaseFlow(getThisActivity(), BaseBrowserActivity.SKU_ADS_FREE, RC_REQUEST, purchaseFinishedListener, payload);
            } catch (BillingService.IabAsyncInProgressException e1) {
                Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingService.QueryInventoryFinishedListener mGotInventoryListener = new BillingService.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(BillingResult result, InAppItems inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billServ == null) {
                Storage.getInstance().adState = AdState.ENABLED;
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                Storage.getInstance().adState = AdState.ENABLED;
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Do we have to disable ads?
            Purchase adsFreePurchase = null;
            if (inventory.getPurchase(SKU_ADS_FREE) != null) {

                adsFreePurchase = inventory.getPurchase(SKU_ADS_FREE);

                Log.d("zakupy", "Get purchase zwrocilo wartosc niepusta");
                //sprawdzam czy token moe jest wykorzystywany
                if (inventory.getPurchase(SKU_ADS_FREE).getToken() != null) {
                    tokenToErase = inventory.getPurchase(SKU_ADS_FREE).getToken();


                    if (consumeOrder) {
                        consumeOrder = false;
                        int response = 0;
                        try {
                            response = billServ.getMService()
                                    .consumePurchase(3, getPackageName(),
                                            tokenToErase);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (response == 0) {
                            Log.d(TAG, "Successfully consumed sku: ");
                        } else {
                            Log.d(TAG, "Error consuming consuming sku ");
                        }
                    }

                }
            } else
                Log.d("zakupy", "Get purchase zwrocilo wartosc pusta");


            // Check for ads
            isAdsFree = (adsFreePurchase != null && verifyDeveloperPayload(adsFreePurchase));
            if (isAdsFree) {
                Log.d(TAG, "Wylaczenie reklam na podstawie informacji z google play");
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                Storage.getInstance().notifyAdsDisabled();
            } else {
                Storage.getInstance().adState = AdState.ENABLED;
                SharedPreferences prefs = getSharedPreferences("options", 0);
                int counter = prefs.getInt(START_COUNTER, 0);

                SharedPreferences.Editor edit = prefs.edit();
                int temp = counter;
                edit.putInt(START_COUNTER, ++temp);
                edit.commit();
            }
            Log.d(TAG, "App is " + (isAdsFree ? "ADS FREE" : "NOT ADS FREE"));
        }


    };
    /**
     * A failure or a failed payload check returns with nothing changed. Only the ad-free SKU
     * stores 128, reports ads disabled and removes ads at once, before the next resume.
     */
    BillingService.OnIabPurchaseFinishedListener purchaseFinishedListener = new BillingService.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billServ == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals(SKU_ADS_FREE)) {
                // bought ads
                Log.d(TAG, "Wylaczenie reklam po sfinalizowaniu transakcji");
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                Storage.getInstance().notifyAdsDisabled();
                DisableAds();
            }

        }
    };

    /**
     * Removes the purchase entry from the shared menu if it is there, hides the drawer's buy
     * button, and forces a rebuild so PopulateItemsFromCursor reads the new ad state.
     * btnBuyPremium is assigned only by a forced UpdateGui.
     */
    private void DisableAds() {
        if (MenuManager.menuReference != null
                && MenuManager.menuReference.findItem(R.id.itemInAppPurchase) != null) {
            MenuManager.menuReference.removeItem(R.id.itemInAppPurchase);
        }
        btnBuyPremium.setVisibility(View.GONE);
        UpdateGui(true);
    }

    public void SetAppContentDescription(int msgId) {
    }

    public void SetAppContentDescription(String msgText) {
    }

    /**
     * Gives IMenuManager and the drawer listeners this activity as the context they use.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    public BaseBrowserActivity getThisActivity() {
        return this;
    }

    LinearLayout llParent;

    private boolean checkPlayServices() {
        return true;
    }

    private void showErrorDialog(int code) {
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        /* Purchase authenticity could be verified here, e.g. by checking the developer payload on a server.
        Currently every purchase is accepted. */

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        try {
            if (requestCode == RC_REQUEST) {

                Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

                if (billServ == null) {
                    return;
                }

                if (!billServ.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);

                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
            } else if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                    finish();
                }

            } else {
                if (ApplicationProxy.getInstance().getIabAvailable()) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only DISABLED counts as ad-free here, so UNKNOWN shows the buy option. onResume invalidates
     * the menu, so this runs again after the billing state changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean adsfree = (Storage.getInstance().adState == AdState.DISABLED);
        if (adsfree) {
            HamburgerManager.checkBtnBuyPremium(btnBuyPremium, true);
            return MenuManager.onCreateOptionsMenu(this, menu, true);
        } else {
            HamburgerManager.checkBtnBuyPremium(btnBuyPremium, false);
            return MenuManager.onCreateOptionsMenu(this, menu, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.onOptionsItemSelected(this, item);
    }

    /**
     * Callback through which MenuManager asks the screen to reload.
     */
    @Override
    public void refreshGUI() {
        refreshContent();
    }

    // hamburger navigation variables
    DrawerLayout browserDrawerLayout;
    Toolbar toolbar;
    ToolbarManager toolbarManager;
    ImageView iconReportHamburger;
    ImageView iconRecommendHamburger;
    ImageView iconPrivatyPolicyHamburger;
    ImageView iconDisclaimerHamburger;
    ImageView collapseArrow;
    ImageView expandArrow;

    TextView labelReportHamburger;
    TextView labelRecommendHamburger;
    TextView labelPrivatyPolicyHamburger;
    TextView labelDisclaimerHamburger;
    TextView licenseLabel;
    TextView ipixLabel;

    LinearLayout linearLayoutFocus;
    LinearLayout llSources;
    Button btnBuyPremium;
    Button btnIcd9;
    Button btnIcd10;
    Button btnIcdBoth;
    LikeView likeView;

    // variable connected with alphabetical indexer
    String itemFromAlphabeticIndexer;

    // OfflineAdManager
    OfflineAdManager offlineAdMgr = null;

    /**
     * Listener called when an item of hamburger_layout is clicked
     */
    public View.OnClickListener HamburgerLabelsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == labelReportHamburger || (v == iconReportHamburger)) {

                Intent i = new Intent(Intent.ACTION_SEND);
                String[] adressList = {getResources().getString(R.string.ipixSCEmailAddress)};
                i.putExtra(Intent.EXTRA_EMAIL, adressList);
                i.putExtra(Intent.EXTRA_SUBJECT, "MedTerm" + getLanguageShortcut().toUpperCase());
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "Send email"));
            }

            if (v == labelRecommendHamburger || (v == iconRecommendHamburger)) {

                OpenAppPage(R.string.dialog_userexp_link2);
            }

            if (v == labelPrivatyPolicyHamburger || (v == iconPrivatyPolicyHamburger)) {

                OpenAppPage(R.string.url_privacy_policy);
            }

            if (v == labelDisclaimerHamburger || (v == iconDisclaimerHamburger)) {

                showDialog(DLG_MEDICAL_DISCLAIMER);
            }

            if (v == btnBuyPremium) {

                MenuManager.OpenBillingActivity(getActivity());
            }

            // A visible collapse arrow means the sources list is open. A click swaps both arrows
            // and shows or hides llParent, which LoadSources filled.
            if (v == llSources) {
                if (collapseArrow.getVisibility() == View.VISIBLE) {
                    llParent.setVisibility(View.GONE);

                    expandArrow.setVisibility(View.VISIBLE);
                    collapseArrow.setVisibility(View.GONE);
                } else {
                    llParent.setVisibility(View.VISIBLE);

                    expandArrow.setVisibility(View.GONE);
                    collapseArrow.setVisibility(View.VISIBLE);
                }
            }

            if (v == licenseLabel) {
                OpenAppPage(R.string.url_licence);
            }

            if (v == ipixLabel) {
                OpenAppPage(R.string.url_ipix);
            }
        }
    };

    /**
     * Hides the soft keyboard from the currently focused view each time the window gains or loses
     * focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("mytag", getCurrentFocus().toString());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * save variable when screen changes orientation
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Scroll position, the flags panel state and the draft search text are captured just
        // before saving.
        firstVisiblePosition = lvItems.getFirstVisiblePosition();

        if (toolbarManager.llFlags.getVisibility() == View.VISIBLE) {
            isVisibleFlags = true;
        } else {
            isVisibleFlags = false;
        }

        // if no search keyword is active, keep the text typed in the searchView
        if (AppState.getKeyword(false).equals("")) {
            stringInSearchView = toolbarManager.getSearchView().getQuery().toString();
        }

        /**
         * firstVisiblePosition - the first visible item on the listView
         * isAlphabeticSelected - if alphabetical index was used for searching
         * firstCharacter - if location changed or Home button clicked, activity should go to alphabetical letter that was used for search
         */
        outState.putInt("position", firstVisiblePosition);
        outState.putBoolean("isAlphabeticSelected", isAlphabeticSelected);
        outState.putString("firstCharacter", firstCharacter);
        outState.putString("stringInSearchView", stringInSearchView);
        outState.putBoolean("isVisibleFlags", isVisibleFlags);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        firstVisiblePosition = savedInstanceState.getInt("position");
        isAlphabeticSelected = savedInstanceState.getBoolean("isAlphabeticSelected");
        firstCharacter = savedInstanceState.getString("firstCharacter");
        stringInSearchView = savedInstanceState.getString("stringInSearchView");
        isVisibleFlags = savedInstanceState.getBoolean("isVisibleFlags");
    }



    // Opens web pages for hammburger_menu
    public void OpenAppPage(int linkUrlResourceId) {
        String urlAddress = getResources().getString(linkUrlResourceId);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlAddress));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Pairs URL and title resources by index, seven of each. An entry whose URL resource is empty
     * is skipped. Each button stores its URL in its tag, shows its title underlined over the whole
     * length, and opens the URL from the application context, which needs FLAG_ACTIVITY_NEW_TASK
     * because that context is not an activity.
     */
    private void LoadSources() {
        llParent = (LinearLayout) findViewById(R.id.layoutSources);
        LayoutInflater inflater = getLayoutInflater();

        try {
            int[] webAddress = {
                    R.string.url_source_val1,
                    R.string.url_source_val2,
                    R.string.url_source_val3,
                    R.string.url_source_val4,
                    R.string.url_source_val5,
                    R.string.url_source_val6,
                    R.string.url_source_val7};
            int[] webAddressTitle = {
                    R.string.url_source_desc1,
                    R.string.url_source_desc2,
                    R.string.url_source_desc3,
                    R.string.url_source_desc4,
                    R.string.url_source_desc5,
                    R.string.url_source_desc6,
                    R.string.url_source_desc7};


            for (int i = 0; i < webAddress.length; i++) {

                String url = getApplicationContext().getString(webAddress[i]);
                String name = getApplicationContext().getString(webAddressTitle[i]);

                if (url.length() > 0) {
                    SpannableString urlUnderlined = new SpannableString(name);
                    urlUnderlined.setSpan(new UnderlineSpan(), 0, urlUnderlined.length(), 0);

                    // Inflated with attachToRoot false so that the layout parameters of llParent
                    // apply; the row is then added explicitly.
                    View item2Add = inflater.inflate(R.layout.websource_item, llParent, false);
                    Button btn = (Button) (item2Add.findViewById(R.id.btnItem));
                    btn.setText(urlUnderlined);
                    btn.setTag(url);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(v.getTag().toString()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(intent);
                            } catch (Exception e) {
                                DebugTools.debugDialog(getApplicationContext(), e.getMessage());
                            }
                        }
                    });
                    llParent.addView(item2Add);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugTools.debugLog(getApplicationContext(), e.getMessage());
        }
    }

    /**
     * Asks the package manager for the Facebook app package; NameNotFoundException means it is not
     * installed.
     */
    public boolean isFacebookInstalled() {
        boolean isFacebookInstalled = false;

        try {
            getApplicationContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            isFacebookInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isFacebookInstalled = false;
        }

        return isFacebookInstalled;
    }

    /**
     * Static class with a weak reference, so a registered receiver does not keep a finished
     * activity in memory. The status is read under the same guard that onResume and onPause write,
     * and the dialog is shown only while it is RUNNING and the broadcast carries extras.
     */
    public static class FirebaseMessageReceiver extends BroadcastReceiver {
        public final static String ACTION = "eu.ixtetro.LexMed.FIREBASE_MESSAGE_RECEIVER";

        private final WeakReference<BaseBrowserActivity> parentActivityRef;

        public FirebaseMessageReceiver(BaseBrowserActivity par) {
            parentActivityRef = new WeakReference<>(par);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION)) {
                BaseBrowserActivity parent = parentActivityRef.get();
                if (parent != null) {
                    boolean showDlg = false;
                    synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
                        if (Storage.getInstance().baseBrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING) {
                            showDlg = true;
                        }
                    }
                    if (showDlg) {
                        if (intent.getExtras() != null) {

                            parent.showProductsDialog(intent.getExtras());
                        }
                    }
                }
            }
        }
    }

    /**
     * Worker that turns a product notification into a broadcast. It runs only with a notification
     * ID and a DataPayloadComplete extra. The fields written by database callbacks are read only
     * after latch.await, and CountDownLatch makes those writes visible to this thread.
     */
    private static class FirebaseMessageHandleRunnable implements Runnable {

        private final WeakReference<BaseBrowserActivity> parentActivityRef;
        private Intent incomingIntent = null;
        private Bundle incomingExtras = null;
        private String notificationID = null;
        private DataSnapshot dataSnapshot = null;
        private CountDownLatch latch = null;
        private String message = null;
        private String header = null;
        private List<NotificationHandleService.Button> buttonsList = null;

        private boolean error = false;

        public FirebaseMessageHandleRunnable(BaseBrowserActivity par, Intent incomInt) {
            parentActivityRef = new WeakReference<>(par);
            incomingIntent = incomInt;
        }

        @Override
        public void run() {

            incomingExtras = incomingIntent.getExtras();
            if (incomingExtras != null && incomingExtras.containsKey(FirebaseConsts.NOTIFICATION_KEY)) {
                notificationID = incomingExtras.getString(FirebaseConsts.NOTIFICATION_KEY);

                Log.d("Problem10", "Ustalenie ID");

            }
            if (notificationID != null && incomingExtras != null && incomingExtras.containsKey("DataPayloadComplete"))
            {
                Log.d("Problem10","Tutaj1");
                latch = new CountDownLatch(1);
                error = false;
                // "false" means the payload must be fetched from Notifications by NotificationID
                // with a single read, using its first child. Any other value counts the latch down
                // at once and uses the intent extras. A result that exists but has no children
                // leaves dataSnapshot null without an error, so the extras are used instead.
                if (incomingExtras.getString("DataPayloadComplete").equals("false")) {
                    Log.d("problem0","datapay false");
                    FirebaseDatabase.getInstance().getReference().child("Notifications").orderByChild("NotificationID").equalTo(notificationID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot ds) {
                            Log.d("problem0","ondatachange");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ds != null) {

                                        if (ds.exists()) {
                                            for (DataSnapshot snap : ds.getChildren()) {
                                                dataSnapshot = snap;
                                                break;
                                            }
                                        } else {
                                            error = true;
                                        }
                                    } else {
                                        error = true;
                                    }
                                    latch.countDown();
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    error = true;
                                    latch.countDown();
                                }
                            }).start();
                        }
                    });
                } else {
                    latch.countDown();
                }

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean exceptionCaught = false;

                Log.d("problem0", "dataSnapShot " +dataSnapshot );
                if (dataSnapshot != null && !error) {
                    Log.d("problem0", "datasnapshot message: " + (String) dataSnapshot.child("Message").getValue());
                    message = (String) dataSnapshot.child("Message").getValue();
                    if (dataSnapshot.hasChild("Header"))
                        header = (String) dataSnapshot.child("Header").getValue();
                    if (dataSnapshot.hasChild("Buttons")) {
                        buttonsList = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.child("Buttons").getChildren()) {
                            buttonsList.add(new NotificationHandleService.Button((String) child.child("Label").getValue(), (String) child.child("URL").getValue()));
                        }
                    }
                } else {
                    if (!error) {
                        message = incomingExtras.getString("Message");
                        if (incomingExtras.containsKey("Header"))
                            header = incomingExtras.getString("Header");
                        // Buttons arrive as a JSON object of objects, each with Label and URL. For
                        // example, {"b1":{"Label":"Open","URL":"u"}} gives one button. Bad JSON
                        // skips the broadcast.
                        if (incomingExtras.containsKey("Buttons"))
                            try {
                                JSONObject jsonObject = new JSONObject(incomingExtras.getString("Buttons"));
                                Iterator<String> iter = jsonObject.keys();
                                buttonsList = new ArrayList<>();
                                while (iter.hasNext()) {
                                    JSONObject button = jsonObject.getJSONObject(iter.next());
                                    buttonsList.add(new NotificationHandleService.Button(button.getString("Label"), button.getString("URL")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                exceptionCaught = true;
                            }
                    }
                }

                // Header becomes "" when it is missing, and buttons are packed as nested bundles
                // Button0 to ButtonN-1. A notification without buttons is dropped. The broadcast
                // is sent only after the parent's appReadyLatch is released, and only if the
                // parent still exists.
                if (!exceptionCaught && !error) {
                    boolean missingData = false;
                    Bundle notifBundle = new Bundle();
                    notifBundle.putString(FirebaseConsts.NOTIFICATION_KEY, notificationID);
                    notifBundle.putString("DataPayloadComplete", incomingExtras.getString("DataPayloadComplete"));
                    notifBundle.putString("Message", message);
                    if (header == null || header.isEmpty())
                        notifBundle.putString("Header", "");
                    else
                        notifBundle.putString("Header", header);
                    if (buttonsList == null || buttonsList.isEmpty()) {
                        missingData = true;
                    } else {
                        Bundle buttonsBundle = new Bundle();
                        for (int i = 0; i < buttonsList.size(); ++i) {
                            Bundle singleButton = new Bundle();
                            singleButton.putString("Label", buttonsList.get(i).label);
                            singleButton.putString("URL", buttonsList.get(i).URL);
                            buttonsBundle.putBundle("Button" + i, singleButton);
                        }
                        notifBundle.putBundle("Buttons", buttonsBundle);
                    }
                    if (!missingData) {
                        BaseBrowserActivity parent = parentActivityRef.get();
                        if (parent != null && parent.appReadyLatch != null) {
                            try {
                                Log.d("Problem10", "Bede czekal na ostateczne odpalenie sie aplikacji");
                                parent.appReadyLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d("Problem10", "Kompletnie odpalona aplikacja zwolnila latcha, zlecam wyswietlenie okienka");
                            Intent intent = new Intent(FirebaseMessageReceiver.ACTION);
                            intent.putExtras(notifBundle);
                            parent.sendBroadcast(intent);
                        }
                    }
                }


            }
        }
    }

    /**
     * Removes a products dialog still attached under the same tag before showing the new one, and
     * passes the notification bundle to it as its arguments.
     */
    private void showProductsDialog(Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();

        // Make sure the dialog isn't already there
        Fragment frag = fm.findFragmentByTag("products_dialog_fragment");
        if (frag != null) {
            fm.beginTransaction().remove(frag).commit();
        }

        // Create and show the dialog
        ProductsDlg dialog = new ProductsDlg();
        dialog.setArguments(bundle);
        dialog.show(fm, "products_dialog_fragment");
    }

}
