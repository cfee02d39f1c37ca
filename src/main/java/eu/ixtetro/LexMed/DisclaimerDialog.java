/*
 * Shows a disclaimer that can't be cancelled. Checking the box sets showNextTime to 0, and the
 * close button saves that value under "ShowDlg8". IsShowable reads the key with a default of 1, so
 * the dialog keeps appearing until it is closed with the box checked.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import eu.ixtetro.LexMed.AppTools.Settings;

public class DisclaimerDialog extends AlertDialog{

	TextView btnClose;
	CheckBox checkNoMore;
	Context mContext = null;
	/**
	 * 1 means show again; closing without touching the box keeps the dialog showable.
	 */
	int showNextTime=1;
	
	protected DisclaimerDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.dlgmedisclaimer);
	    // Back and outside touches can't dismiss the dialog, so closing goes through btnClose,
	    // which saves the choice.
	    this.setCancelable(false);
	    this.setCanceledOnTouchOutside(false);
	    
	    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
	    this.getWindow().setAttributes(lp);
	        
	    btnClose = (TextView)findViewById(R.id.btnClose);
	    checkNoMore = (CheckBox)findViewById(R.id.checkNoMore);
	    checkNoMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showNextTime = isChecked?0:1;
				
			}
		});
	    btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Settings.SaveValue(mContext, "ShowDlg8", showNextTime);
				DisclaimerDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Returns true on first run, because the default of 1 applies when the key was never saved.
	 */
	public static boolean IsShowable(Context ctx){
		int val = Settings.LoadValue(ctx, "ShowDlg8", 1);
		return val==1;
	}

}
