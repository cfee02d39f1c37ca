/*
 * Configures the browser activity's toolbar. It holds a search view stripped of its icons,
 * hamburger and back buttons, two buttons toggling between abbreviation-only and
 * abbreviation-and-name search, and a language button that shows or hides a row of flags for the
 * other languages. The constructor loads the saved search mode, binds the views and picks an idle
 * layout for an empty keyword or a results layout otherwise. One click listener serves all the
 * buttons, while turnOnSearchView and refreshSearchView switch between the editing and idle
 * states. The mode lives in the static searchAbbrevOnly, saved through Settings.
 */
package eu.ixtetro.LexMed;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.ixtetro.LexMed.AppTools.Settings;

import java.util.ArrayList;

/**
 * Holds the toolbar's views for one activity. host supplies the activity and refreshGUI, and
 * baseBrowserActivity supplies the side list, the flag views and the shared search text.
 */
public class ToolbarManager {

    IMenuManager host;
    BaseBrowserActivity baseBrowserActivity;
    View searchPlate;
    View submitArea;
    ImageView mCloseButton;
    ImageView voiceIcon;
    ImageButton btnToShowHamburger;
    ImageButton btnArrowBack;
    ImageButton btnSearchAll;
    ImageButton btnSearchTitle;
    ImageButton btnLangVersion;
    LanguageListHorizontalAdapter horizontalAdapter;
    RecyclerView horizontalRecyclerView;
    SearchView searchView;
    DrawerLayout browserDrawerLayout;
    EditText searchEditText;
    TextView textViewFoundWord;
    LinearLayout llFlags;
    ArrayList<String> listOfIcons;
    Activity activity;
    /**
     * True for abbreviation-only search, stored by Settings as 1, with 2 for
     * abbreviation-and-name. Being static, every instance sees the same mode.
     */
    public static boolean searchAbbrevOnly;
    /**
     * Static, so it refers to the row found by the most recently built instance.
     */
    static RelativeLayout rlHorizontalListOfFlags;

    public SearchView getSearchView() {
        return searchView;
    }

    public ToolbarManager(IMenuManager host, Toolbar toolbar, DrawerLayout drawerLayout,
                          BaseBrowserActivity baseBrowserActivity) {
        activity = host.getActivity();
        this.host = host;
        this.baseBrowserActivity = baseBrowserActivity;

        // Loading must come before the save, since setSearchModeState writes back the value just
        // read. This normalises the stored mode: a stored 3 loads as false and is saved back as 2.
        ToolbarManager.loadToggleMode(activity);
        setSearchModeState(activity);

        this.btnToShowHamburger = (ImageButton) toolbar.findViewById(R.id.ic_hamburger);
        this.btnArrowBack = (ImageButton) toolbar.findViewById(R.id.ic_arrow_back);
        this.btnSearchAll = (ImageButton) toolbar.findViewById(R.id.btn_SearchModeAll);
        this.btnSearchTitle = (ImageButton) toolbar.findViewById(R.id.btn_SearchModeTitle);
        this.browserDrawerLayout = drawerLayout;
        this.btnLangVersion = (ImageButton) toolbar.findViewById(R.id.btn_LangVersion);

        this.setBtnLangVersion(this.btnLangVersion);

        // The flag list leaves out the current UI language, so when that language is one of the
        // ten listed it holds nine names.
        this.listOfIcons = this.getAllIcons();

        this.llFlags = (LinearLayout) baseBrowserActivity.findViewById(R.id.linearLayoutFlags);
        rlHorizontalListOfFlags = (RelativeLayout) baseBrowserActivity.findViewById(R.id.horizontalLinearLayout);

        // Sets the flag row to the display width so the horizontal list spans the screen.
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        rlHorizontalListOfFlags.getLayoutParams().width = width;
        rlHorizontalListOfFlags.requestLayout();

        // The flags start open or closed as the activity recorded them.
        if(baseBrowserActivity.isVisibleFlags)
            this.llFlags.setVisibility(View.VISIBLE);
        else
            this.llFlags.setVisibility(View.GONE);

        this.horizontalRecyclerView = (RecyclerView) baseBrowserActivity.findViewById(R.id.horizontalRecyclerView);
        this.horizontalAdapter = new LanguageListHorizontalAdapter(this.listOfIcons, this.activity);

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);

