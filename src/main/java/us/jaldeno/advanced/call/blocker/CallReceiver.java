/*
 * On phone-state broadcasts it acts only on RINGING. It replaces a missing or empty caller id with
 * a marker, then either just records the number when "use_service" is on or starts
 * CallBlockService with it.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getStringExtra("state").equals(
				TelephonyManager.EXTRA_STATE_RINGING)) {
			String number = intent.getStringExtra("incoming_number");
			// Null and empty numbers become distinct non-empty markers, so later code never gets a
			// null or empty number.
			if (number == null) {
				number = "CLID_NULL";
			}
			if (number.equals("")) {
				number = "CLID_EMPTY";
			}
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("use_service", false)) {
				Common.setLastIncomingCall(context, number);
			} else {
				startIntentService(context, number);
			}
		}
	}

	public void startIntentService(Context context, String number) {
		Intent blockIntent = new Intent(context, CallBlockService.class);
		blockIntent.putExtra("number", number);
		context.startService(blockIntent);
	}
}
