/*
 * Shows the preference screen from R.xml.filters, whose switches are saved in the default shared
 * preferences, where Block reads them.
 */
package us.jaldeno.advanced.call.blocker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The filter switches that Block applies to calls and texts.
 */
public class Filters extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.filters);
	}
}