        this.horizontalRecyclerView.setLayoutManager(horizontalLayoutManager);
        this.horizontalRecyclerView.setAdapter(this.horizontalAdapter);

        SearchManager searchManager = (SearchManager) this.activity.getSystemService(Context.SEARCH_SERVICE);
        this.searchView = (SearchView) toolbar.findViewById(R.id.searchViewToolbar);
        this.textViewFoundWord = (TextView) toolbar.findViewById(R.id.TextViewToolbarFoundWord);

        // The plate and submit area take the toolbar colour. The magnifier, voice and close icons
        // are both hidden and stripped of their drawables, so they stay blank even if the
        // SearchView shows them again until turnOnSearchView sets images.
        this.searchPlate = searchView.findViewById(R.id.search_plate);
        this.searchPlate.setBackgroundColor(this.activity.getResources().getColor(R.color.materialMainColor));
        ImageView searchIcon = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        this.submitArea = searchView.findViewById(R.id.submit_area);
        this.submitArea.setBackgroundColor(this.activity.getResources().getColor(R.color.materialMainColor));
        this.submitArea.setActivated(false);
        this.submitArea.setVisibility(View.GONE);

        this.searchEditText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // The field starts with the stored keyword but inactive and without a cursor;
        // turnOnSearchView makes it editable.
        this.searchEditText.setText(AppState.getKeyword(false));
        this.searchEditText.setHintTextColor(this.activity.getResources().getColor(R.color.SearchManagerFontColor));
        this.searchEditText.setTextColor(this.activity.getResources().getColor(R.color.SearchManagerFontColor));
        this.searchEditText.setActivated(false);
        this.searchEditText.setCursorVisible(false);

