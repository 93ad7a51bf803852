/*
 * Decides whether an incoming MMS push broadcast is swallowed. Only when "enabled" and "mms_block"
 * are on and "use_service" is off does it parse the PDU headers to find the sender and ask Block
 * whether that sender is blocked. On a match it aborts the ordered broadcast, optionally records
 * history, may send an automatic SMS reply, shows a notification and broadcasts an in-app blocked
 * event. Every other outcome clears the abort so the message still reaches the other receivers.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Monitors incoming MMS messages and blocks messages if necessary.  Does nothing
 * when set to use the service.
 */
public class MMSReceiver extends BroadcastReceiver {

	/**
	 * Used only for the error logs here; routine tracing goes through Common.Logv.
	 */
	private final String LOG_TAG = "ACB";
	
	/**
	 * MIME type the intent must carry; any other type is logged and left alone, and the abort is
	 * never set.
	 */
	private static final String DATA_TYPE = "application/vnd.wap.mms-message";
	
	public MMSReceiver() { }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 // Check if MMS blocking is enabled
		 final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		 // Defaults are "enabled" true, "mms_block" false and "use_service" false, so a fresh
		 // install blocks no MMS here. With "use_service" on, this receiver does nothing at all.
		 if (mPreferences.getBoolean("enabled", true)) {
			 if (mPreferences.getBoolean("mms_block", false) && 
					 (!mPreferences.getBoolean("use_service", false))) {
				 try {
					 if (!DATA_TYPE.equals(intent.getType())) {
		                    Log.e(LOG_TAG, "WRONG DATA TYPE FOR PDU: " + intent.getType());
		                } else {
		                	// The abort is taken before parsing, so every path that should let the
		                	// message through must call clearAbortBroadcast, or the message is
		                	// dropped.
		                	abortBroadcast();
		            		// Stays "Unknown" when the PDU is not the notification type or has no
		            		// From value, and that literal text is what gets checked against the
		            		// block list.
		            		String sAddress = "Unknown";             
		            		PduParser parser = new PduParser();
		            		// Raw PDU bytes come from the "data" extra; a null header result means
		            		// they could not be parsed.
		            		PduHeaders headers = parser.parseHeaders(intent.getByteArrayExtra("data"));
		            		if (headers == null) {
		            			Log.e(LOG_TAG, "FAILED TO PARSE PDU HEADER");
		            			clearAbortBroadcast();
		            			return;
		            		}
		                    
		                    if (headers.getMessageType() == 0x82) { // m-notification-ind
		                        EncodedStringValue from = headers.getFrom();
		                        if (from != null) {
		                            sAddress = from.getString();               
		                        }
		                    }
		                    
		                    Common.Logv("MMS MESSAGE FROM: " + sAddress);                    
		                    Block mBlock = new Block(context);
		                    // mQuery carries the blocked flag and a string resource id in code;
		                    // that id is turned into the reason text for history and the
		                    // broadcast.
		                    Block.BlockQuery mQuery = mBlock.isBlocked(sAddress, 2);
		                    if (mQuery.blocked) {
		                    	abortBroadcast();
		                    	Common.Logv("MESSAGE BLOCKED");
		                    	SMSManager mSMS = new SMSManager(context);
		                    	String action = context.getString(R.string.call_blocked) + " - " + 
		                    			context.getString(mQuery.code);
		                    	
		                    	// Update sms history
		                    	String time = null;
		                    	// When "sms_save" is off, time stays null, so the TIME extra sent
		                    	// below is null too.
		                    	if (mPreferences.getBoolean("sms_save", true)) {
		                    		time = mSMS.addMessageToHistory(SMSManager.SMS_TABLE, sAddress, 
		                    				context.getString(R.string.mms_message), action);
		                    	}
		                    	
		                    	// Send sms corresponding to blocking reason, if any
		                    	if (mQuery.code != R.string.reason_concealed) {
		                    		mSMS.sendSMSAuto(sAddress);	
		                    	}
		                    	
		                    	// Display a mms-blocked notification
		                    	new Notifications(context).displayNotification(sAddress, 2);

		                 	   	// Send a broadcast when an MMS is blocked
		                    	Intent mIntent = new Intent(SMSManager.SMS_BLOCKED_INTENT);
		                    	// setPackage limits delivery of the blocked event to receivers
		                    	// inside this app.
		                    	mIntent.setPackage(context.getPackageName());
		                    	mIntent.putExtra("ADDRESS", sAddress);
		                    	mIntent.putExtra("MESSAGE", context.getString(R.string.mms_message));
		                    	mIntent.putExtra("TIME", time);
		                    	mIntent.putExtra("ACTION", context.getString(R.string.call_blocked) + 
		                    			" - " + context.getString(mQuery.code));
		                        context.sendBroadcast(mIntent);
		                    } else {
		                    	Common.Logv("MESSAGE ALLOWED");
		                    	clearAbortBroadcast();
		                    }
		                }
				 	} catch (Exception ex) {
						// This also runs when a failure happens after a match, so an exception
						// part-way through lets the message through.
						ex.printStackTrace();
						clearAbortBroadcast();
					}
			 	}
		 	}
	 	}
}
