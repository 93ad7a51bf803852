/*
 * Builds one alert dialog from the intent's TITLE, MESSAGE and ICON extras, and ties the
 * activity's lifetime to it: when the dialog is closed with OK or cancelled, finish ends the
 * activity.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a message dialog from the TITLE, MESSAGE and ICON extras for callers that are no
 * activity, such as OutgoingCallReceiver. The activity lives as long as the dialog.
 */
public class ShowMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = getIntent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mIntent.getStringExtra("TITLE"))
			.setIcon(mIntent.getIntExtra("ICON", android.R.drawable.ic_dialog_info))
			.setMessage(mIntent.getStringExtra("MESSAGE"))
			.setCancelable(true)
			.setNegativeButton(android.R.string.ok, null);
		AlertDialog mAlert = builder.create();
		// Closing or cancelling the dialog dismisses it, which ends the activity.
		mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		mAlert.show();
	}
}
