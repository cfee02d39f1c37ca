/*
 * Wraps another list adapter and inserts one banner row. With AD_ON_TOP the ad is the first row;
 * otherwise it lands at a random position from 0 to 5, clamped to the item count. Rows after the
 * ad map back to the wrapped adapter one position lower. Offline, the row comes from the offline
 * ad manager; online, one AdMob banner in an inflated frame is built once and reused. When Storage
 * marks ads disabled, no row is added and positions pass straight through.
 */
package eu.ixtetro.LexMed.AdTools;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.ixtetro.LexMed.AdState;
import eu.ixtetro.LexMed.AppTools.DebugTools;
import eu.ixtetro.LexMed.IpixAds.OfflineAdManager;
import eu.ixtetro.LexMed.R;
import eu.ixtetro.LexMed.Storage;

import java.util.Random;

public class ListViewSingleAdExtensionAdapter extends BaseAdapter {
	final String Tag = "ListAdAdapter";
	BaseAdapter wrappedAdapter = null;
	Activity parentActivity;
	/**
	 * Any adMode other than this one, AD_AT_RANDOM included, gives a random place.
	 */
	public final static int AD_ON_TOP = 0;
	public final static int AD_AT_RANDOM = -1;

	private int AdPos1 = 3;
	boolean disabledAds = false;

	// zmienne obslugujace matchoweza: each adapter's own, built with its activity
	View mAdViewFrame1 = null;

	AdView mAdViewAdmob1 = null;

	static Random rndGenerator = new Random();

	// zmienne obslugujace ipixaddisplay

	OfflineAdManager adDisplayManager = null;
	/**
	 * Inner frame holding the banner, kept so that a finished load or a reuse can redraw it.
	 */
	FrameLayout frm;

	public BaseAdapter getWrappedAdapter() {
		return wrappedAdapter;
	}

	private void InitRandomAdPositions(int tabcount) {

		int realAdPos1 = rndGenerator.nextInt(6);
		// A draw of 4 with two wrapped items becomes 2, placing the ad after the last item.
		if (realAdPos1 > tabcount)
			realAdPos1 = tabcount;

		AdPos1 = realAdPos1;

	}

	public ListViewSingleAdExtensionAdapter(Activity parentActivity, BaseAdapter arrayAdapterToWrap, int adMode) {

		if (arrayAdapterToWrap instanceof ListViewDoubleAdExtensionAdapter) {
			DebugTools.debugToast(parentActivity, "self wrapping error");
		}

		if (Storage.getInstance().adState == AdState.DISABLED) {
			disabledAds = true;
		}
		this.parentActivity = parentActivity;
		changeWrappedArrayAdapter(arrayAdapterToWrap, adMode);
		initAds();
	}

	public void changeWrappedArrayAdapter(BaseAdapter arrayAdapterToWrap, int adMode) {
		// AD_ON_TOP clamps the draw to 0; other modes clamp it to the wrapped count.
		InitRandomAdPositions(adMode == AD_ON_TOP ? 0 : arrayAdapterToWrap.getCount());
		this.wrappedAdapter = arrayAdapterToWrap;
	}

	// !ONLY FOR MATCHOWEZ_ADMOB!
	// ponizej zasadniczo matchowezowska metoda
	@SuppressWarnings("unused")
	private void onDestroy() {
		if (mAdViewAdmob1 != null) {
			mAdViewAdmob1.destroy();
		}
		enableAdRefresh(false);
		// With the manager gone, ad rows use AdMob and onActivityResult returns false.
		adDisplayManager = null;
	}

	public void enableAdRefresh(boolean attached) {
		if (!disabledAds) {
			// ipixowa metoda
			if (adDisplayManager != null) {
				// Only switches the manager off; it stays, and getView switches it back on the
				// next time the device is offline.
				adDisplayManager.Disable();
			}
		}
	}

