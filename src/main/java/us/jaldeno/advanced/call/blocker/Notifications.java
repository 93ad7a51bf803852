/*
 * Posts a status-bar notification about a blocked call or message when the "notifications"
 * preference is on, which it is not by default. The number is turned into a display name by
 * Block.getBestName, and the origin code picks both the message text and the screen opened on tap:
 * 1 and 2 open the SMS inbox screen, anything else opens the call history. Every notification uses
 * the same ID, so a new one replaces the previous one instead of stacking.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Notifications {
	
	Context mContext;
	SharedPreferences mPrefs;
	
	public Notifications(Context mContext) {
		
		this.mContext = mContext;
	    mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
	}
	
	private static final int NOTIFICATION_ID = 1;
	
	public void displayNotification(String mPhoneNumber, int origin) {
		
		// 1 SMS
		// 2 MMS
		// otherwise Voice
		boolean mNotify = mPrefs.getBoolean("notifications", false);
		
		if (mNotify) {
			
			Block mBlock = new Block(mContext);
			String mString = mBlock.getBestName(mPhoneNumber);
			
			int icon = R.drawable.dia_blocked; 								//icon from resources
			long when = System.currentTimeMillis();         				//notification time
			CharSequence contentTitle = mContext.getString(R.string.app_name);  //message title
			String mBase = "";
			Intent notificationIntent;
			if (origin == 1) {
				mBase = mContext.getString(R.string.sms_notification_msg);
				notificationIntent = new Intent(mContext, SMSInboxActivity.class);
			} else if (origin == 2) {
				mBase = mContext.getString(R.string.mms_notification_msg);
				notificationIntent = new Intent(mContext, SMSInboxActivity.class);
			} else {
				mBase = mContext.getString(R.string.notification_msg);
				notificationIntent = new Intent(mContext, History.class);  //Intent to open on click
			}
			// For example, a base message and a name are joined as "base: name".
			CharSequence contentText = mBase + ": " + mString;     		    //message text
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			// The same text serves as the ticker text here and as the expanded body set below.
			Notification notification = new Notification(icon, contentText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;     		//erase on click
			notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
			String ns = Context.NOTIFICATION_SERVICE;         				//get service
			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
			mNotificationManager.notify(NOTIFICATION_ID, notification);     //put notification in system tray

		}
		
	}

}
