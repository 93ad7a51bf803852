/*
 * Runs as a foreground service that listens for incoming calls, SMS and MMS through three
 * receivers, which are registered at top priority on the first start. Ringing calls are passed to
 * CallBlockService with the caller number. For SMS and MMS, the sender is checked with
 * Block.isBlocked. When it is blocked, the ordered broadcast is aborted, the message may be saved
 * to history, an auto-reply may be sent, a notification is shown and an in-app
 * SMSManager.SMS_BLOCKED_INTENT broadcast carries the details. The receivers read mPreferences and
 * mContext, which onStartCommand fills before registering them, and onDestroy unregisters all
 * three.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MonitorService extends Service {

	/**
	 * Set on the first onStartCommand and also serves as the marker that the receivers are already
	 * registered; it stays null until then.
	 */
	private Context mContext;
	private SharedPreferences mPreferences;

	private static final String LOG_TAG = "ACB";

	private static final int NOTIFICATION_ID = 93824;
	/**
	 * Highest filter priority, so these receivers run early in ordered SMS and MMS broadcasts and
	 * their abortBroadcast calls keep the message from lower-priority receivers.
	 */
	private static final int PRIORITY = Integer.MAX_VALUE;

	private static final String PHONE_ACTION = "android.intent.action.PHONE_STATE";
	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String MMS_ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String DATA_TYPE = "application/vnd.wap.mms-message";

	/**
	 * Passes each ringing event to CallBlockService; every other phone state is ignored.
	 */
	BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String mPhoneState = i.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (mPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

				String mNumber = i
						.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

				// A missing caller ID becomes "CLID_NULL" and an empty one becomes "CLID_EMPTY",
				// so CallBlockService always gets a non-empty "number" extra.
				if (mNumber == null) {
					mNumber = "CLID_NULL";
				} else if (mNumber.equals("")) {
					mNumber = "CLID_EMPTY";
				}

				Intent blockIntent = new Intent(c, CallBlockService.class);
				blockIntent.putExtra("number", mNumber);
				c.startService(blockIntent);
			}
		}
	};

	/**
	 * Decodes every PDU in the "pdus" extra, then checks each part's sender in order. The loop
	 * ends at the first allowed part, or at once when blocking is turned off, so later parts are
	 * not examined.
	 */
	BroadcastReceiver mSMSReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			final Bundle bundle = i.getExtras();
			final Object pdus[] = (Object[]) bundle.get("pdus");
			final SmsMessage smsMessage[] = new SmsMessage[pdus.length];

			for (int n = 0; n < pdus.length; n++) {
				smsMessage[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);
			}

			for (final SmsMessage currentMessage : smsMessage) {
				String from = currentMessage.getOriginatingAddress();
				String fromEmail = currentMessage.getEmailFrom();

				String msg = currentMessage.getDisplayMessageBody();

				// An e-mail sender, when present and non-empty, replaces the originating address
				// as the value that is checked and stored.
				if (fromEmail != null && !fromEmail.equals("")) {
					from = fromEmail;
				}

				// With blocking or SMS blocking off (both default to on), only the last sender is
				// recorded and the whole receiver returns.
				if(!mPreferences.getBoolean("enabled", true) || !mPreferences.getBoolean("sms_block", true)) {
					Common.setLastIncomingSMS(mContext, from);
					return;
				}

				Common.Logv("SMS MESSAGE FROM: " + from);

				Block mBlock = new Block(c);
				Block.BlockQuery mQuery = mBlock.isBlocked(from, 2);

				if (mQuery.blocked) {
					// Stops this ordered broadcast from reaching receivers below this one.
					abortBroadcast();

					Common.Logv("MESSAGE BLOCKED");
					SMSManager smsManager = new SMSManager(c);

					String action = c.getString(R.string.call_blocked) + " - " + c.getString(mQuery.code);

					String time = null;
					if(mPreferences.getBoolean("sms_save", true)) {
						// Single quotes are removed from the body before it is saved, and the
						// stripped body is also what the in-app broadcast carries.
						msg = msg.replace("'", "");
						// time stays null when saving is off, and that null is sent on as the TIME
						// extra.
						time = smsManager.addMessageToHistory(SMSManager.SMS_TABLE, from, msg, action);
					}
					Common.setLastIncomingSMS(c, from);

					// No auto-reply is sent when the block reason is reason_concealed.
					if(mQuery.code != R.string.reason_concealed)
						smsManager.sendSMSAuto(from);

					Notifications mNotification = new Notifications(c);
					mNotification.displayNotification(from, 1);

					// Broadcast the blocked message to the application
					Intent mIntent = new Intent(SMSManager.SMS_BLOCKED_INTENT);
					// Limiting the broadcast to this package means only this app's receivers get
					// the sender and body.
					mIntent.setPackage(c.getPackageName());
					mIntent.putExtra("ADDRESS", from);
					mIntent.putExtra("MESSAGE", msg);
					mIntent.putExtra("ACTION", c.getString(R.string.call_blocked) + " - " + c.getString(mQuery.code));
					mIntent.putExtra("TIME", time);
					c.sendBroadcast(mIntent);
				} else {
					Common.setLastIncomingSMS(c, from);

					Common.Logv("MESSAGE ALLOWED");
					break;
				}
			}
		}
	};

	/**
	 * Handles WAP push broadcasts of the DATA_TYPE MIME type, and returns at once when blocking or
	 * MMS blocking is off.
	 */
	BroadcastReceiver mMMSReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			if(!mPreferences.getBoolean("enabled", true) || !mPreferences.getBoolean("mms_block", true))
				return;

			try {
				if(!DATA_TYPE.equals(i.getType())) {
					Log.e(LOG_TAG, "WRONG DATA TYPE FOR PDU: " + i.getType());
					return;
				} else {
					// Aborts before parsing, so no lower receiver gets the push in the meantime.
					// clearAbortBroadcast undoes this when the header cannot be parsed, when the
					// sender is allowed, or when anything throws.
					abortBroadcast();
				}

				byte[] pdu = i.getByteArrayExtra("data");

				// Stays "Unknown" unless the PDU is type 130 with a From header, and this text is
				// then what isBlocked checks and what gets stored.
				String from = "Unknown";

				PduParser parser = new PduParser();
				PduHeaders headers = parser.parseHeaders(pdu);

				if (headers == null) {
					Log.e(LOG_TAG, "FAILED TO PARSE PDU HEADER");
					clearAbortBroadcast();
					return;
				}

				// 130 (0x82): notification indication
				if (headers.getMessageType() == 130) {
					EncodedStringValue encodedFrom = headers.getFrom();
					if (encodedFrom != null) {
						from = encodedFrom.getString();
					}
				}

				Common.Logv("MMS MESSAGE FROM: " + from);

				Block mBlock = new Block(c);
				Block.BlockQuery mQuery = mBlock.isBlocked(from, 2);

				if (mQuery.blocked) {
					abortBroadcast();

					Common.Logv("MESSAGE BLOCKED");

					SMSManager smsManager = new SMSManager(c);
					String action = c.getString(R.string.call_blocked) + " - " + c.getString(mQuery.code);

					String time = null;
					if(mPreferences.getBoolean("sms_save", true)) {
						// MMS history stores the mms_message string in place of a body, since only
						// the headers are parsed.
						time = smsManager.addMessageToHistory(SMSManager.SMS_TABLE, from, c.getString(R.string.mms_message), action);
					}

					if(mQuery.code != R.string.reason_concealed)
						smsManager.sendSMSAuto(from);

					Notifications mNotification = new Notifications(c);
					mNotification.displayNotification(from, 2);

					// Broadcast the blocked message to the application
					Intent mIntent = new Intent(SMSManager.SMS_BLOCKED_INTENT);
					mIntent.setPackage(c.getPackageName());
					mIntent.putExtra("ADDRESS", from);
					mIntent.putExtra("MESSAGE", c.getString(R.string.mms_message));
					mIntent.putExtra("ACTION", c.getString(R.string.call_blocked) + " - " + c.getString(mQuery.code));
					mIntent.putExtra("TIME", time);
					c.sendBroadcast(mIntent);
				} else {
					Common.Logv("MESSAGE ALLOWED");

					clearAbortBroadcast();
				}
			} catch (Exception e) {
				e.printStackTrace();
				clearAbortBroadcast();
			}
		}
	};
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// START_STICKY asks the system to restart the service after it is killed; the first start
		// of an instance registers the receivers and posts the notification.
		super.onStartCommand(i, flags, startId);
		// Later start requests skip setup, so the receivers are never registered a second time.
		if (mContext != null)
			return START_STICKY;

		mContext = getBaseContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		IntentFilter mPhoneStateIntent = new IntentFilter(PHONE_ACTION);
		mPhoneStateIntent.setPriority(PRIORITY);
		registerReceiver(mPhoneStateReceiver, mPhoneStateIntent);

		IntentFilter mSMSIntent = new IntentFilter(SMS_ACTION);
		mSMSIntent.setPriority(PRIORITY);
		registerReceiver(mSMSReceiver, mSMSIntent);

		IntentFilter mMMSIntent = new IntentFilter(MMS_ACTION);
		// MMS pushes carry their MIME type, which a filter without it does not match
		try {
			mMMSIntent.addDataType(DATA_TYPE);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}
		mMMSIntent.setPriority(PRIORITY);
		registerReceiver(mMMSReceiver, mMMSIntent);

		start();
		Common.Logv("MONITOR SERVICE STARTED");

		return START_STICKY;
	}

	/**
	 * Uses mContext, which only onStartCommand sets, so it needs the service to have been started
	 * first.
	 */
	public boolean isRinging() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
	}
	
	/**
	 * Ongoing, non-clearable notification that opens Main; startForeground ties it to the service
	 * under id NOTIFICATION_ID.
	 */
	private void start() {
		Notification mNotification = new Notification(R.drawable.dia_icon, null, 0);
		Intent i = new Intent(this, Main.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		mNotification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.service_running), pi);
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		startForeground(NOTIFICATION_ID, mNotification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the three registrations made in onStartCommand.
		unregisterReceiver(mPhoneStateReceiver);
		unregisterReceiver(mSMSReceiver);
		unregisterReceiver(mMMSReceiver);

		Common.Logv("MONITOR SERVICE DESTROYED");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
