/*
 * Handles incoming SMS broadcasts, rebuilding each message from its PDUs and checking its sender
 * against Block. When blocking is off or the screening service is in use, it only records the
 * sender through Common and returns. A blocked message stops the broadcast, is optionally logged
 * through SMSManager, may trigger a throttled auto reply, raises a notification and is announced
 * through an app-local SMS_BLOCKED_INTENT.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    	Bundle bundle = intent.getExtras();        
        // Each element of the pdus extra is one raw PDU as a byte array; a multipart text arrives
        // as several PDUs, and each is checked on its own below.
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage[] smsMessage = new SmsMessage[pdus.length];
        
        for (int n=0; n<pdus.length; n++) {
        	smsMessage[n] = SmsMessage.createFromPdu((byte[])pdus[n]);
        }
        
        for (SmsMessage currentMessage : smsMessage) {
        	
    		String address = currentMessage.getOriginatingAddress();
    		String email = currentMessage.getEmailFrom();
    		// An e-mail gateway sender, when present and non-empty, replaces the phone address
    		// used for matching and logging.
    		if(email != null && !email.equals("")) {
    			address = email;
    		}
    		
    		//Are we using the screening service?
        	if(sharedPreferences.getBoolean("use_service", false) ||
        	   !sharedPreferences.getBoolean("enabled", true) ||
        	   !sharedPreferences.getBoolean("sms_block", true)) {
        		//Not blocking here, or the service handles it
        		Common.setLastIncomingSMS(context, address);
        		// With the defaults (use_service false, enabled true, sms_block true) blocking
        		// happens here; this return leaves onReceive for all remaining PDUs.
        		return;
        	}
           		     
            // BLOCKING
            String message = currentMessage.getDisplayMessageBody();
            Common.Logv("SMS MESSAGE FROM: " + address);
            Block mBlock = new Block(context);
            // The result's blocked flag decides the branch, and its code is a string resource id
            // naming the reason, used in the Action text.
            Block.BlockQuery mQuery = mBlock.isBlocked(address, 2);
            
            // MESSAGE BLOCKED
            if(mQuery.blocked) {
            	// Aborting only keeps other receivers from getting the message when the broadcast
            	// is ordered.
            	abortBroadcast();
                Common.Logv("MESSAGE BLOCKED");

                SMSManager smsManager = new SMSManager(context);
                String action = context.getString(R.string.call_blocked)+ " - " + context.getString(mQuery.code);
                // Time stays null when sms_save is off, so the TIME extra sent below is null in
                // that case.
                String time = null;
                if(sharedPreferences.getBoolean("sms_save", true)) {
                	// Single quotes are removed before saving, and the stripped text is also what
                	// the broadcast carries.
                	message = message.replace("'","");
                	time = smsManager.addMessageToHistory(SMSManager.SMS_TABLE, address, message, action);
                }
    			Common.setLastIncomingSMS(context, address);
                
                // Messages blocked for the reason_concealed code get no auto reply; all others go
                // through sendSMSAuto and its throttle.
                if(mQuery.code != R.string.reason_concealed) {
                	smsManager.sendSMSAuto(address);
                }
                
                Notifications mNotification = new Notifications(context);
                mNotification.displayNotification(address, 1);
                
                Intent mIntent = new Intent(SMSManager.SMS_BLOCKED_INTENT);
                // Setting the package limits delivery of this broadcast to receivers in this app.
                mIntent.setPackage(context.getPackageName());
                mIntent.putExtra("ADDRESS", address);
                mIntent.putExtra("MESSAGE", message);
                mIntent.putExtra("TIME", time);
                mIntent.putExtra("ACTION", context.getString(R.string.call_blocked)+ " - " + context.getString(mQuery.code));
                context.sendBroadcast(mIntent);
            }
            // MESSAGE ALLOWED
            else {
		    	Common.setLastIncomingSMS(context, address);
                Common.Logv("MESSAGE ALLOWED");
                // The first allowed PDU ends the loop, so later PDUs of the same broadcast are not
                // checked.
                break;
            }
        }
	}
}
