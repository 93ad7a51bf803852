/*
 * Checks each outgoing call and cancels it when Block reports the number as blocked. It acts only
 * when both the "enabled" preference (on by default) and "call_block_out" (off by default) are
 * set, and only for a non-empty number. A blocked call has its result data cleared, is logged, and
 * brings up a ShowMessage screen with the formatted number and reason; an allowed call is only
 * logged.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	boolean mMainFlag;
    	boolean mOutFlag;
    	SharedPreferences mPrefs;
      
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
   		mMainFlag = mPrefs.getBoolean("enabled", true);
    	mOutFlag = mPrefs.getBoolean("call_block_out", false);

    	if (mMainFlag && mOutFlag) {
    	    
    		String mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    	 
			if ((mPhoneNumber != null) && (!mPhoneNumber.equals(""))) {
			
	    	    Block mBlock = new Block(context);
	    	    // The result carries both the decision and code, a string resource ID resolved
	    	    // here into the reason text used for the log or the message.
	    	    Block.BlockQuery mQuery = mBlock.isBlocked(mPhoneNumber, 3); 
	    	    String mReason = context.getString(mQuery.code);
	    	    if (mQuery.blocked) {
	    	    	blockCall(context, mPhoneNumber, mReason);
	    	    } else {
	    	    	allowCall(mPhoneNumber, mReason);
	    	    }
	    	    
			}
           
    	}
       
    }
    
    private void blockCall(Context context, String mPhoneNumber, String mReason) {
    	
    	// Clearing the result data of the outgoing-call broadcast stops the call from being
    	// placed, and later receivers see no number.
    	setResultData(null);
    	Common.Logv("BLOCKED OUTGOING CALL TO: " + mPhoneNumber + " - " + mReason);
		showMessage(context, mPhoneNumber, mReason);
			
    }
    
    private void allowCall(String mPhoneNumber, String mReason) {
    	
    	Common.Logv("ALLOWED OUTGOING CALL TO: " + mPhoneNumber + " - " + mReason);
			
    }
    
    private void showMessage(Context context, String mPhoneNumber, String mReason) {
    
    	Intent i = new Intent(context, ShowMessage.class);
    	i.putExtra("TITLE", context.getString(R.string.app_name));
    	i.putExtra("MESSAGE", context.getString(R.string.block_outgoing_msg).concat("\n\n")
    																		.concat(PhoneNumberUtils.formatNumber(mPhoneNumber))
    																		.concat(" (")
    																		.concat(mReason)
    																		.concat(")"));
		i.putExtra("ICON", R.drawable.dia_block);
        // Needed because the activity is started from a receiver's context rather than from an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
      
    }

}
