package eu.ixtetro.LexMedDE;

import eu.ixtetro.LexMed.BaseBrowserActivity;

public class BrowserActivity extends BaseBrowserActivity {

	/**
	 * Creating this activity also creates and registers the German application object, so it is
	 * available before the base activity needs it.
	 */
	public BrowserActivity() {
		super();
		// The constructor registers the application object with ApplicationProxy
		new LexMedApplication();
	}

}
