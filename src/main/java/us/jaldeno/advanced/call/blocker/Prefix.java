/*
 * Asks the user for a dialing prefix and then calls the number passed in the launching intent's
 * "NUMBER" extra with that prefix in front. onCreate checks the number, and showDialog builds a
 * dialog whose edit field is pre-filled from the default shared preferences. OK stores the prefix
 * and the "don't ask" flag, then calls dialPrivate. OK, cancel and dismissal all finish the
 * activity, so it lives only as long as its dialog.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class Prefix extends Activity { 
	/**
	 * The number this instance's dialog dials.
	 */
	private String mNumber;
	private EditText mEditText;
	private CheckBox mCheckBox;
	private Context mContext;
	private SharedPreferences sharedPreferences;
	private View textEntryView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
       
        mNumber = getIntent().getStringExtra("NUMBER");
        
        // A missing or empty extra closes the activity before any dialog is built, so showDialog
        // and dialPrivate can rely on mNumber being non-empty.
        if(mNumber==null||mNumber.length()==0) {
            finish();
            return;
        }
        
        showDialog();        
    } 
       
    public void showDialog() {
          
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(PhoneNumberUtils.formatNumber(mNumber));
        alertDialog.setIcon(R.drawable.dia_question);
        textEntryView = LayoutInflater.from(this).inflate(R.layout.prefix, null);
        alertDialog.setView(textEntryView);
        mContext = getBaseContext();
  		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The last saved prefix pre-fills the field; before any save, the string resource default
        // is used instead.
        String prefix = sharedPreferences.getString("prefix", getString(R.string.prefix_default));
        mEditText = (EditText) textEntryView.findViewById(R.id.edit_prefix);
  		mEditText.setText(prefix);
        
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = mEditText.getText().toString();
                // The trim check also rejects whitespace-only input: a toast is shown and the
                // activity closes without saving or dialing.
                if(value.length()==0||value.trim().equals("")){
                	Toast.makeText(mContext, getString(R.string.prefix_error), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                mCheckBox = (CheckBox) textEntryView.findViewById(R.id.dont_ask);
                boolean dontAsk = mCheckBox.isChecked();
                SharedPreferences.Editor editor = sharedPreferences.edit();
    			editor.putString("prefix", value);
    			editor.putBoolean("prefix_dont_ask", dontAsk);
    			// Preferences are committed before dialing, so the prefix and flag are kept even
    			// if starting the call throws.
    			editor.commit();
    			dialPrivate(value);
                finish();
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }});
        
        // Covers dismissal by the back key, which triggers neither button listener.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	finish();
        }});
        
        alertDialog.show();
  } 
  
  public void dialPrivate(String prefix) {
  	Intent callIntent = new Intent(Intent.ACTION_CALL);
 	// The prefix is prepended untrimmed: prefix "9" and number "5551234" dial the tel URI for
 	// "95551234".
 	callIntent.setData(Uri.fromParts("tel", prefix.concat(mNumber), null));	
 	startActivity(callIntent);
    }	
}
