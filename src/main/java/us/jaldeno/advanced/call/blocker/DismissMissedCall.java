/*
 * Marks every call-log entry that is a missed call still flagged new as neither new nor unread,
 * then finishes at once without showing anything.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CallLog;

/**
 * Clears the missed-call notice by marking the call log's new missed calls as seen, for when the
 * telephony service could not clear it.
 */
public class DismissMissedCall extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ContentValues mValues = new ContentValues();
		mValues.put(CallLog.Calls.NEW, 0);
		mValues.put(CallLog.Calls.IS_READ, 1);
		// A failed update is only printed, and finish still runs.
		try {
			getContentResolver().update(CallLog.Calls.CONTENT_URI, mValues,
					CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=?",
					new String[] { Integer.toString(CallLog.Calls.MISSED_TYPE), "1" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
