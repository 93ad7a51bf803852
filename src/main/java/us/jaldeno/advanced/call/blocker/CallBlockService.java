/*
 * Decides what happens to one ringing call per intent. onHandleIntent reads the "number" extra,
 * checks the enable switches and the in-call state, then asks Block whether the number is blocked.
 * It hands off to allowCall, which adds a history entry and may open the area-code screen, or to
 * blockCall. blockCall answers then ends the call, declines it, or silences it through an
 * ITelephony binder obtained by reflection. It then waits for the ring to stop and starts the
 * follow-up work. The fields carry state from onHandleIntent into these helpers, so mContext,
 * mPreferences and mAudioService must be set before either helper runs.
 */
package us.jaldeno.advanced.call.blocker;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so fields keep
 * their last values across calls until they are reassigned.
 */
public class CallBlockService extends IntentService {

	private final String MY_DATABASE_NAME = "dbBlockList";
	private final String CALL_LOG_TABLE = "tCallLog";
	private final String LOG_TAG = "ACB_BLOCK_SERVICE";
	/**
	 * Set by IdleReceiver when the idle timer broadcast arrives; ends the answer-then-end wait
	 * loop in blockCall and is reset to false after use.
	 */
	private boolean idleTrigger = false;
	/**
	 * True only when silencing fell back to muting the ring stream, so blockCall knows to unmute
	 * afterwards even with the mute setting off.
	 */
	private boolean mAudioSilence = false;
	/**
	 * Copies the mute setting so the silence fallback does not mute a stream that is already
	 * muted.
	 */
	private boolean mMuted = false;
	private boolean mSettingMute;
	private boolean mUserPresent = false;
	private AudioService mAudioService;
	private Context mContext;
	private SharedPreferences mPreferences;
	private String mNumber;
	private String mMethod;
	private TelephonyManager tmanager;
	private ITelephony telephonyService;
	private IdleReceiver mIdleReceiver;
	/**
	 * String resource id used as the reason code; allowCall compares against it to skip unmuting
	 * on the in-call path.
	 */
	public final int R_IN_CALL = R.string.reason_in_call;

