/*
 * Starts MonitorService on any broadcast it receives, but only when the "use_service" preference
 * (default false) and the "enabled" preference (default true) are both true.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startService(context);
	}

	public void startService(Context context) {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		boolean mUseService = mPreferences.getBoolean(
				"use_service", false);
		boolean mEnabled = mPreferences.getBoolean("enabled", true);

		// The boot log line is written whether or not the service starts.
		if (mUseService && mEnabled) {
			Intent mMonitorService = new Intent(context,
					MonitorService.class);
			context.startService(mMonitorService);
		}
		Common.Logv("BOOT COMPLETE");

	}
}
