/*
 * Wraps another list adapter and slips up to two banner rows into its list. The first ad row sits
 * at a random position from 0 to 3, clamped to the item count, and the second sits eleven rows
 * later. The second appears only when the wrapped list has at least that many items. Every other
 * row maps back to the wrapped adapter with the ads' offset removed. Each ad row shows the offline
 * ad manager's view when there is no internet; otherwise it shows an AdMob banner that is built
 * once and then reused. When Storage marks ads disabled, no rows are added and positions pass
 * straight through.
 */
package eu.ixtetro.LexMed.AdTools;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.ixtetro.LexMed.AdState;
import eu.ixtetro.LexMed.AppTools.ApplicationProxy;
import eu.ixtetro.LexMed.AppTools.DebugTools;
import eu.ixtetro.LexMed.IpixAds.OfflineAdManager;
import eu.ixtetro.LexMed.R;
import eu.ixtetro.LexMed.Storage;

import java.util.Random;

public class ListViewDoubleAdExtensionAdapter extends BaseAdapter {
	final String Tag = "ADTOOLZ";
	BaseAdapter wrappedAdapter = null;
	Activity parentActivity;
	private int AdPos1 = 3;
	private int AdPos2 = 13;
	boolean disabledAds = false;

	// zmienne obslugujace matchoweza: each adapter's own, built with its activity
	View mAdViewFrame1 = null;
	View mAdViewFrame2 = null;

	AdView mAdViewAdmob1 = null;
	AdView mAdViewAdmob2 = null;

	static Random rndGenerator = new Random();

	// zmienne obslugujace ipixaddisplay

	OfflineAdManager adDisplayManager = null;

	public BaseAdapter getWrappedAdapter() {
		return wrappedAdapter;
	}

	/**
	 * nextInt(4) yields 0 to 3; a draw of 3 for a one-item list is clamped to 1, putting the ad
	 * after the only item.
	 */
	private void InitRandomAdPositions(int tabcount) {

		int realAdPos1 = rndGenerator.nextInt(4);
		if (realAdPos1 > tabcount)
			realAdPos1 = tabcount;

		AdPos1 = realAdPos1;
		// With AdPos1 = 2, AdPos2 is 13, leaving ten wrapped items between the two ad rows.
		AdPos2 = AdPos1 + 11;

	}

	public ListViewDoubleAdExtensionAdapter(Activity parentActivity, BaseAdapter arrayAdapterToWrap) {

		if (arrayAdapterToWrap instanceof ListViewDoubleAdExtensionAdapter) {
			DebugTools.debugToast(parentActivity, "self wrapping error");
		}
		if (Storage.getInstance().adState == AdState.DISABLED) {
			disabledAds = true;
		}
		this.parentActivity = parentActivity;
		changeWrappedArrayAdapter(arrayAdapterToWrap);
		initAds();
	}

	public void changeWrappedArrayAdapter(BaseAdapter arrayAdapterToWrap) {
		// Positions are drawn again for each new adapter, so swapping adapters can move the ads.
		InitRandomAdPositions(arrayAdapterToWrap.getCount());
		this.wrappedAdapter = arrayAdapterToWrap;
	}

	// !ONLY FOR MATCHOWEZ_ADMOB!
	// ponizej zasadniczo matchowezowska metoda
	@SuppressWarnings("unused")
	private void onDestroy() {
		if (mAdViewAdmob1 != null) {
			mAdViewAdmob1.destroy();
		}
		if (mAdViewAdmob2 != null) {
			mAdViewAdmob2.destroy();
		}
		enableAdRefresh(false);
	}

	public void enableAdRefresh(boolean attached) {
		if (!disabledAds) {
			// ipixowa metoda
			if (adDisplayManager != null) {
				adDisplayManager.Disable();
				adDisplayManager = null;
			}
		}
	}

	private void initAds() {
		if (!disabledAds) {
			// ipixowa metoda
			adDisplayManager = new OfflineAdManager(parentActivity);
			// zainicjuj getView'ami
			if (getAdCount() > 0 && AdPos1 < getCount()) {
				getView(AdPos1, null, null);
			}
			if (getAdCount() > 1 && AdPos2 < getCount()) {
				getView(AdPos2, null, null);
			}
		}
	}

	private boolean isAdItem(int position) {
		if (disabledAds) {
			return false;
		}
		return (position == AdPos1 || position == AdPos2);
	}

	private int getOrgPosition(int position) {
		if (disabledAds) {
			return position;
		}
		if (position < AdPos1) {
			return position;
		}
		// With AdPos1 = 2 and AdPos2 = 13, row 5 is item 4 and row 15 is item 13.
		if (AdPos1 <= position && position < AdPos2)
			return position - 1;

		return position - 2;
	}

