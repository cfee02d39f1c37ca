/*
 * Static menu helpers that a browser activity, reached through IMenuManager, delegates to:
 * building the options menu, dispatching item selections, opening a store page or the billing
 * flow, and returning home. The search mode lives in the static flag searchAbbrevOnly and is saved
 * in Settings.SearchMode as 1 for abbreviation-only and 2 for abbreviation and name.
 * loadToggleMode reads the mode back, so it runs before the menu item is checked. The menu last
 * created is kept in menuReference.
 */
package eu.ixtetro.LexMed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import eu.ixtetro.LexMed.AppTools.ApplicationProxy;
import eu.ixtetro.LexMed.AppTools.DebugTools;
import eu.ixtetro.LexMed.AppTools.IApplication;
import eu.ixtetro.LexMed.AppTools.Settings;

import java.util.Locale;

/**
 * @brief Provides utility methods for browser menu processing.
 * 
 * 
 */
public class MenuManager {
	
	/**
	 * @brief Indicates whether the search mode is set to abbrevation-only.
	 */
	static public boolean searchAbbrevOnly = false;
	
	/**
	 * @brief Keeping the reference to the window's menu.
	 */
	static public Menu menuReference = null;
	
	/**
	 * @brief Creates the menu from its resource and keeps the reference to it; the buy item is
	 *        left out when told to.
	 * @return Always true
	 */
	static boolean onCreateOptionsMenu(IMenuManager parent, Menu menu, boolean shouldHideBuyButton) {
		Activity activity = parent.getActivity();
		activity.getMenuInflater().inflate(R.menu.browser_menu, menu);
		menuReference = menu;
		if (shouldHideBuyButton)
			menu.removeItem(R.id.itemInAppPurchase);

		// The flag is reloaded from settings before the item is checked, so a new menu shows the
		// saved mode rather than whatever the static flag held.
		loadToggleMode(activity);
		MenuItem searchModeItem = menu.findItem(R.id.action_search_mode);
		searchModeItem.setChecked(searchAbbrevOnly);
		setSearchModeIcon(activity, searchModeItem);
		return true;
	}

	static boolean onOptionsItemSelected(IMenuManager parent, MenuItem item) {
		boolean result = true;
		Activity activity = parent.getActivity();
		int itemId = item.getItemId();
		// The search item is handled here only below FROYO; on newer systems it falls through to
		// the last branch, and false is returned so the caller can handle it.
		if (itemId == R.id.action_search && Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			activity.onSearchRequested();
		} else if (itemId == R.id.action_search_mode) {
			searchAbbrevOnly = !searchAbbrevOnly;

			Toast.makeText(
					activity,
					activity.getText(searchAbbrevOnly ? R.string.search_only_abbrev
							: R.string.search_abbrev_and_name),
					Toast.LENGTH_SHORT).show();

			// setSearchModeState saves the static flag rather than its checked argument, so the
			// flag must be flipped first.
			MenuManager.setSearchModeState(activity, item, searchAbbrevOnly);

			// notify about search mode change
			parent.refreshGUI();
		} else if (itemId == R.id.itemInAppPurchase) {
			OpenBillingActivity(activity);
		} else if (itemId == R.id.itemAbout) {
			OpenAboutActivity(activity);
		} else if (itemId == android.R.id.home) {
			StartHomeActivity(activity);
		} else {
			result = false;
		}

		return result;
	}

	static void setSearchModeIcon(Activity activity, MenuItem item) {
		StateListDrawable stateListDrawable = (StateListDrawable) activity
				.getResources().getDrawable(R.drawable.btn_search_mode);
		// The state list is set to checked or empty, and getCurrent returns the matching drawable,
		// which becomes the item's icon.
		stateListDrawable
				.setState(new int[] { item.isChecked() ? android.R.attr.state_checked
						: android.R.attr.state_empty });
		item.setIcon(stateListDrawable.getCurrent());
	}

	static void setSearchModeState(final Activity activity, MenuItem item,
			boolean checked) {
		item.setChecked(checked);

		Settings.SaveValue(activity.getApplicationContext(), Settings.SearchMode,
				searchAbbrevOnly ? 1 : 2);

		setSearchModeIcon(activity, item);
	}

	static void OpenAboutActivity(Activity activity) {
		// about dialog
		activity.showDialog(BaseBrowserActivity.DLG_ABOUT);
	}

	static void OpenAppPage(Activity activity, int linkUrlResourceId,
			boolean pending) {
		OpenAppPage(activity, linkUrlResourceId, pending, null);
	}

	static void OpenAppPage(
			Activity activity,
			int linkUrlResourceId, boolean pending, final DialogInterface.OnClickListener listener) {
		try {
			String urlAddress = activity.getResources().getString(linkUrlResourceId);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(urlAddress));
			// Without pending, the page opens for a result with request code 1; with pending, it
			// starts in a new task, and the activity finishes when a listener was given.
			if (!pending) {
				activity.startActivityForResult(intent, 1);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);

				if (listener != null) {
					activity.finish();
				}
			}

		} catch (Exception e) {
			// Any failure, such as no app able to view the address, ends in a dialog naming the
			// market; in a German locale the name is set in parentheses, so a name M reads (M).
			String market = activity.getString(R.string.market_name);
			if (Locale.getDefault().getLanguage().equals("de")) {
				market = "(" + market + ")";			
			}
			
			String msg = activity.getString(R.string.msg_market_app_not_present) + " " + market;
			
			DebugTools
					.showDialog(
							activity, msg, listener);
		}
	}

	/**
	 * @brief Switches back to normal mode and returns to the home state of the
	 *        browser.
	 */
	static void StartHomeActivity(Activity activity) {
		AppState.GlobalMode = BrowserMode.bmNormal;
		Settings.setReturningHomeActivity(true);

		// Only a BaseBrowserActivity has its keyword cleared and goes home; a DetailsBrowser just
		// closes, and any other activity gets only the global mode change.
		if (activity instanceof BaseBrowserActivity) { 
			// clear the search keyword
			AppState.setKeyword("");

			((BaseBrowserActivity) activity).onGettingHome();

		} else if (activity instanceof DetailsBrowser) {			
			activity.finish();
		}
	}

	static void OpenBillingActivity(Activity activity) {
		// If the proxy throws, availability stays false and no purchase starts; when billing is
		// available, the activity must be a BaseBrowserActivity or the cast fails.
		boolean isIABAvailable = false;
		try {
			IApplication application = ApplicationProxy.getInstance();
			isIABAvailable = application.getIabAvailable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (isIABAvailable) {
			((BaseBrowserActivity) activity).initiatePremiumPurchaseProcess();
		}
	}

	static void loadToggleMode(Activity activity) {
		final int nSearchElements = Settings.LoadValue(
				activity.getApplicationContext(), Settings.SearchMode, 2);
		// Anything but a stored 1, including the default 2 when nothing was saved, means
		// abbreviation and name.
		searchAbbrevOnly = nSearchElements == 1;
	}

}
