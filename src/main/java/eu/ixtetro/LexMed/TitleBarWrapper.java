/*
 * Binds an activity's title-bar buttons and forwards their actions: go home, toggle the search
 * mode, start the system search and open the options menu. InitGui must run after the activity's
 * layout is set, because it finds the buttons by id. It then calls UpdateGui, which reloads the
 * saved search mode into searchAbbrevOnly and shows the matching icon. Toggling writes the mode
 * back to Settings (1 = abbreviations only, 2 = abbreviations and names) and asks a
 * BaseBrowserActivity to refresh. The home command resets the global browser mode and either hands
 * control to BaseBrowserActivity or finishes a DetailsBrowser.
 */
package eu.ixtetro.LexMed;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.ixtetro.LexMed.AppTools.Settings;

public class TitleBarWrapper
{
	final static int DISPOSIX_ICD_APP_VERSION = 0;
	final static int ABOUT_DIALOG = 1;
	final static int FULL_VER_ANNOUNCE_DIALOG = 2;
	final static int ICD_9_VERSION = 1;
	final static int ICD_10_VERSION = 2;
	static final String EmailToSend = "EmailToSend";
	static final String UrlIdToOpen = "UrlIdToOpen";
	
	Activity activity;
	Time backButtonPressMoment;

	
	private ImageButton btnHome;
	private ImageButton btnMenu;
    private ImageButton btnSearchMode;
	private ImageButton btnSearch;
	private TextView textViewTitle;
	private TextView textViewSubtitle;

	/**
	 * Mirrors the saved search mode. UpdateGui overwrites it from Settings on every call.
	 */
	public boolean searchAbbrevOnly = false;
	
	
	String emptySearchMsg;
	

	
                
	//Button click events are connected together. The clicked view is dispatched by its type
    private View.OnClickListener OnClickButtons = new View.OnClickListener() 
    { 
		@Override
		public void onClick(View v) 
		{
			// Every title-bar click gives haptic feedback before it is dispatched.
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			// ImageButton derives from ImageView and Button from TextView, so at most one branch
			// matches. All four title-bar buttons bound in InitGui are ImageButtons.
			if (v instanceof ImageButton)
				OnClickImageButton((ImageButton) v);
			else if (v instanceof Button)
				OnClickButton((Button) v);
		}
	};


	
	private TextWatcher OnTextWatcher = new TextWatcher() 
	{
		@Override
		public void afterTextChanged(Editable s) 
		{
			if (s.toString().length()>0)
			{				
			}					
		}
	
		//Required to override
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after){}
	