	private int getAdPosition(int position) {
		// Only called for ad rows, so it gives 0 for the first ad and 1 for the second.
		return position <= AdPos1 ? 0 : (position <= AdPos2 ? 1 : -1);
	}

	private int getAdCount() {
		// With AdPos2 = 13, a list of 10 items gets one ad (11 rows) and a list of 20 gets two (22
		// rows).
		return disabledAds ? 0 : ((wrappedAdapter.getCount() < AdPos2) ? 1 : 2);
	}

	private String getAdMobId() {
		String adAdNetworkAppId = "";
		try {
			adAdNetworkAppId = ApplicationProxy.getInstance().getAdNetworkAppId(AdNetworkType.antAdmob);
		}
		catch (Exception ex) {
			DebugTools.debugToast(parentActivity, ex.getMessage());
			ex.printStackTrace();
		}

		return adAdNetworkAppId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (isAdItem(position)) {
			int adPosition = getAdPosition(position);

			if (adDisplayManager != null) {
				// Pobieramy warunki, na podstawie ktorych decydujemy
				// o sposobie uzycia matchowezow i osobowezow:

				if (adDisplayManager.CheckInternet() == false) {
					// Offline, the manager supplies the row; online, it is switched off and the
					// AdMob banner below is used.
					adDisplayManager.Enable();
					return adDisplayManager.GetAdView(adPosition, parent);
				} else {
					adDisplayManager.Disable();
				}
			}

			View returnedView = null;

			switch (adPosition) {
			case 0:
				//AdPosition==0
				if (mAdViewAdmob1 == null) {
					

					mAdViewAdmob1 = new AdView(parentActivity);
					mAdViewAdmob1.setAdSize(AdSize.BANNER);
					mAdViewAdmob1.setAdUnitId(getAdMobId());

					final float scale = parentActivity.getResources().getDisplayMetrics().density;
					// BANNER height is in dp; multiplying by density and adding 0.5 before
					// truncating rounds to pixels, e.g. 50 dp at density 1.5 gives 75.5, then 75.
					int pixels = (int) (AdSize.BANNER.getHeight() * scale + 0.5f);
					AbsListView.LayoutParams lay = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, pixels);
					mAdViewAdmob1.setLayoutParams(lay);

					AdRequest adRequest = new AdRequest.Builder().build();

					mAdViewAdmob1.loadAd(adRequest);
					mAdViewFrame1 = (FrameLayout) parentActivity.getLayoutInflater().inflate(R.layout.adwrapper, null);
					FrameLayout frm = (FrameLayout) mAdViewFrame1.findViewById(R.id.frmAdLayout);
					frm.addView(mAdViewAdmob1);
				}
				// The cached frame is returned on every call, so the banner keeps its load across
				// scrolling instead of being rebuilt.
				returnedView = mAdViewFrame1;
				break;

			case 1:
				//AdPosition==1
				if (mAdViewAdmob2 == null) {
					mAdViewAdmob2 = new AdView(parentActivity);
					mAdViewAdmob2.setAdSize(AdSize.BANNER);
					mAdViewAdmob2.setAdUnitId(getAdMobId());

					final float scale = parentActivity.getResources().getDisplayMetrics().density;
					int pixels = (int) (AdSize.BANNER.getHeight() * scale + 0.5f);
					AbsListView.LayoutParams lay = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, pixels);
					mAdViewAdmob2.setLayoutParams(lay);

					AdRequest adRequest = new AdRequest.Builder().build();

					mAdViewAdmob2.loadAd(adRequest);

					mAdViewFrame2 = (FrameLayout) parentActivity.getLayoutInflater().inflate(R.layout.adwrapper, null);
					FrameLayout frm = (FrameLayout) mAdViewFrame2.findViewById(R.id.frmAdLayout);
					frm.addView(mAdViewAdmob2);
				}
				returnedView = mAdViewFrame2;
				break;

			}
			return returnedView;
		}
		else {
			DebugTools.debugLog(parentActivity, "Returning: pos " + String.valueOf(position) + "; ITEM no. " + String.valueOf(getOrgPosition(position)));
			return wrappedAdapter.getView(getOrgPosition(position), convertView, parent);
		}
	}

	@Override
	public int getCount() {

		return wrappedAdapter.getCount() + getAdCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ad rows report id 0, all other rows 1.
		return isAdItem(position) ? 0 : 1;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		return adDisplayManager != null && adDisplayManager.onActivityResult(requestCode, resultCode, intent);
	}

}
