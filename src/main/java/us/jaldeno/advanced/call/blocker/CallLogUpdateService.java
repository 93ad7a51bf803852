/*
 * Removes a blocked call's entry from the system call log once it appears. onStartCommand saves
 * the number and concealed flag, registers a call-log observer and an idle receiver, and starts
 * IdleTimerCallLog. Each call-log change checks the newest entry, and a match is deleted before
 * the service cleans up. If no match comes before the timeout broadcast, the receiver makes one
 * last attempt and stops the service anyway. onDestroy unregisters again, and the overridden
 * unregisterReceiver swallows the error a repeated unregister raises.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

public class CallLogUpdateService extends Service {
	private Context mContext;
	/**
	 * The LIMIT is appended to the sort order so the query returns only the newest call-log row.
	 */
	private static final String sortOrder = android.provider.CallLog.Calls.DATE
			+ " DESC LIMIT 1";
	private ContentObserver contentObserver;
	private Handler handler;
	private final String[] projection = new String[] {
			android.provider.CallLog.Calls._ID,
			android.provider.CallLog.Calls.NUMBER,
			android.provider.CallLog.Calls.DATE };
	private static final String IDLE_INTENT = "advanced.call.blocker.IDLE_TIMEOUT_CALL_LOG";
	private String mNumber;
	private boolean mConcealed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		mContext = getBaseContext();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNumber = intent.getStringExtra("NUMBER");
		mConcealed = intent.getBooleanExtra("CONCEALED", false);
		registerObserver();
		registerReceiver();
		IdleTimerCallLog.start(mContext);
		
		// If the process is killed, the service is restarted with the same intent, so the number
		// and concealed extras are read again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Common.Log("CALL LOG UPDATE SERVICE DESTROYED");
		unregisterReceiver(mIdleReceiver);
		unregisterObserver();
	}

	public void destroyMe() {
		stopSelf();
	}

	public void cleanUp() {
		unregisterObserver();
		unregisterReceiver(mIdleReceiver);
		stopSelf();
	}

	public void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter(IDLE_INTENT);
		registerReceiver(mIdleReceiver, intentFilter);
	}

	public void registerObserver() {
		// A second start replaces the observer of the first
		if (contentObserver != null)
			unregisterObserver();

		handler = new Handler();

		contentObserver = new MyContentObserver(handler);

		getApplicationContext().getContentResolver().registerContentObserver(
				CallLog.Calls.CONTENT_URI, true, contentObserver);
	}

	/**
	 * Swallows the exception from unregistering a receiver that is not registered, because cleanUp
	 * and onDestroy both unregister.
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
		try {
			super.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}
	}

	public void unregisterObserver() {
		try {

			// handler is null until registerObserver runs; the resulting error is caught and
			// printed.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			getApplicationContext().getContentResolver()
					.unregisterContentObserver(contentObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class MyContentObserver extends ContentObserver {

		public MyContentObserver(Handler h) {
			super(h);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// The observer is also told about this service's own deletes, which then recheck the
			// newest entry.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			Common.Log("CALL LOG CHANGED");
			if (deleteFromCallLog()) {
				IdleTimerCallLog.cancel(mContext);
				cleanUp();
			}
		}
	}

	/**
	 * Returns true only if the newest call-log row matched and was deleted. An empty log (count
	 * not 1) or any error gives false. Matching uses PhoneNumberUtils.compare, so a formatting
	 * difference such as "555-1234" against "5551234" still matches.
	 */
	public boolean deleteFromCallLog() {
		boolean deleted = false;
		try {
			ContentResolver contentResolver = getContentResolver();
			Cursor cursor = contentResolver.query(
					android.provider.CallLog.Calls.CONTENT_URI, projection,
					null, null, sortOrder);
			int count = cursor.getCount();
			if (count != 1) {
				cursor.close();
				return false;
			}

			cursor.moveToFirst();

			String logNumber = cursor.getString(
					cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER))
					.trim();
			String id = cursor.getString(cursor
					.getColumnIndex(android.provider.CallLog.Calls._ID));
			// Concealed callers show up in the call log as "-1" or "-2"
			if ((PhoneNumberUtils.compare(logNumber, mNumber))
					|| (((logNumber.equals(Common.PRIVATE_NUMBER) || logNumber.equals(Common.UNKNOWN_NUMBER)) && mConcealed))) {
				contentResolver.delete(android.provider.CallLog.Calls.CONTENT_URI,
						android.provider.CallLog.Calls._ID + "=?",
						new String[] { id });
				
				Common.Log("REMOVED NUMBER FROM CALL LOG");

				deleted = true;
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}

	 /**
	  * Timeout path: tries one final delete, then unregisters everything and stops the service
	  * whatever the result.
	  */
	 BroadcastReceiver mIdleReceiver = new BroadcastReceiver() {
	
	 @Override
	 public void onReceive(Context context, Intent intent) {
	 if ((intent.getAction().equals(IDLE_INTENT))) {
	
	 Common.Log("IDLE TIMEOUT - CALL LOG");
	 deleteFromCallLog();
	 cleanUp();
	 }
	 }
	 };

}
