/*
 * Shows a web page full screen in a WebView, with JavaScript and zoom on, and optionally an ad
 * strip under it. The intent extras give the URL, an AdMob id and an AD flag. When AD is 1, an
 * online device gets an AdMob banner and an offline one gets a view from the offline ad manager.
 * While the activity is in front, it listens for a broadcast and opens a products dialog from that
 * broadcast's extras. It writes its paused or running state into the shared Storage under a lock,
 * so the receiver can tell whether it may show that dialog.
 */
package eu.ixtetro.LexMed.AdTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.ixtetro.LexMed.IpixAds.OfflineAdManager;
import eu.ixtetro.LexMed.ProductsDlg;
import eu.ixtetro.LexMed.R;
import eu.ixtetro.LexMed.Storage;
import eu.ixtetro.LexMed.StorageEnum;

import java.lang.ref.WeakReference;

public class AdWebViewer extends FragmentActivity {
	AdMobWrapper adWrapper;

	OfflineAdManager offlineAdMgr = null;
	@Override
	protected void onPause() {
		super.onPause();
		synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
			Storage.getInstance().adWebViewerActivityStatus = StorageEnum.ACTIVITY_PAUSED;
		}
		// Only the screen in front takes messages: a stopped one can't show a dialog
		unregisterReceiver(firebaseMessageReceiver);
	}

	@Override
	public void onResume() {
		// The offline manager exists only when the AD extra was 1.
		if (offlineAdMgr != null)
			offlineAdMgr.Enable();
		super.onResume();
		// onCreate runs before the first onResume and always builds the receiver, so it is not
		// null here.
		registerReceiver(firebaseMessageReceiver, new IntentFilter(FirebaseMessageReceiver.ACTION));
		synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
			Storage.getInstance().adWebViewerActivityStatus = StorageEnum.ACTIVITY_RUNNING;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adWrapper != null)
			adWrapper.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.webviewer);
		Bundle bundle = this.getIntent().getExtras();
		String url = bundle.getString("URL");
		String adMobId = bundle.getString("APPID_ADMOB");
		int showAd = bundle.getInt("AD", 0);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		
		webView.loadUrl(url);
		
		// The strip stays hidden until a loaded banner or an offline ad makes it visible.
		findViewById(R.id.frameAd).setVisibility(View.GONE);
		
		
		if (showAd == 1) {
			offlineAdMgr = new OfflineAdManager(this);
			if (offlineAdMgr.CheckInternet()) {
				// Odpal reklamy
				adWrapper = new AdMobWrapper(this, adMobId);
				adWrapper.addBanner((ViewGroup) findViewById(R.id.frameAd));
				
			} else {
				// Odpal jedna z reklam
				ViewGroup parent = (ViewGroup) findViewById(R.id.frameAd);
				View child = offlineAdMgr.GetAdView(0, parent);
				parent.addView(child);
				parent.setVisibility(View.VISIBLE);
			}
		}


		if (firebaseMessageReceiver == null) {
			firebaseMessageReceiver = new FirebaseMessageReceiver(this);
		}
	}

	/**
	 * A products dialog already showing is removed first, so a new message replaces it instead of
	 * stacking a second fragment under the same tag.
	 */
	private void showProductsDialog(Bundle bundle) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment prev = fm.findFragmentByTag("products_dialog_fragment");
		if (prev != null) {
			fm.beginTransaction().remove(prev).commit();
		}
		ProductsDlg productsDlg = new ProductsDlg();
		productsDlg.setArguments(bundle);
		productsDlg.show(fm, "products_dialog_fragment");
	}

	public static class FirebaseMessageReceiver extends BroadcastReceiver {
		public static final String ACTION = "eu.ixtetro.LexMed.FIREBASE_MESSAGE_RECEIVER";
		/**
		 * Weak, so a registered receiver doesn't keep a finished activity in memory; once it has
		 * been collected, messages are dropped.
		 */
		private final WeakReference<AdWebViewer> parentActivityRef;
		public FirebaseMessageReceiver(AdWebViewer parentActivity) {
			parentActivityRef = new WeakReference<>(parentActivity);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION)) {
				AdWebViewer parentActivity = parentActivityRef.get();
				if (parentActivity != null) {
					boolean showDlg = false;
					// Read under the same lock that onPause and onResume write under; while
					// paused, the message is ignored.
					synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
						if (Storage.getInstance().adWebViewerActivityStatus == StorageEnum.ACTIVITY_RUNNING)
							showDlg = true;
					}
					if (showDlg) {
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							parentActivity.showProductsDialog(bundle);
						}
					}
				}
			}
		}
	}

	FirebaseMessageReceiver firebaseMessageReceiver = null;

}
