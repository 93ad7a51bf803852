package us.jaldeno.advanced.call.blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the blocker screens. They find the most recent incoming number, store
 * it in the default shared preferences, and format timestamps.
 */
public class Common {

	public static final String LOG_TAG = "ACB";
	private static final boolean DEBUG = false;

	public static final String EMPTY = "";

	public static final String DATABASE_NAME = "dbBlockList";
	public static final String HISTORY_TABLE = "tCallLog";

	private static final String PREFERENCE_LAST_CALL = "lastCall";
	private static final String PREFERENCE_LAST_SMS = "lastSMS";
	private static final String PREFERENCE_HISTORY = "history";

	public final static String UNKNOWN_NUMBER = "-1";
	public final static String PRIVATE_NUMBER = "-2";

	public static String getLastIncomingSMS(Context pContext) {
		Log("check prefs");
		String mLastNumber = null;

		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(pContext);

		// First check the preferences for the last incoming SMS number...
		mLastNumber = preferences.getString(PREFERENCE_LAST_SMS, null);
		// The inbox is read only when no number is stored. A stored number always wins, even over
		// newer messages.
		if (mLastNumber == null) {
			// check messaging
			Log("check messaging");
			mLastNumber = getLastIncomingSMSTextMessaging(pContext);
		}
		return mLastNumber;
	}

	private static String getLastIncomingSMSTextMessaging(Context pContext) {
		String[] mProjection = new String[] {
				"address",
				"date" };
		// The LIMIT rides in the sort-order argument so the provider returns at most one row,
		// which is the only case getValue accepts.
		String mOrderBy = "date DESC LIMIT 1";
		Cursor c = pContext.getContentResolver().query(
				Uri.parse(SMSManager.INBOX),
				mProjection, null, null, mOrderBy);
		return getValue(c);
	}

	/**
	 * Gets the last incoming number from the preferences, the app history or the call log.
	 * If the preference does not exist, reads the app history (when enabled) and
	 * falls back to the phone's call log.
	 */
	public static String getLastIncomingCall(Context pContext) {

		Log("check prefs");
		String mLastNumber = null;

		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(pContext);

		// First check the preferences for the last incoming call number...
		mLastNumber = preferences.getString(PREFERENCE_LAST_CALL, null);
		if (mLastNumber == null) {

			// Get preference for app history
			boolean cHistory = preferences.getBoolean(PREFERENCE_HISTORY, true);

			// History defaults to on when the preference was never set. A null from history falls
			// through to the system call log.
			if (cHistory) {
				// check history
				Log("check history");
				mLastNumber = getLastIncomingCallHistory(pContext);
				if (mLastNumber != null) {
					return mLastNumber;
				}
			}
			// check call log
			Log("check log");
			mLastNumber = getLastIncomingCallLog(pContext);
		}
		return mLastNumber;
	}