        this.voiceIcon = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_voice_btn);
        this.voiceIcon.setVisibility(View.GONE);
        this.voiceIcon.setImageDrawable(null);

        this.mCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        this.mCloseButton.setVisibility(View.GONE);
        this.mCloseButton.setImageDrawable(null);

        // Submitted queries go to the searchable configuration of this activity's component.
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.activity.getComponentName()));
        this.searchView.setIconifiedByDefault(false);
        this.searchView.requestFocus();

        // An empty keyword gives the idle state with hamburger, language button and side list.
        // Otherwise the results state replaces the search field with a title and shows the back
        // arrow.
        if (AppState.getKeyword( false).equals("")) {
            this.btnArrowBack.setVisibility(View.GONE);
            this.btnToShowHamburger.setVisibility(View.VISIBLE);
            this.btnSearchAll.setVisibility(View.GONE);
            this.btnSearchTitle.setVisibility(View.GONE);
            this.btnLangVersion.setVisibility(View.VISIBLE);
            baseBrowserActivity.sideList.setVisibility(View.VISIBLE);
            this.textViewFoundWord.setVisibility(View.GONE);
            this.searchView.setVisibility(View.VISIBLE);
        } else {

            this.btnArrowBack.setVisibility(View.VISIBLE);
            this.btnToShowHamburger.setVisibility(View.GONE);
            baseBrowserActivity.sideList.setVisibility(View.GONE);
            this.textViewFoundWord.setVisibility(View.VISIBLE);
            // Example: keyword abc shows as the localised results title, a colon, a space and abc.
            this.textViewFoundWord.setText(this.activity.getResources().getString(R.string.title_search_results)+ ": " + AppState.getKeyword( false));
            this.searchView.setVisibility(View.GONE);

            // The visible mode button is the one whose click switches to the other mode: in
            // abbreviation-only mode btnSearchTitle is shown, and clicking it clears
            // searchAbbrevOnly.
            if (searchAbbrevOnly) {
                this.btnSearchAll.setVisibility(View.GONE);
                this.btnSearchTitle.setVisibility(View.VISIBLE);
                this.btnLangVersion.setVisibility(View.GONE);
            } else {
                this.btnSearchAll.setVisibility(View.VISIBLE);
                this.btnSearchTitle.setVisibility(View.GONE);
                this.btnLangVersion.setVisibility(View.GONE);
            }
        }

        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's token: in results mode the SearchView that took focus is hidden, so no view
        // may hold focus.
        imm.hideSoftInputFromWindow(this.activity.getWindow().getDecorView().getWindowToken(), 0);

        // All these views share one listener, which branches on the clicked view.
        this.btnToShowHamburger.setOnClickListener(ToolBarLabelsListener);
        this.btnArrowBack.setOnClickListener(ToolBarLabelsListener);
        this.btnSearchAll.setOnClickListener(ToolBarLabelsListener);
        this.btnSearchTitle.setOnClickListener(ToolBarLabelsListener);
        this.searchView.setOnClickListener(ToolBarLabelsListener);
        this.searchEditText.setOnClickListener(ToolBarLabelsListener);
        this.btnLangVersion.setOnClickListener(ToolBarLabelsListener);
    }

    /**
     * Shows the flag of the UI language read from the language string resource. A code outside the
     * ten listed leaves the button's image as the layout set it.
     */
    private void setBtnLangVersion(ImageButton btnLangVersion) {

        if(this.activity.getString(R.string.language).equals("de"))
            btnLangVersion.setImageResource(R.drawable.ic_de);
        else if(this.activity.getString(R.string.language).equals("en"))
            btnLangVersion.setImageResource(R.drawable.ic_en);
        else if(this.activity.getString(R.string.language).equals("it"))
            btnLangVersion.setImageResource(R.drawable.ic_it);
        else if(this.activity.getString(R.string.language).equals("pt"))
            btnLangVersion.setImageResource(R.drawable.ic_pt);
        else if(this.activity.getString(R.string.language).equals("sv"))
            btnLangVersion.setImageResource(R.drawable.ic_sv);
        else if(this.activity.getString(R.string.language).equals("nl"))
            btnLangVersion.setImageResource(R.drawable.ic_nl);
        else if(this.activity.getString(R.string.language).equals("fr"))
            btnLangVersion.setImageResource(R.drawable.ic_fr);
        else if(this.activity.getString(R.string.language).equals("es"))
            btnLangVersion.setImageResource(R.drawable.ic_es);
        else if(this.activity.getString(R.string.language).equals("no"))
            btnLangVersion.setImageResource(R.drawable.ic_no);
        else if(this.activity.getString(R.string.language).equals("pl"))
            btnLangVersion.setImageResource(R.drawable.ic_pl);
    }

    /**
     * Builds drawable names, not resource ids, in the fixed order de, en, it, pt, sv, nl, fr, es,
     * no, pl, skipping the current language; the adapter receives them as strings.
     */
    private ArrayList<String> getAllIcons() {

        ArrayList<String> arrayList = new ArrayList<>();

        if(!this.activity.getString(R.string.language).equals("de"))
            arrayList.add("ic_de");

        if(!this.activity.getString(R.string.language).equals("en"))
            arrayList.add("ic_en");

        if(!this.activity.getString(R.string.language).equals("it"))
            arrayList.add("ic_it");

        if(!this.activity.getString(R.string.language).equals("pt"))
            arrayList.add("ic_pt");

        if(!this.activity.getString(R.string.language).equals("sv"))
            arrayList.add("ic_sv");

        if(!this.activity.getString(R.string.language).equals("nl"))
            arrayList.add("ic_nl");

        if(!this.activity.getString(R.string.language).equals("fr"))
            arrayList.add("ic_fr");

        if(!this.activity.getString(R.string.language).equals("es"))
            arrayList.add("ic_es");

        if(!this.activity.getString(R.string.language).equals("no"))
            arrayList.add("ic_no");

        if(!this.activity.getString(R.string.language).equals("pl"))
            arrayList.add("ic_pl");

        return arrayList;

    }

    /**
     * Returns to the idle state by clearing both the shared search text and the stored keyword,
     * then resetting the field and buttons. Unlike the constructor, it leaves the side list, the
     * title and the search view's visibility unchanged.
     */
    public void refreshSearchView() {
        BaseBrowserActivity.stringInSearchView = "";
        AppState.setKeyword("");
        this.btnToShowHamburger.setVisibility(View.VISIBLE);
        this.btnArrowBack.setVisibility(View.GONE);
        this.btnSearchAll.setVisibility(View.GONE);
        this.btnSearchTitle.setVisibility(View.GONE);
        this.btnLangVersion.setVisibility(View.VISIBLE);
        this.searchEditText.setText(AppState.getKeyword( false));
        this.searchEditText.setHintTextColor(this.activity.getResources().getColor(R.color.SearchManagerFontColor));
        this.searchEditText.setActivated(false);
        this.searchEditText.setCursorVisible(false);
        this.searchView.setActivated(false);
        this.voiceIcon.setVisibility(View.GONE);
        this.voiceIcon.setImageDrawable(null);
        this.mCloseButton.setVisibility(View.GONE);
        this.mCloseButton.setImageDrawable(null);
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Writes 1 for abbreviation-only and 2 otherwise. The parameter only supplies the context; the
     * value comes from the static field.
     */
    void setSearchModeState(Activity activity) {
        //save search mode
        Settings.SaveValue(activity.getApplicationContext(), Settings.SearchMode, searchAbbrevOnly?1:2);
    }

    /**
     * A missing value defaults to 2, abbreviation-and-name search; only a stored 1 selects
     * abbreviation-only.
     */
    static void loadToggleMode(Activity activity){
        //load search mode
        int nSearchElements=Settings.LoadValue(activity.getApplicationContext(), Settings.SearchMode, 2);
        searchAbbrevOnly = (nSearchElements==1);
    }

    /**
     * Each branch is a separate if, so a view matching none of them does nothing.
     */
    private View.OnClickListener ToolBarLabelsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            //hamburger menu (hide/show)
            if (view == btnToShowHamburger) {
                browserDrawerLayout.openDrawer(Gravity.LEFT);
            }

            //searchView (turn on searchView)
            if (view == searchView || view == searchEditText || view == searchPlate) {
                // Copies the typed text to the shared field, because turnOnSearchView writes the
                // field back into the edit text and puts the cursor at its end.
                BaseBrowserActivity.stringInSearchView = searchEditText.getText().toString();
                turnOnSearchView(BaseBrowserActivity.stringInSearchView);
            }

            //back (turn off searchView)
            if (view == btnArrowBack) {

                // With no keyword the back arrow only leaves the editing state; with one it leaves
                // the results through the activity's back handling.
                if (AppState.getKeyword(false).equals("")) {
                    BaseBrowserActivity.stringInSearchView = "";
                    refreshSearchView();
                } else {
                    BaseBrowserActivity.stringInSearchView = "";
                    baseBrowserActivity.onBackPressed();
                }


            }

            //act mode (turn on 'abbrev' search mode and turn off 'abbrev_and_name')
            if (view == btnSearchAll) {
                // Saves the query text so turnOnSearchView can restore it after refreshGUI.
                // Results are refreshed only when a keyword is set, and the side list is hidden
                // again afterwards.
                BaseBrowserActivity.stringInSearchView = searchView.getQuery().toString();
                btnSearchTitle.setVisibility(View.VISIBLE);
                btnSearchAll.setVisibility(View.GONE);
                btnLangVersion.setVisibility(View.GONE);
                searchAbbrevOnly = true;
                // searchAbbrevOnly was just set to true, so this toast shows the abbreviation-only
                // text.
                Toast.makeText(activity, searchAbbrevOnly ? activity.getText(R.string.search_only_abbrev) : activity.getText(R.string.search_abbrev_and_name), Toast.LENGTH_SHORT).show();
                setSearchModeState(activity);
                if(!AppState.getKeyword(false).equals("")){
                    host.refreshGUI();
                    turnOnSearchView(BaseBrowserActivity.stringInSearchView);
                    baseBrowserActivity.sideList.setVisibility(View.GONE);
                }
            }

            //act mode (turn off 'abbrev' search mode and turn on 'abbrev_and_name')
            if (view == btnSearchTitle) {
                BaseBrowserActivity.stringInSearchView = searchView.getQuery().toString();
                btnSearchTitle.setVisibility(View.GONE);
                btnSearchAll.setVisibility(View.VISIBLE);
                btnLangVersion.setVisibility(View.GONE);
                searchAbbrevOnly = false;
                // searchAbbrevOnly was just set to false, so this toast shows the
                // abbreviation-and-name text.
                Toast.makeText(activity, searchAbbrevOnly ? activity.getText(R.string.search_only_abbrev) : activity.getText(R.string.search_abbrev_and_name), Toast.LENGTH_SHORT).show();
                setSearchModeState(activity);
                if(!AppState.getKeyword(false).equals("")){
                    host.refreshGUI();
                    turnOnSearchView(BaseBrowserActivity.stringInSearchView);
                    baseBrowserActivity.sideList.setVisibility(View.GONE);
                }
            }

            // Toggles the flag row. The state is not stored here, so a new instance falls back to
            // the activity's isVisibleFlags.
            if (view == btnLangVersion) {
                if(llFlags.getVisibility() == View.GONE){
                    llFlags.setVisibility(View.VISIBLE);
                }else
                    llFlags.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Same as turnOnSearchView; the argument only sets the cursor position.
     */
    public void onRestoreSearchView(String mSearchHint) {
        turnOnSearchView(mSearchHint);
    }

    /**
     * Enters the editing state. The text comes from BaseBrowserActivity.stringInSearchView, and
     * the argument only sets the cursor, so it must not be longer than that text or setSelection
     * throws. Example: text ab with argument ab puts the cursor after b.
     */
    public void turnOnSearchView(String mSearchHint) {
        this.searchEditText.setHintTextColor(this.activity.getResources().getColor(R.color.hintColorTransparent));
        this.searchEditText.setActivated(true);
        this.searchEditText.setText(BaseBrowserActivity.stringInSearchView);
        this.searchEditText.setCursorVisible(true);
        this.searchEditText.setSelection(mSearchHint.length());
        this.voiceIcon.setVisibility(View.VISIBLE);
        this.voiceIcon.setImageResource(R.drawable.ic_mic_white);
        this.mCloseButton.setImageResource(R.drawable.ic_clear_white);
        this.btnToShowHamburger.setVisibility(View.GONE);
        this.btnArrowBack.setVisibility(View.VISIBLE);

        // Only one mode button is made visible here; the other keeps whatever visibility it had.
        if (searchAbbrevOnly) {
            this.btnSearchTitle.setVisibility(View.VISIBLE);
            this.btnLangVersion.setVisibility(View.GONE);
        } else {
            this.btnSearchAll.setVisibility(View.VISIBLE);
            this.btnLangVersion.setVisibility(View.GONE);
        }

        // The keyboard is requested only when no keyword is set and there is text to edit; the
        // soft input mode applies to the whole window, not just the field.
        if (AppState.getKeyword(false).equals("") && !mSearchHint.equals("")) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }


}