	public CallBlockService() {
		super("CallBlockService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mNumber = intent.getStringExtra("number");
		mContext = getBaseContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mAudioService = new AudioService(mContext);
		// Both switches default to true. If either is off, the number is only recorded as the last
		// incoming call: no lookup, no history entry.
		if (!mPreferences.getBoolean("enabled", true)
				|| !mPreferences.getBoolean("call_block", true)) {
			Common.setLastIncomingCall(mContext, mNumber);
			return;
		}
		// Keyguard state is read while the phone is still ringing, before any answer; blockCall
		// later uses it to decide whether to start ScreenService.
		mUserPresent = isUserPresent();
		Common.Logv("RINGING: " + mNumber);
		// With another call active and no_second_call on (its default), the new call is allowed
		// without any block lookup.
		if (mAudioService.isInCall()
				&& mPreferences.getBoolean("no_second_call", true)) {
			allowCall(mNumber, R_IN_CALL);
		} else {
			// Muting before the lookup keeps the phone quiet while Block decides; allowCall or
			// blockCall undoes it afterwards.
			mSettingMute = mPreferences.getBoolean("mute", false);
			mMuted = mSettingMute;
			mAudioSilence = false;
			if (mSettingMute) {
				mAudioService.muteRingStream();
			}
			Block mBlock = new Block(mContext);
			// mQuery.code is a string resource id that is passed on as the reason and shown
			// through getString.
			Block.BlockQuery mQuery = mBlock.isBlocked(mNumber, 0);
			if (mQuery.blocked) {
				// getBlockMethod may return null, in which case blockCall falls back to the
				// "method" preference.
				blockCall(mNumber, mQuery.code, mBlock.getBlockMethod());
			} else {
				allowCall(mNumber, mQuery.code);
			}
		}
	}

	/**
	 * Unmutes the ring stream if the mute setting muted it, records the last incoming call, and
	 * writes an "allowed" history row when history is on. If location_id is on, it then opens
	 * AreaCodeActivity in a new task, because it is started from a service context.
	 */
	public void allowCall(String number, int reason) {

		Common.Logv("ALLOWING: " + number + " - " + getString(reason));
		try {
			// mSettingMute is only read on the lookup path, so on the in-call path it may still
			// hold a value from an earlier intent. The reason check keeps that value from
			// unmuting.
			if (reason != R_IN_CALL && mSettingMute)
				mAudioService.unMuteRingStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Common.setLastIncomingCall(mContext, mNumber);
		if (mPreferences.getBoolean("history", true)) {
			addToInternalCallLog(number, getString(R.string.call_allowed)
					+ " - " + getString(reason));
		}
		Common.Logv("ALLOWED: " + number + " - " + getString(reason));
		if (mPreferences.getBoolean("location_id", true)) {
			Intent mAreaCodeActivity = new Intent(this.mContext,
					AreaCodeActivity.class);
			mAreaCodeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			mAreaCodeActivity.putExtra("number", mNumber);
			mContext.startActivity(mAreaCodeActivity);
		}
	}

	@SuppressLint("InlinedApi")
	public void blockCall(String number, int reason, String method) {
		Common.Logv("BLOCKING: " + number + " - " + getString(reason));
		// The preference itself defaults to the answer_end string, so a null method with no saved
		// preference means answer-then-end.
		if (method == null)
			method = mPreferences.getString("method",
					getString(R.string.answer_end));
		// Kept for cancelMissedCallNotice, which runs later and needs to know which method was
		// used.
		mMethod = method;
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(TELEPHONY_SERVICE);
		// If the call was answered or dropped during the lookup, nothing else happens: no SMS,
		// notification or log entry. Only the mute setting's mute is undone.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
			Common.Logv("PHONE IS NO LONGER RINGING - RETURN");
			if (mSettingMute)
				mAudioService.unMuteRingStream();
			return;
		}
		// If reflection fails, telephonyService keeps its previous value. A null there makes the
		// answer and silence helpers throw NullPointerException, which the catches below turn into
		// the fallback paths.
		connectToTelephonyService();
		if (method.equals(getString(R.string.answer_end))) {
			try {

				// The receiver and timer are set up before answering, so the wait loop below can
				// still end if the call is never picked up.
				registerIdleReceiver();
				IdleTimerAnswerCall.start(this);
				answerCallAidl();

			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Failed to answer call using ITelephony method, trying headset method.");
				// Lollipop and later answer through AcceptCallActivity, started from a new thread.
				// Older versions simulate a headset button press instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					new Thread(new Runnable() {

						@Override
						public void run() {

							Intent answerCallIntent = new Intent(mContext,
									AcceptCallActivity.class);
							answerCallIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							mContext.startActivity(answerCallIntent);
						}
					}).start();
				} else {
					newAnswerPhoneHeadsetHook(mContext);
				}

			}
			// Poll until the call is picked up or the idle timer fires

