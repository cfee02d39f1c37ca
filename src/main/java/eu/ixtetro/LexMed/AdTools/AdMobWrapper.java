/*
 * Puts AdMob ads on screen for an activity. addBanner builds a smart banner whose unit id comes
 * from a string resource and starts loading it. Only when that load finishes is the banner swapped
 * into the given frame and the frame made visible. showInterstitial shows an indeterminate
 * progress dialog while a full-screen ad loads, then closes the dialog and shows the ad, or just
 * closes the dialog if loading fails. The owning activity calls onDestroy to release the banner.
 */
package eu.ixtetro.LexMed.AdTools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import eu.ixtetro.LexMed.R;

public class AdMobWrapper {
	private String Tag = "ADTOOLZ";
	private String appId = null;
	/**
	 * Context for every view, dialog and string lookup made here.
	 */
	private Activity parentActivity = null;
	private AdView adView = null;
	private boolean disableAds = false;
	private ProgressDialog dialog = null;

	public AdMobWrapper(Activity parentActivity, String appId) {
		this.parentActivity = parentActivity;
		if (disableAds)
			return;
		this.appId = appId;
	}

	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		adView = null;
	}

	public void addBanner(final ViewGroup adFrame) {
		adView = new AdView(parentActivity);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(parentActivity.getString(R.string.adUnitIdBanner));
		AdRequest adReq = new AdRequest.Builder().build();
		adView.loadAd(adReq);
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("AdWrapper", "Zadzialal onClick");
			}
		});
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLeftApplication() {
				Log.d("AdWrapper", "Zadzialal onAdLeftApplication");
			}

			@Override
			public void onAdLoaded() {
				Log.d("AdWrapper", "Banner reklamowy zostal zaladowany");
				Log.d(Tag, "Ad loaded. Dodanie reklamy do ramki");
				// A banner can report loaded again; without clearing first, adding the same view a
				// second time would throw because it already has a parent.
				adFrame.removeAllViews();
				// adView is null once onDestroy has run, so a load finishing afterwards leaves the
				// frame empty.
				if (adView != null) {
					adFrame.addView(adView);
				}
				adFrame.invalidate();
				adFrame.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
	}

	private InterstitialAd interstitial;

	public void showInterstitial(String adUnitId) {
		interstitial = new InterstitialAd(parentActivity);
		interstitial.setAdUnitId(adUnitId);
		AdRequest adReq = new AdRequest.Builder().build();
		dialog = new ProgressDialog(parentActivity);
		dialog.setCancelable(true);
		dialog.setIndeterminate(true);
		dialog.setMessage(parentActivity.getString(R.string.msg_loading_ad));
		dialog.show();
		interstitial.loadAd(adReq);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (dialog != null) {
					dialog.dismiss();
					// Clearing the shared field keeps any later callback from dismissing it again.
					dialog = null;
				}
				if (interstitial != null) {
					interstitial.show();
				}
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}

		});
	}
}