		//Required to override
		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count){}
	
	}; 



	/**
	 * Only stores the activity and loads the empty-search message. Views are bound later by
	 * InitGui.
	 */
	public TitleBarWrapper(Activity parentActivity, AppState parentActivityState)
	{
		this.activity = parentActivity;
		
		//Capture current time
		backButtonPressMoment = new Time();
		backButtonPressMoment.setToNow();
		
		emptySearchMsg = activity.getApplicationContext().getResources().getString(R.string.msg_no_filter);		
	}




	
	private void OnClickButton(Button btnClicked)
	{

	}
	
	/**
	 * btnSearchMode must already have been bound by InitGui.
	 */
	public void UpdateGui()
	{
        loadToggleMode();

        this.btnSearchMode.setImageDrawable(activity.getResources().getDrawable(this.searchAbbrevOnly ? R.drawable.ic_search_abbrev : R.drawable.ic_search_all));
		
		AppState.getKeyword(false);
	}
	
	public void SetAppContentDescription(String msgText)
	{
		// The subtitle view is looked up again by id on each call.
		textViewSubtitle = (TextView)activity.findViewById(R.id.textView2);
		textViewSubtitle.setText(msgText);
	}

    private void ToggleSearchMode()
    {
        searchAbbrevOnly = !searchAbbrevOnly;

        // Stores 1 for abbreviations only and 2 for abbreviations and names, matching the decoding
        // in loadToggleMode.
        Settings.SaveValue(activity.getApplicationContext(), Settings.SearchMode, !searchAbbrevOnly ? 2 : 1);

        Toast.makeText(this.activity, this.activity.getText(searchAbbrevOnly ? R.string.search_only_abbrev : R.string.search_abbrev_and_name), Toast.LENGTH_SHORT).show();

        // UpdateGui reloads searchAbbrevOnly from Settings. The value must therefore be saved
        // first, or the toggle would be reverted here.
        this.UpdateGui();


        // Only a BaseBrowserActivity reruns its content with the new mode. Other activities just
        // get the new icon.
        if( this.activity instanceof BaseBrowserActivity
                )
        {
            ((BaseBrowserActivity)activity).refreshContent();
        }

    }
	
	//Performs click events depending on which ImageButton has been pressed
	private void OnClickImageButton(ImageButton btnClicked)
	{

		// Buttons are matched by reference against the fields set in InitGui.
		if (btnClicked == btnSearchMode
                )
		{
            ToggleSearchMode();
		}
		else if (btnClicked == btnSearch)
		{
			OnSearchCommand();
		}
		else if (btnClicked == btnHome)
		{
			OnHomeCommand(ResumeAction.raNone);
		}
		else if (btnClicked == btnMenu)
		{
			OpenOptionsMenu();			
		}
	}


	
	//Returns to the home view
	public void OnHomeCommand(ResumeAction StartWithWhat)
	{
        AppState.GlobalMode = BrowserMode.bmNormal;

		Settings.setReturningHomeActivity(true);


		if (activity instanceof BaseBrowserActivity)
		{
			// The keyword is cleared unless the caller asks to show search results again.
			if (StartWithWhat != ResumeAction.raShowSearchResults)
				AppState.setKeyword("");


			((BaseBrowserActivity)activity).onGettingHome();
		}
		else
		if (activity instanceof DetailsBrowser)
		{
			//Go straight to home activity
			activity.finish();
		}
	}
	

	
	/**
	 * Any exception while binding, such as a view missing from the current layout, is shown as a
	 * long toast instead of crashing the activity.
	 */
	public void InitGui()
	{		
		try 
		{		    
			btnHome = (ImageButton)activity.findViewById(R.id.btnHome);
            btnSearchMode = (ImageButton)activity.findViewById(R.id.btnSearchMode);
            btnMenu = (ImageButton)activity.findViewById(R.id.btnMenu);
            btnSearch = (ImageButton)activity.findViewById(R.id.btnSearch);
			
			//Connect events for ImageButtons
            btnSearchMode.setOnClickListener(OnClickButtons);
			btnHome.setOnClickListener(OnClickButtons);
			

			btnSearchMode.setVisibility(View.VISIBLE);
			btnHome.setVisibility(View.VISIBLE);
			
			boolean keywordChange = true;
			
			if (keywordChange)
			{
				btnSearch.setOnClickListener(OnClickButtons);
				btnMenu.setOnClickListener(OnClickButtons);

				// On ImageView, setAlpha(int) takes 0–255, so 255 is fully opaque.
				btnSearch.setAlpha(255);
			}
			else
			{
				btnSearch.setAlpha(64);
				btnSearch.setEnabled(false);				
			}

			UpdateGui();
		} 
		catch (Exception e) 
		{
			Toast.makeText(activity.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

    private void loadToggleMode()
    {
        // With nothing saved the default is 2, so the first run searches abbreviations and names.
        int nSearchElements = Settings.LoadValue(this.activity.getApplicationContext(), Settings.SearchMode, 2);

        this.searchAbbrevOnly = nSearchElements == 1;
    }

	
	public boolean InEditMode()
	{
		return false;
	}
	



	private void RemoveKeyword()
	{
		OnHomeCommand(ResumeAction.raNone);
	}
	
	public void EndEdit()
	{
		OnSearchButtonPressed(false);
	}
	

	private void OnSearchButtonPressed(boolean EnableEditMode)
	{
		InEditMode();
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				
		if (EnableEditMode == false)
			AppState.getKeyword(false);
	}





	//Starts the system search
	boolean OnSearchCommand()
	{
		// Whatever onSearchRequested returns, whether search was started, also becomes the
		// key-handled result in onKeyUp.
		return activity.onSearchRequested();
	}
	
	//Perform key press actions when application is on top of other windows
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// Only the search key is handled. Other keys return false so the activity's default
		// handling continues.
		boolean bHandled = false;
		
		switch (keyCode) 
		{
			default:
				break;
			

			case KeyEvent.KEYCODE_SEARCH:
				bHandled = OnSearchCommand();
				break;
			


		}
		
		return bHandled;
	}
	
	//Called when menu button is tapped
	private void OpenOptionsMenu()
	{
		activity.openOptionsMenu();
	}
	
	


	//Execute of clicking on menu item. Return true, to let system not perform any other action on it
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item, matched or not, returns true below, so the system takes no further action
		// for any menu item.
		if (item.getItemId() == R.id.itemInAppPurchase)
		{
		}
		else if (item.getItemId() == R.id.itemAbout)
		{
			OpenAboutActivity();
		}
		
		return true;        
	}

	public void OpenAboutActivity() {

        // The dialog id must be handled by the activity's onCreateDialog.
        this.activity.showDialog(BaseBrowserActivity.DLG_ABOUT);
	}

}
