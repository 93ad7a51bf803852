/*
 * Asks the user to confirm blocking one number and, on yes, stores it in the block list table. The
 * number comes from the BLOCK_NUMBER extra when that is non-empty, otherwise from
 * Common.getLastIncomingCall. If neither gives a number, the activity shows a toast and finishes
 * without a dialog. Every dialog outcome (yes, no or cancel) ends by finishing the activity.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

public class Confirmation extends Activity {

	final String MY_DATABASE_NAME = Common.DATABASE_NAME;
	/**
	 * Set in onCreate before the dialog is shown, because the yes-button listener reads it later.
	 */
	String lastIncomingCall = null;

	private final String BLOCK_LIST_TABLE_EXT = "tBlockListExt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		String number = null;

		Intent mIntent = getIntent();
		String mExtraNumber = mIntent.getStringExtra("BLOCK_NUMBER");
		if (mExtraNumber != null && !mExtraNumber.equals(Common.EMPTY)) {
			number = mExtraNumber;
		} else {
			// get last call
			number = Common.getLastIncomingCall(getBaseContext());
		}

		lastIncomingCall = number;

		// Null here means the extra was missing or empty and the preference, app history and call
		// log lookups all found nothing.
		if (lastIncomingCall == null) {
			Toast.makeText(super.getApplicationContext(),
					getString(R.string.no_recent),
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			AlertDialog.Builder confirmation =
					new AlertDialog.Builder(this);
			confirmation.setTitle(R.string.confirm_title);
			confirmation.setIcon(R.drawable.dia_block_list);
			confirmation.setMessage(getString(R.string.confirm_msg) + "\n\n"
					+ PhoneNumberUtils.formatNumber(lastIncomingCall));
			confirmation.setPositiveButton(
					android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// addToList runs to completion, including its toast, before finish is
							// called.
							addToList(lastIncomingCall);
							finish();
						}
					});
			confirmation.setNegativeButton(
					android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			confirmation.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					});
			confirmation.show();
		}
	}

	/**
	 * Adds number to the block list
	 */
	public void addToList(String pNumber) {

		SQLiteDatabase mSQLiteDatabase = null;
		// NAME gets the formatted number, so a row added here has no separate contact name.
		String mName = PhoneNumberUtils.formatNumber(pNumber);

		try {

			mSQLiteDatabase = openOrCreateDatabase(MY_DATABASE_NAME,
					Context.MODE_PRIVATE, null);

			// Creates the table when it is missing so the insert also works on a fresh database;
			// only NUMBER and NAME get values, and the other columns stay null.
			String mCreate = "CREATE TABLE IF NOT EXISTS "
					+ BLOCK_LIST_TABLE_EXT
					+ " (ID INTEGER PRIMARY KEY, NUMBER VARCHAR, NAME VARCHAR, METHOD VARCHAR, " +
					"BLOCK_CALL VARCHAR, BLOCK_SMS VARCHAR, REPLY VARCHAR, REPLY_MSG VARCHAR, " +
					"NOTIFICATION VARCHAR) ";

			mSQLiteDatabase.execSQL(mCreate);

			String mInsert = "INSERT INTO " + BLOCK_LIST_TABLE_EXT
					+ " (NUMBER, NAME) VALUES (?, ?)";
			mSQLiteDatabase.execSQL(mInsert, new Object[] { pNumber, mName });
			// Reached only when the insert did not throw, so a failed insert shows no toast and
			// only prints its stack trace.
			Toast.makeText(super.getApplicationContext(),
					PhoneNumberUtils.formatNumber(pNumber) + " "
							+ getString(R.string.blocked),
							Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null) {
				mSQLiteDatabase.close();
			}
		}
	}
}
