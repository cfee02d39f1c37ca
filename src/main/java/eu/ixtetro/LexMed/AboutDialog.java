/*
 * An empty public class that declares no fields or methods.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixtetro.LexMed.AppTools.DebugTools;

public class AboutDialog extends android.support.v7.app.AlertDialog 
	implements android.content.DialogInterface.OnClickListener {
	
	/**
	 * The context passed to the constructor; all string lookups, the package-manager query and
	 * activity starts in this class go through it.
	 */
	Context mContext = null;
	public AboutDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * Must run after setContentView, because it looks up layoutSources in the inflated layout. It
	 * pairs webAddress[i] with webAddressTitle[i], so both arrays must keep the same length and
	 * order.
	 */
	private void LoadSources()
	{
		LayoutInflater inflater =  getLayoutInflater();
		LinearLayout parent = (LinearLayout) findViewById(R.id.layoutSources);
		
		try {
			int webAddress[] = {R.string.url_source_val1, R.string.url_source_val2, R.string.url_source_val3, 
					R.string.url_source_val4, R.string.url_source_val5, R.string.url_source_val6, R.string.url_source_val7};
			int webAddressTitle[] = {R.string.url_source_desc1, R.string.url_source_desc2, R.string.url_source_desc3, 
					R.string.url_source_desc4, R.string.url_source_desc5, R.string.url_source_desc6, R.string.url_source_desc7};
			for (int i = 0; i < webAddress.length; i++)
			{
				String url = mContext.getString( webAddress[i]);
				String name = mContext.getString( webAddressTitle[i]);
				// A URL resource left empty skips that entry, so any of the seven slots can be
				// switched off.
				if ( url.length() > 0)
				{
					SpannableString urlUnderlined = new SpannableString( name);
					urlUnderlined.setSpan( new UnderlineSpan(), 0, urlUnderlined.length(), 0);
					View itemLayout = inflater.inflate( R.layout.websource_item, parent, false);
					Button btn = ( Button)itemLayout.findViewById( R.id.btnItem);
					btn.setText( urlUnderlined);
					// The URL is stored in the tag so the click listener can read it back from the
					// clicked view.
					btn.setTag( url);
					btn.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							try
							{
								Intent sourceIntent = new Intent( Intent.ACTION_VIEW);
								sourceIntent.setData(Uri.parse( v.getTag().toString()));
								// NEW_TASK is needed because the activity is started from a plain
								// Context rather than an Activity.
								sourceIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity( sourceIntent);
							}
							catch (Exception e)
							{
								DebugTools.debugDialog( mContext, e.getMessage());
							}
						}
					});
					parent.addView( itemLayout);
				}
			}
		}
		catch(Exception e)
		{
			// A failure while building the list is logged, and any buttons already added stay in
			// place.
			e.printStackTrace();
			DebugTools.debugLog( mContext, e.getMessage());
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate( savedInstanceState);
	    setContentView( R.layout.about);
	    // Makes the dialog window fill its parent in both directions instead of using the default
	    // dialog size.
	    WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes( params);

	    try
	    {
	    	// If the package lookup fails, the exception is swallowed and the title view keeps its
	    	// layout text.
	    	PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0);
	    	TextView textTitle = ( TextView)findViewById( R.id.textAppTitle);
	    	final String title = mContext.getString( R.string.app_name) + " v" + pkgInfo.versionName; 
	    	textTitle.setText( title);
	    }
	    catch (PackageManager.NameNotFoundException e1)
	    {
	    	
	    }

	    Button btnLicence1 = (Button) findViewById(R.id.btnLicence1);
	    Button btnLicence2 = (Button) findViewById(R.id.btnLicence2);
	    Button btnLicence3 = (Button) findViewById(R.id.btnLicence3);
	    Button btnLicence4 = (Button) findViewById(R.id.btnLicence4);
        Button btnPolicy = (Button) findViewById(R.id.btnLicence5);
        Button btnClose = (Button) findViewById(R.id.btnClose);
        Button btnAdsRemove = (Button) findViewById(R.id.btnAdsRemove);
	    
	    // One listener serves all seven fixed buttons; it maps the clicked id to a URL string
	    // resource, with -1 meaning no URL.
	    View.OnClickListener mAboutDlgOnClickListener = new View.OnClickListener() {
		    public void onClick(View v) 
		    {		    	
		        int resId = -1;
		    	if (v.getId() == R.id.btnLicence1)
		        	resId = R.string.url_wiki;
	            else if (v.getId() == R.id.btnLicence2)
	                resId = R.string.url_authors;
	            else if (v.getId() == R.id.btnLicence3)
	                resId = R.string.url_licence;
	            else if (v.getId() == R.id.btnLicence4)
		            resId = R.string.url_ipix;
                else if (v.getId() == R.id.btnLicence5)
                    resId = R.string.url_privacy_policy;
		        else if ( v.getId() == R.id.btnAdsRemove)
		            MenuManager.OpenBillingActivity( getOwnerActivity());
		    	
		    	// Only the five link buttons set resId; close and ads-remove skip straight to the
		    	// dismiss below.
		    	if ( resId != -1)
		    	{
					BaseBrowserActivity.OpenExternalUrlInAdBrowser( mContext, mContext.getResources().getString( resId));
		    	}
		    	AboutDialog.this.dismiss();
		    }
	    };

	    btnLicence1.setOnClickListener( mAboutDlgOnClickListener);
	    btnLicence2.setOnClickListener( mAboutDlgOnClickListener);	
	    btnLicence3.setOnClickListener( mAboutDlgOnClickListener);
	    btnLicence4.setOnClickListener( mAboutDlgOnClickListener);
        btnPolicy.setOnClickListener( mAboutDlgOnClickListener);
        btnClose.setOnClickListener( mAboutDlgOnClickListener);
	    btnAdsRemove.setOnClickListener( mAboutDlgOnClickListener);
	    LoadSources();
	}

	/**
	 * Required by the implemented DialogInterface.OnClickListener; it does nothing.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}
}