	private void initAds() {
		if (!disabledAds) {
			// ipixowa metoda
			adDisplayManager = new OfflineAdManager(parentActivity);
			// zainicjuj getView'ami
			if (getAdCount() > 0 && AdPos1 < getCount()) {
				// Builds the banner and starts its load before the list first asks for the row;
				// offline, the manager's view is built and discarded instead.
				getView(AdPos1, null, null);
			}

		}
	}

	private boolean isAdItem(int position) {
		if (disabledAds) {
			return false;
		}
		return (position == AdPos1);
	}

	private int getOrgPosition(int position) {
		if (disabledAds) {
			return position;
		}
		if (position < AdPos1) {
			return position;
		}
		if (position== AdPos1){
			return position-1;
		}
		// With AdPos1 = 4 and ten items there are 11 rows: row 3 is item 3, row 4 is the ad, and
		// row 7 is item 6.
		return position-1;
	}

	private int getAdPosition(int position) {
		return position <= AdPos1 ? 0 : -1;
	}

	private int getAdCount() {
		// One ad row whenever ads are on, even for an empty list, where the ad is clamped to
		// position 0 and is the only row.
		return (disabledAds) ? 0 : 1;
	}

	private String getAdMobId() {
		String adAdNetworkAppId = "";
		try {
			// The unit id comes from a string resource here, not from ApplicationProxy.
			adAdNetworkAppId = parentActivity.getString(R.string.adUnitIdBanner);
		}
		catch (Exception ex) {
			DebugTools.debugToast(parentActivity, ex.getMessage());
			ex.printStackTrace();
		}

		return adAdNetworkAppId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnedView = null;
		if (isAdItem(position)) {
			int adPosition = getAdPosition(position);

			if (adDisplayManager != null) {
				// Pobieramy warunki, na podstawie ktorych decydujemy
				// o sposobie uzycia matchowezow i osobowezow:

				if (adDisplayManager.CheckInternet() == false) {
					adDisplayManager.Enable();
					return adDisplayManager.GetAdView(adPosition, parent);
				}
				else {
					adDisplayManager.Disable();
				}
			}

			// Both are set once the banner has been built; then the frame is redrawn and the
			// cached one returned.
			if (mAdViewAdmob1 != null && frm != null) {
				frm.invalidate();
			}
			else {

				mAdViewAdmob1 = new AdView(parentActivity);
				mAdViewAdmob1.setAdSize(AdSize.BANNER);
				mAdViewAdmob1.setAdUnitId(getAdMobId());

				final float scale = parentActivity.getResources().getDisplayMetrics().density;
				// A 50 dp banner at density 2.0 gives 100.5, which truncates to 100 pixels.
				int pixels = (int) (AdSize.BANNER.getHeight() * scale + 0.5f);
				AbsListView.LayoutParams lay = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, pixels);
				mAdViewAdmob1.setLayoutParams(lay);
				mAdViewAdmob1.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// Redraws the frame once the ad content arrives.
						if (frm != null)
							frm.invalidate();
						super.onAdLoaded();
					}
				});
				AdRequest adRequest = new AdRequest.Builder().build();

				mAdViewAdmob1.loadAd(adRequest);
				mAdViewFrame1 = (FrameLayout) parentActivity.getLayoutInflater().inflate(R.layout.adwrapper, null);
				frm = (FrameLayout) mAdViewFrame1.findViewById(R.id.frmAdLayout);
				frm.addView(mAdViewAdmob1);
			}

			returnedView = mAdViewFrame1;
		} else {
			DebugTools.debugLog(parentActivity, "Returning: pos " + String.valueOf(position) + "; ITEM no. " + String.valueOf(getOrgPosition(position)));
			returnedView = wrappedAdapter.getView(getOrgPosition(position), convertView, parent);
		}

		return returnedView;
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
		// The ad row reports id 0, item rows 1.
		return isAdItem(position) ? 0 : 1;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		return adDisplayManager != null && adDisplayManager.onActivityResult(requestCode, resultCode, intent);
	}

}