	/**
	 * Gets the last number from the app's call history
	 * 
	 * @return The last logged number
	 */
	private static String getLastIncomingCallHistory(Context pContext) {
		String mLastIncomingCall = null;
		SQLiteDatabase mSQLiteDatabase = null;
		try {
			mSQLiteDatabase = pContext.openOrCreateDatabase(
					Common.DATABASE_NAME, Context.MODE_PRIVATE, null);

			// Creating the table first lets a fresh install query it without an exception. An
			// empty table yields null.
			String mInit = "CREATE TABLE IF NOT EXISTS "
					+ Common.HISTORY_TABLE
					+ " (Phone VARCHAR, Action VARCHAR, Time VARCHAR) ";

			mSQLiteDatabase.execSQL(mInit);

			// Time is a VARCHAR, so DESC orders the strings as text. That matches time order only
			// while stored values have the same number of digits.
			String mQueryString = "SELECT Phone, Time FROM "
					+ Common.HISTORY_TABLE + " ORDER BY Time DESC LIMIT 1;";

			Cursor c = mSQLiteDatabase.rawQuery(mQueryString, null);

			mLastIncomingCall = getValue(c);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null) {
				mSQLiteDatabase.close();
			}
		}
		return mLastIncomingCall;
	}

	/**
	 * Gets the last incoming or missed number from the phone's call log
	 * 
	 * @return The last incoming number
	 */
	private static String getLastIncomingCallLog(Context pContext) {
		String[] mProjection = new String[] {
				CallLog.Calls.NUMBER,
				CallLog.Calls.TYPE,
				CallLog.Calls.DATE };
		// Only incoming and missed calls count. Other types, such as outgoing, are excluded.
		String mSelection = CallLog.Calls.TYPE + " IN ("
				+ Integer.toString(CallLog.Calls.INCOMING_TYPE) + ", "
				+ Integer.toString(CallLog.Calls.MISSED_TYPE) + ")";
		String mOrderBy = CallLog.Calls.DATE + " DESC LIMIT 1";
		Cursor c = pContext.getContentResolver().query(
				CallLog.Calls.CONTENT_URI,
				mProjection, mSelection, null, mOrderBy);
		return getValue(c);
	}

	/**
	 * Sets the last call preference
	 */
	public static void setLastIncomingCall(Context pContext, String pNumber) {
		// Null or empty input is ignored so a stored number is never replaced by nothing.
		if (pNumber != null && !pNumber.equals(EMPTY)) {
			setPreference(pContext, pNumber, PREFERENCE_LAST_CALL);
		}
	}

	/**
	 * Sets the last sms preference
	 */
	public static void setLastIncomingSMS(Context pContext, String pNumber) {
		if (pNumber != null && !pNumber.equals(EMPTY)) {
			setPreference(pContext, pNumber, PREFERENCE_LAST_SMS);
		}
	}

	private static void setPreference(Context pContext, String pValue, String pPreference) {
		SharedPreferences mPreferences =
				PreferenceManager.getDefaultSharedPreferences(pContext);

		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.putString(pPreference, pValue);
		mEditor.commit();
	}

	/**
	 * Returns column 0 of the single row. It returns null when the cursor is null, has zero or
	 * several rows, or the value is empty, so callers only need a null check.
	 */
	private synchronized static String getValue(Cursor c) {
		String mValue = null;
		if (c != null && c.getCount() == 1) { // Check if only one result was returned
			c.moveToFirst();
			mValue = c.getString(0);
			if (mValue != null) {
				if (mValue.equals(EMPTY)){
					mValue=null;
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return mValue;
	}

	/**
	 * Error Log
	 */
	public static void Loge(String pMessage) {
		Log.e(LOG_TAG, pMessage);
	}

	/**
	 * Verbose Log
	 */
	public static void Logv(String pMessage) {
		Log.v(LOG_TAG, pMessage);
	}

	/**
	 * Debug log, disabled
	 */
	public static void Log(String pMessage) {
	}

	/**
	 * Null or unparseable input yields 0, which simpleFormat renders as the epoch.
	 */
	private static long stringToLong(String pString) {
		long mLong = 0;
		try{
			mLong = Long.parseLong(pString);
		} catch (Exception e){}
		return mLong;
	}

	public final static String DATE_FORMAT = "E MMM dd, h:mm aa";

	/**
	 * Chosen once at class load from the default locale. A later locale change takes effect only
	 * if setFormat() is called again.
	 */
	private static SimpleDateFormat simpleDateFormat = setFormat();

	/**
	 * The US locale gets the fixed pattern: weekday, month, day, then 12-hour time with AM/PM.
	 * Every other locale gets the platform's default date-time format.
	 */
	public static final SimpleDateFormat setFormat(){
		if (Locale.getDefault().equals(Locale.US)){
			simpleDateFormat = new SimpleDateFormat( DATE_FORMAT, Locale.US );
		} else {
			simpleDateFormat = (SimpleDateFormat) SimpleDateFormat
					.getDateTimeInstance();
		}
		return simpleDateFormat;
	}

	/**
	 * Formats time present using default format
	 * 
	 * @param pTime
	 *            - time in millis as String
	 * @return Formatted String
	 */
	public static String simpleFormat(String pTime) {
		String mDate = EMPTY;
		try{
			mDate = simpleDateFormat.format(new Date(stringToLong(pTime)));
		} catch (Exception e){
			e.printStackTrace();
		}
		return mDate;
	}

	/**
	 * True only if the whole string parses as a signed long. Null, spaces, dashes, parentheses, or
	 * more digits than a long holds all give false.
	 */
	public static boolean isNumber(String pPhone) {
		boolean mIsNumber = false;
		try {
			Long.parseLong(pPhone);
			mIsNumber = true;
		} catch (Exception e) {}
		return mIsNumber;
	}
}
