/*
 * Settings screen built from the preferences XML, with listeners for changes that need more than a
 * stored value. Turning use_service on starts MonitorService when the app is enabled, and turning
 * it off stops it; send_sms and sms_block enable or disable their dependent entries; set_sms and
 * country_code open text dialogs that save non-empty input; switching location_id on builds the
 * area-code data when none exists. onResume refreshes the two text summaries and reapplies the
 * enabled states from the current checkbox values.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Preferences extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences);
	    
		checkEnableSet();
	    
		//use service
		Preference prefUseService = findPreference("use_service");
		prefUseService.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				//run or stop service based on new values
	    		Context mContext = getBaseContext();
		    	// newValue is a Boolean, so comparing with true picks the switched-on case.
		    	// Starting also requires "enabled" (true when unset), while switching off stops
		    	// the service whatever that flag holds.
		    	if (newValue.equals(true)) {
		    		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);  
					boolean mEnabled = mPrefs.getBoolean("enabled", true);
		    		if (mEnabled) {
		    			Intent mIntent = new Intent(mContext, MonitorService.class);
	    				mContext.startService(mIntent);
		    		}
		    	} else {
		    		Intent mIntent = new Intent(mContext, MonitorService.class);
    				mContext.stopService(mIntent);
		    	}
		    	// Returning true lets the preference store the new value.
		    	return true;
		    	
		    }

		});
		
		//SMS settings
		Preference prefSendSMS = findPreference("send_sms");
		prefSendSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	
		    	Preference prefSetSMS = findPreference("set_sms");
		    	// The listener runs before the value is stored, so newValue, not the checkbox
		    	// state, decides whether set_sms is usable.
		    	if (newValue.equals(true)) {
		    		prefSetSMS.setEnabled(true);
		    	} else {
		    		prefSetSMS.setEnabled(false);
		    	}
		    	return true;
		    	
		    }
		    
		});
		
		//SMS block settings
		Preference mPrefBlockSMS = findPreference("sms_block");
		// Same pattern: sms_save is usable only while sms_block is switched on.
		mPrefBlockSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	
		    	Preference prefSaveSMS = findPreference("sms_save");
		    	if (newValue.equals(true)) {
		    		prefSaveSMS.setEnabled(true);
		    	} else {
		    		prefSaveSMS.setEnabled(false);
		    	}
		    	return true;
		    	
		    }
		    
		});
		
		//SMS message setting
		Preference prefSetSMS = findPreference("set_sms");  
		prefSetSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				
				editSMSMessage();
				// Returning false leaves the click unconsumed, so normal preference click handling
				// still runs after the dialog opens.
				return false;
				
			}
			
		});

		//Country Code Default
		Preference prefCountryCode = findPreference("country_code");   
		prefCountryCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				
			    editCountryCode();
			    return false;
			    
			}
			
		});
		
		//NANP Setup
		Preference mLocationPref = findPreference("location_id");
		mLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	
		    	// The builder runs only when the option is switched on and no area code data
		    	// exists yet. The value is stored either way.
		    	if (newValue.equals(true)) {
					NANP mNANP = new NANP(getBaseContext());
		    	    boolean mNANPExists = mNANP.nanpExists();
		    		if (!mNANPExists) {
		    			new NANPBuilder().execute(getBaseContext());
		    		}
		    	}
		    	return true;
		    	
		    }
		    
		});
		
	}
	
	@Override
	protected void onResume() {
	    
		super.onResume();
	    
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    
	    //set summary for sms message text
	    String mValue = mPrefs.getString("set_sms", getString(R.string.sms_default_msg));
	    Preference mSMSPreference = getPreferenceScreen().findPreference("set_sms");
	    mSMSPreference.setSummary(mValue);
	    
	    //set summary for country code text
	    String mCountryCode = mPrefs.getString("country_code", getString(R.string.country_code_default));
	    Preference mCountryPreference = getPreferenceScreen().findPreference("country_code");
	    mCountryPreference.setSummary(mCountryCode);
	    
		checkEnableSet();
		
	}
	
	/**
	 * Sets set_sms and sms_save enabled to match their controlling checkboxes, covering the states
	 * the change listeners do not see: the values loaded at creation and on each resume.
	 */
	public void checkEnableSet() {
		
		//send auto replies
	    CheckBoxPreference mEnabledPref = (CheckBoxPreference) getPreferenceScreen().findPreference("send_sms");
		Preference prefSetSMS = findPreference("set_sms");
	    if (mEnabledPref.isChecked()) {
	    	prefSetSMS.setEnabled(true);
	    } else {
	    	prefSetSMS.setEnabled(false);
	    }
	    
		//block sms
	    CheckBoxPreference mPrefBlockSMS = (CheckBoxPreference) getPreferenceScreen().findPreference("sms_block");
	    Preference mPrefSave = findPreference("sms_save");
	    if (mPrefBlockSMS.isChecked()) {
	    	mPrefSave.setEnabled(true);
	    } else {
	    	mPrefSave.setEnabled(false);
	    }
	    
	}
	
	public void editSMSMessage() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.set_sms);

		// Declared final so the OK listener can read the edited text from the same view.
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.inputsms, null);
		alert.setView(textEntryView);
		
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());  
		String mValue = mPrefs.getString("set_sms", getString(R.string.sms_default_msg)); 
	    EditText mEditText = (EditText) textEntryView.findViewById(R.id.edit_sms);
	    // The field starts with the saved message or the default, so OK without edits saves the
	    // same text back.
	    mEditText.setText(mValue);
		
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	 
		    	Context context = getApplicationContext();
		    	   
		    	EditText mEditSMS = (EditText) textEntryView.findViewById(R.id.edit_sms);
		    	// Empty input only shows a warning; the saved message is left as it was.
		    	if (mEditSMS.length() == 0) {
			    	Toast.makeText(context, getString(R.string.valid_msg), Toast.LENGTH_LONG).show();
		    	} else {
		    		String mSMS = mEditSMS.getText().toString();
		    		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());  
		    		SharedPreferences.Editor editor = mPrefs.edit();
		    		editor.putString("set_sms", mSMS);
		    		// commit writes synchronously, so the onResume call after it reads the new
		    		// value into the summary.
		    		editor.commit();
		    		onResume();
		    	}
		    	
		    }
		    
		});
						
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Canceled.
		    	
		    }
		    
		});

		alert.show();
			
	}
	
	/**
	 * Same flow as editSMSMessage for the country_code value: any non-empty text is saved as
	 * entered, with no further format check.
	 */
	public void editCountryCode() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.country_code);

		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.inputcountry, null);
		alert.setView(textEntryView);
		
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());  
		String mValue = mPrefs.getString("country_code", getString(R.string.country_code_default)); 
	    EditText mEditText = (EditText) textEntryView.findViewById(R.id.edit_country);
	    mEditText.setText(mValue);
		
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	 
		    	Context context = getApplicationContext();
		    	   
		    	EditText mEditCountry = (EditText) textEntryView.findViewById(R.id.edit_country);
		    	if (mEditCountry.length() == 0) {
			    	Toast.makeText(context, getString(R.string.valid_country_code), Toast.LENGTH_LONG).show();
		    	} else {
		    		String mCountry = mEditCountry.getText().toString();
		    		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());  
		    		SharedPreferences.Editor editor = mPrefs.edit();
		    		editor.putString("country_code", mCountry);
		    		editor.commit();
		    		onResume();
		    	}
		    	
		    }
		    
		});
						
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Canceled.
		    	
		    }
		    
		});

		alert.show();
			
	}

}