			while (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING
					&& !idleTrigger) {
				try {
					// Polls every 10 ms; an interrupt is ignored and polling simply continues.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}

			}

			// Reached either when the call went off-hook (it was answered) or when the timer
			// fired. In both cases endCall hangs up, so the caller is connected only briefly.
			if ((tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
					|| idleTrigger) {
				IdleTimerAnswerCall.cancel(this);
				ignoreCallAidl();

				// Cleared so the next intent's wait loop does not exit at once.
				if (idleTrigger) {
					idleTrigger = false;
				}
				try {
					if (mIdleReceiver != null)
						unregisterReceiver(mIdleReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The caller hung up first: the timer and receiver go too, so they can't end a
				// later call.
				IdleTimerAnswerCall.cancel(this);
				unregisterReceiver(mIdleReceiver);
			}
		} else if (method.equals(getString(R.string.decline))) {
			// Decline ends the ringing call directly; a failure is only printed and blocking
			// continues.
			ignoreCallAidl();
		} else {
			// Any method string other than answer_end or decline is handled as silence.
			try {
				silenceCallAidl();
			} catch (Exception e) {

				Log.e(LOG_TAG,
						"Failed to silence call using ITelephony method, trying audio service method.");
				mAudioSilence = true;
				if (!mMuted)
					mAudioService.muteRingStream();

			}
			// Spins until the call state leaves RINGING, whether the caller gives up or the call
			// is handled elsewhere. It then pauses 100 ms before the follow-up steps.
			while (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {

			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
		}
		// Missed-call cleanup runs only once the phone is idle again.
		if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			cancelMissedCallNotice();
		}
		// Concealed callers get no automatic SMS reply.
		if (reason != R.string.reason_concealed) {
			SMSManager smsManager = new SMSManager(mContext);
			smsManager.sendSMSAuto(mNumber);
		}
		if (mSettingMute || mAudioSilence) {
			mAudioService.unMuteRingStream();
		}
		Notifications mNotification = new Notifications(mContext);
		mNotification.displayNotification(number, 0);
		// mUserPresent was taken at ring time, so ScreenService starts only if the keyguard was
		// showing when the call arrived.
		if (mPreferences.getBoolean("screen_timeout", true)) {
			if (!mUserPresent) {
				Intent mScreenService = new Intent(mContext, ScreenService.class);
				mContext.startService(mScreenService);
			}
		}
		if (mPreferences.getBoolean("remove_call_log", false)) {
			Intent mUpdateService = new Intent(mContext,
					CallLogUpdateService.class);
			mUpdateService.putExtra("NUMBER", number);
			// The concealed flag lets CallLogUpdateService also match call-log entries that carry
			// the private or unknown marker instead of a number.
			mUpdateService.putExtra("CONCEALED", reason == R.string.reason_concealed);
			mContext.startService(mUpdateService);
		}
		if (mPreferences.getBoolean("history", true)) {
			addToInternalCallLog(number, getString(R.string.call_blocked)
					+ " - " + getString(reason));
		}
		Common.setLastIncomingCall(mContext, mNumber);
		Common.Logv("BLOCKED: " + number + " - " + getString(reason));

	}

	/**
	 * Acts only when clear_missed is on, and only for decline on an HTC device or for the exact
	 * silence method. It tries ITelephony first and falls back to the DismissMissedCall activity.
	 * mMethod must already be set by blockCall.
	 */
	public void cancelMissedCallNotice() {
		if (mPreferences.getBoolean("clear_missed", false)) {
			if ((mMethod.equals(getString(R.string.decline)) && isHTC())
					|| mMethod.equals(getString(R.string.silence))) {
				try {
					cancelMissedAidl();
				} catch (Exception e) {
					Log.e(LOG_TAG,
							"Failed to cancel missed call notification using ITelephony method, trying call log method.");
					cancelMissedCallLog();
				}
			}
		}
	}

	/**
	 * Appends a row to the app's own history table, with the time stored as a millisecond string.
	 * The table is created on first use.
	 */
	public void addToInternalCallLog(String number, String action) {
		SQLiteDatabase mSQLiteDatabase = null;
		long now = System.currentTimeMillis();
		String stringNow = Long.toString(now);
		try {
			mSQLiteDatabase = openOrCreateDatabase(MY_DATABASE_NAME,
					Context.MODE_PRIVATE, null);
			mSQLiteDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ CALL_LOG_TABLE
							+ " (Phone VARCHAR, Action VARCHAR, Time VARCHAR) ");

			// Skip entries for the same number written within the last 5 seconds
			String sql = "SELECT COUNT(1) FROM " + CALL_LOG_TABLE
					+ " WHERE Phone = ?  AND (" + stringNow
					+ "-Time)<5000 LIMIT 1";
			try {

				SQLiteStatement statement = mSQLiteDatabase
						.compileStatement(sql);
				statement.bindString(1, number);
				long count = statement.simpleQueryForLong();
				if (count == 1) {
					Common.Logv("DUPLICATE CALL LOG ENTRY - SKIPPING WRITE");
					// The database is closed and nulled here so the finally block does not close
					// it a second time.
					mSQLiteDatabase.close();
					mSQLiteDatabase = null;
					return;
				}
			} catch (Exception e) {
			}
			mSQLiteDatabase.execSQL("INSERT INTO " + CALL_LOG_TABLE
					+ " (Phone, Action, Time) VALUES (?,?,?)",
					new Object[] { number, action, stringNow });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
	}

	/**
	 * Calls the hidden getITelephony method on the runtime class of TelephonyManager. Any failure
	 * is only printed.
	 */
	private void connectToTelephonyService() {

		tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		@SuppressWarnings("rawtypes")
		Class c;
		try {
			c = Class.forName(tmanager.getClass().getName());

			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tmanager);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * RemoteException is rethrown as IllegalStateException so the catch in blockCall switches to
	 * the fallback answer path.
	 */
	private void answerCallAidl() {
		try {
			telephonyService.answerRingingCall();
		} catch (RemoteException e) {

			e.printStackTrace();
			throw new IllegalStateException(e);

		}
	}

	/**
	 * Sends a headset plug broadcast (delivered only to dynamically registered receivers), then a
	 * shell "input keyevent" for the headset hook. It follows with ordered media-button down and
	 * up broadcasts limited to receivers holding CALL_PRIVILEGED, then a headset unplug. Each
	 * broadcast step fails on its own without stopping the rest.
	 */
	private void newAnswerPhoneHeadsetHook(Context context) {
		// Simulate a press of the headset button to pick up the call

		String permission = "android.permission.CALL_PRIVILEGED";

		try {
			Intent headsetPluggedIntent = new Intent(
					Intent.ACTION_HEADSET_PLUG);
			headsetPluggedIntent
					.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headsetPluggedIntent.putExtra("state", 1);
			headsetPluggedIntent.putExtra("name", "Headset");
			sendOrderedBroadcast(headsetPluggedIntent, null);
		} catch (Exception e) {
			Common.Loge("ACTION_HEADSET_PLUG ERROR");
		}

		try {
			Runtime.getRuntime().exec(
					"input keyevent "
							+ Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
		} catch (Exception e) {
			Common.Loge("RUNTIME KEYCODE_HEADSETHOOK ERROR");
		}

		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(
						Intent.EXTRA_KEY_EVENT,
						new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_HEADSETHOOK));
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
				Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_HEADSETHOOK));

		mContext.sendOrderedBroadcast(buttonDown, permission);
		mContext.sendOrderedBroadcast(buttonUp, permission);

		try {
			Intent headsetUnpluggedIntent = new Intent(
					Intent.ACTION_HEADSET_PLUG);
			headsetUnpluggedIntent
					.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headsetUnpluggedIntent.putExtra("state", 0);
			headsetUnpluggedIntent.putExtra("name", "Headset");
			sendOrderedBroadcast(headsetUnpluggedIntent, null);
		} catch (Exception e) {
			Common.Loge("ACTION_HEADSET_PLUG ERROR");
		}
	}

	/**
	 * Swallows every error, so callers carry on whether or not the call actually ended.
	 */
	private void ignoreCallAidl() {

		try {
			telephonyService.endCall();

		} catch (RemoteException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Wrapped like answerCallAidl, so blockCall can fall back to muting the ring stream.
	 */
	private void silenceCallAidl() {
		try {
			telephonyService.silenceRinger();

		} catch (RemoteException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Wrapped like answerCallAidl, so cancelMissedCallNotice can fall back to cancelMissedCallLog.
	 */
	private void cancelMissedAidl() {
		try {
			telephonyService.cancelMissedCallsNotification();
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	private void cancelMissedCallLog() {
		Intent i = new Intent(mContext, DismissMissedCall.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * True when the keyguard is not restricting input, that is, the device is unlocked.
	 */
	public boolean isUserPresent() {
		KeyguardManager keyguardManager = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);
		return !keyguardManager.inKeyguardRestrictedInputMode();
	}

	public String getMfg() {
		return Build.MANUFACTURER;
	}

	/**
	 * Checks the first three letters of the manufacturer, ignoring case: "HTC" or "htc" gives
	 * true, while null or a name shorter than 3 characters gives false.
	 */
	public boolean isHTC() {
		boolean htc = false;
		String mMfg = getMfg();
		if (mMfg != null && mMfg.length() >= 3) {
			if (mMfg.substring(0, 3).toLowerCase(Locale.US).equals("htc")) {
				Common.Logv("HTC");
				htc = true;
			} else {
				Common.Logv("Not HTC");
			}
		}
		return htc;
	}

	/**
	 * Creates a fresh receiver on each call and replaces the field, which blockCall later
	 * unregisters.
	 */
	private void registerIdleReceiver() {
		mIdleReceiver = new IdleReceiver();
		IntentFilter intentFilter = new IntentFilter(
				IdleTimerAnswerCall.IDLE_INTENT);
		registerReceiver(mIdleReceiver, intentFilter);
	}

	/**
	 * Runs on the main thread and only sets the flag that the worker thread's wait loop polls.
	 */
	private class IdleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent.getAction().equals(IdleTimerAnswerCall.IDLE_INTENT))) {
				Common.Logv("IDLE TIMER - ANSWER CALL");
				idleTrigger = true;
			}
		}
	}

}
