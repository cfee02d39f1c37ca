/*
 * Shows one term's details, taken from the launching intent's extras, and lets the user open the
 * term's page or a page in the device language, both inside AdWebViewer. When the app's language
 * resource differs from the device language, ProgressTask looks up the translated title through
 * the Wikipedia langlinks API and then reveals the second link. Ads and a share button are set up
 * in onCreate. FirebaseMessageReceiver is registered in onResume and unregistered in onPause, and
 * it shows the products dialog only while the activity status stored in Storage, written under a
 * shared guard, says running.
 */
package eu.ixtetro.LexMed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.SendButton;

import eu.ixtetro.LexMed.AdTools.AdMobWrapper;
import eu.ixtetro.LexMed.AdTools.AdNetworkType;
import eu.ixtetro.LexMed.AdTools.AdWebViewer;
import eu.ixtetro.LexMed.AppTools.ApplicationProxy;
import eu.ixtetro.LexMed.AppTools.DebugTools;
import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMed.IpixAds.OfflineAdManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class DetailsBrowser extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Read from R.string.language in onCreate and used as the subdomain of the API host in
	 * ProgressTask.
	 */
	String LANG_FROM_DATABASE;

	SendButton sendButton;
	/**
	 * Built in onCreate from nodeUrl and nodeName and handed to sendButton.
	 */
	ShareLinkContent shareContent;

	/**
	 * Created once in onCreate. That runs before the first onResume, so the field is already
	 * non-null when it is registered.
	 */
	FirebaseMessageReceiver firebaseMessageReceiver = null;

	String termFromDB = "";         //lek/choroba
	String urlToGenerateJSON = "";  //url to JSON
	String langDefault = "";        //wybrany przez uzytkownika jezyk domyslny dla IP
	/**
	 * Written by ProgressTask; an empty value makes onPostExecute hide btnLink1 and the language
	 * label.
	 */
	String titleDefaultLang = "";   //tl domyslnym jezyku urzadzenia
	/**
	 * Stays empty if the lookup never runs or finds nothing, and then btnLink1 opens nothing
	 * because OpenExternalUrlInAdBrowser ignores empty URLs.
	 */
	String urlDefaultLang = "";     //url do url wikipedii w default lang

	String nodeUrl = null, nodeName = null, nodeDesc = null, nodeGroup = null, nodeIcd = null;
	/**
	 * 1 enables ads here and is forwarded unchanged as the "AD" extra to AdWebViewer.
	 */
	int showAd = 0;
	String adMob="";

	AdMobWrapper mAdProxy;

	@Override
	protected void onPause() {
		super.onPause();
		// FirebaseMessageReceiver reads this status under the same guard object, so after this
		// point it will not show a dialog.
		synchronized (Storage.getInstance().DetailsBrowserActivityStatusGuard) {
			Storage.getInstance().detailsBrowserActivityStatus = StorageEnum.ACTIVITY_PAUSED;
		}
		// Only the screen in front takes messages: a stopped one can't show a dialog
		unregisterReceiver(firebaseMessageReceiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		registerReceiver(firebaseMessageReceiver, new IntentFilter(FirebaseMessageReceiver.ACTION));
		// Set to running after registering, so a message that arrives in between is dropped rather
		// than shown early.
		synchronized (Storage.getInstance().DetailsBrowserActivityStatusGuard) {
			Storage.getInstance().detailsBrowserActivityStatus = StorageEnum.ACTIVITY_RUNNING;
		}
		// When this returns true the screen closes at once, and the lifecycle then runs onPause,
		// which unregisters the receiver again.
		if(Settings.onReturningHomeActivity())
			finish();
	}

	/**
	 * Forwards this screen's ad flag and AdMob id to AdWebViewer. A null or empty url returns
	 * without starting anything, which covers btnLink1 being tapped before the lookup has filled
	 * urlDefaultLang.
	 */
	private void OpenExternalUrlInAdBrowser(String url){
		if(url==null || url.length()==0) return;
		Intent in = new Intent(DetailsBrowser.this, AdWebViewer.class);
		in.putExtra("URL",url);
		in.putExtra("APPID_ADMOB",adMob);
		in.putExtra("AD", showAd);
		startActivity(in);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
		// mAdProxy exists only when ads were enabled, the internet check passed and setup threw
		// nothing.
		if(mAdProxy!=null)
			mAdProxy.onDestroy();
    }

	OfflineAdManager offlineAdMgr = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialised before setContentView, so the SDK is ready when the layout's SendButton is
		// inflated.
		FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.details);
   
       final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.SearchManagerBackgroundColorDark));
	    }
        
		// Precondition: the launching intent must carry extras, because every field below is read
		// from this Bundle without a null check.
		Bundle extras = getIntent().getExtras();
		
		nodeUrl = extras.getString("URL");
		nodeName = extras.getString("NAME");
		nodeDesc = extras.getString("DESC");
		nodeGroup = extras.getString("GROUP");
		nodeIcd = extras.getString("ICD");

		showAd = extras.getInt("AD");
		adMob = extras.getString("APPID_ADMOB");

		TextView txtDesc = (TextView) findViewById(R.id.txtDesc);
		TextView txtName = (TextView) findViewById(R.id.txtName);
		TextView txtGroup = (TextView) findViewById(R.id.txtGroup);
		TextView txtIcd = (TextView) findViewById(R.id.txtIcd);

		nodeDesc += "\n";
		// Turns each backslash-quote pair into a plain quote, e.g. the text say \"hi\" is shown as
		// say "hi".
		nodeDesc = nodeDesc.replace("\\\"", "\"");
		
		txtDesc.setText(nodeDesc);
		txtName.setText(nodeName);
		// Counts every details screen opened; the ad block below uses it to pick every third one.
		Settings.detailsCount++;
		
		if (nodeGroup != null && nodeGroup.length() > 0) {
			txtGroup.setText(nodeGroup);
		} else {
			txtGroup.setVisibility(View.GONE);
		}

		if (nodeIcd != null && nodeIcd.length() > 0) {
			txtIcd.setText(nodeIcd);
		} else {
			txtIcd.setVisibility(View.GONE);
		}

		
		ImageButton btnLink = (ImageButton) findViewById(R.id.btnLink);
		btnLink.setOnClickListener(this);
		
		LANG_FROM_DATABASE = getResources().getString(R.string.language);
		langDefault = Locale.getDefault().getLanguage();
		// The lookup runs only when the languages differ, e.g. resource "pl" and device "en"; when
		// they match, urlDefaultLang stays empty.
		if(!LANG_FROM_DATABASE.equals(langDefault))
			new ProgressTask(DetailsBrowser.this).execute();

		ImageButton btnLink1 = (ImageButton) findViewById(R.id.btnLink1);
		btnLink1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OpenExternalUrlInAdBrowser(urlDefaultLang);
			}
		});
		
		
		findViewById(R.id.frameAd).setVisibility(View.GONE);
		// Ads need showAd equal to 1 and a passing OfflineAdManager.CheckInternet(). Any exception
		// during setup is toasted and printed, and the screen carries on without ads.
		if(showAd==1){
			offlineAdMgr = new OfflineAdManager(this);
			if (offlineAdMgr.CheckInternet()==true) {
				try{
					mAdProxy = new AdMobWrapper(this,ApplicationProxy.getInstance().getAdNetworkAppId(AdNetworkType.antAdmob));
					mAdProxy.addBanner((ViewGroup)findViewById(R.id.frameAd));
					// The count was already incremented above, so the interstitial appears when
					// detailsCount is 3, 6, 9 and so on, and not when it is 4 or 5.
					if(Settings.detailsCount%3==0)
						mAdProxy.showInterstitial(ApplicationProxy.getInstance().getAdNetworkAppId(AdNetworkType.antAdmobInterstitial));
				}
				catch(Exception ex){
					DebugTools.debugToast(this, ex.getMessage());
					ex.printStackTrace();
				}
			}
		}

		shareContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(nodeUrl))
				.setContentTitle(nodeName)
				.build();

		sendButton = (SendButton)findViewById(R.id.buttonSend);
		sendButton.setShareContent(shareContent);

		//unlock facebook button if installed
		if(isAppInstalled())
			sendButton.setVisibility(View.VISIBLE);

		// The null check keeps one receiver per activity instance, so onResume and onPause always
		// work with the same object.
		if(firebaseMessageReceiver == null)
			firebaseMessageReceiver = new FirebaseMessageReceiver(this);
    }

    //check if facebook messenger is installed
	public boolean isAppInstalled() {
		try {
			getApplicationContext().getPackageManager().getApplicationInfo("com.facebook.orca", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Only btnLink is wired to this listener, in onCreate, so a click always opens the term's own
	 * URL.
	 */
	@Override
	public void onClick(View view) {
		OpenExternalUrlInAdBrowser(nodeUrl);
	}

	/**
	 * Removes any fragment already under the tag before showing a new one, so one ProductsDlg at
	 * most stays under that tag. The broadcast extras become the dialog's arguments.
	 */
	private void showProductsDialog(Bundle args) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment prev = fm.findFragmentByTag("products_dialog_fragment");
		if(prev != null)
			fm.beginTransaction().remove(prev).commit();
		ProductsDlg productsDlg = new ProductsDlg();
		productsDlg.setArguments(args);
		productsDlg.show(fm, "products_dialog_fragment");
	}

	/**
	 * Static and holding only a weak reference, so a registered receiver does not keep a finished
	 * activity alive; if the activity is gone, messages are ignored.
	 */
	public static class FirebaseMessageReceiver extends BroadcastReceiver {
		public static final String ACTION = "eu.ixtetro.LexMed.FIREBASE_MESSAGE_RECEIVER";

		private final WeakReference<DetailsBrowser> parentActivityRef;

		public FirebaseMessageReceiver(DetailsBrowser parent) {
			parentActivityRef = new WeakReference<DetailsBrowser>(parent);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION)) {
				DetailsBrowser dbActivity = parentActivityRef.get();
				if(dbActivity != null) {
					boolean showDlg = false;
					// The status is only read inside the lock; the dialog is shown after the lock
					// is released.
					synchronized (Storage.getInstance().DetailsBrowserActivityStatusGuard) {
						if (Storage.getInstance().detailsBrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING)
							showDlg = true;
					}
					if(showDlg){
                        //showDlg
						Bundle extras = intent.getExtras();
						if(extras != null){
							dbActivity.showProductsDialog(extras);
						}
					}
				}
			}
		}
	}



	/**
	 * doInBackground runs off the main thread and writes termFromDB, urlToGenerateJSON,
	 * titleDefaultLang and urlDefaultLang on the activity. onPostExecute then runs on the main
	 * thread and updates the views from titleDefaultLang alone; the Boolean result is not
	 * consulted.
	 */
	private class ProgressTask extends AsyncTask<String, Void, Boolean> {

		private Activity activity;
		private ProgressDialog dialog;
		private Context context;

		public ProgressTask(Activity activity) {
			this.activity = activity;
			context = activity;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			//wyciagamy termFromDB z nodeUrl i budujemy urlToGenerateJSON do JSONa
			String term = "wikipedia.org/wiki/";
			int firstPos = nodeUrl.indexOf(term);
			firstPos = firstPos + term.length();
			termFromDB = nodeUrl.substring(firstPos);
			urlToGenerateJSON = "https://" + LANG_FROM_DATABASE + ".wikipedia.org/w/api.php?action=query&titles="
					+ termFromDB + "&prop=langlinks&lllimit=max&format=json";

			//przetwarzamy jsona
			JSONParser jParser = new JSONParser();
			String json = jParser.getJSONFromUrl(urlToGenerateJSON);
			// A plain text search in the raw JSON, e.g. device language "en" looks for
			// "lang":"en".
			String lookingFor = "\"lang\":\"" + langDefault + "\"";
			if (json.contains(lookingFor)) {
				//w indexOf przesylam lookingFor, zeby znalezc w Stringu json ciag wyszukiwany
				// ale otrzymane z indexOf "pos" to jest pozycja pierwszego znaku Stringu lookingFor w wyszukiwanym tekscie
				int pos = json.indexOf(lookingFor);
				pos += lookingFor.length();
				pos += 6; //skip the separator before the title value
				titleDefaultLang = "";
				// Copies characters up to the next double quote; as a do-while it takes at least
				// one character.
				do {
					titleDefaultLang += json.charAt(pos);
					pos++;
				} while (json.charAt(pos)!='"');
				//trzeba zamienic \u015b\u0119... na slowa w ludzkim czytelnym zapisie
				while (titleDefaultLang.contains("\\u")) {
					int letterPos = titleDefaultLang.indexOf("\\u");
					String letter = titleDefaultLang.substring(letterPos + 2, (letterPos + 6));
					String temp = "\\u".concat(letter);
					titleDefaultLang = titleDefaultLang.replace(temp, String.valueOf((char) Integer.parseInt(letter, 16)));
				}
				urlDefaultLang = "https://" + langDefault + ".wikipedia.org/wiki/"
						+ titleDefaultLang;
				Log.d("myTag", urlDefaultLang);
			}
            //else: w przeciwnym razie nie ma w jsonie wybranego jezyka. Zostanie zapisane "brak jezyka"
			else {
				// Cleared so onPostExecute hides the link and label.
				titleDefaultLang = "";
				Log.d("myTag", langDefault);
				Log.d("myTag", "Brak jezyka");
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			// An empty title hides both btnLink1 and the label; otherwise both are shown and the
			// label shows the title.
			if (titleDefaultLang.equals("")) {
				findViewById(R.id.btnLink1).setVisibility(View.GONE);
				findViewById(R.id.textViewLanguage).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.btnLink1).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textViewLanguage)).setText(titleDefaultLang);
				findViewById(R.id.textViewLanguage).setVisibility(View.VISIBLE);
			}
		}
	}


}
