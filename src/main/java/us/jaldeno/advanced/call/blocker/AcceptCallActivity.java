/*
 * Answers a ringing call when the activity comes to the foreground, by running the shell command
 * "input keyevent" with the headset-hook key code. If starting that process throws, it sends
 * ordered media-button down and up broadcasts instead. onResume registers a phone-state receiver
 * and onPause unregisters it. The receiver and onWindowFocusChanged finish the activity once the
 * phone stops ringing, while onPause relaunches it in a fresh task if it is still ringing. On HTC
 * devices with no wired headset, a headset-plugged broadcast is sent before the key event and
 * undone in a finally block.
 */
package us.jaldeno.advanced.call.blocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

public class AcceptCallActivity extends Activity {

	public static final String IDLE_INTENT = "us.jaldeno.advanced.call.blocker.IDLE_TIMEOUT_ANSWER_CALL";
	private static final String MANUFACTURER_HTC = "HTC";

	private KeyguardManager mKeyguardManager;
	private TelephonyManager mTelephonyManager;
	private AudioManager mAudioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Common.Logv("onCreate");

		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Only gaining focus triggers the check; losing focus while idle leaves the activity
		// alone.
		if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING && hasFocus) {

			Common.Logv("GAINED FOCUS BUT NOT RINGING - FINISH");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Common.Logv("onResume");

		// The receiver is registered before acceptCall, so the state change that answering causes
		// reaches it and finishes the activity.
		registerReceivers();
		// The window flags are set on each resume, because the keyguard state can change between
		// resumes.
		updateWindowFlags();

		acceptCall();
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onPause() {
		super.onPause();

		Common.Logv("onPause");

		unregisterReceivers();

		// The check runs after unregistering, so a relaunched instance registers its own receiver
		// in its own onResume.
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {

			Common.Logv("PAUSED BUT STILL RINGING - RESTARTING");
			Intent answerCallIntent = new Intent(this, AcceptCallActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK replaces the current task, so only
			// the new instance is left to answer the call.
			answerCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | //
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | //
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(answerCallIntent);
		}
	}

	BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				Common.Logv("PHONE IS NO LONGER RINING - FINISH");
				// This receiver is unregistered here and again in onPause; the try/catch in
				// unregisterReceivers absorbs the second call.
				unregisterReceivers();
				finish();
			}
		}
	};

	private void registerReceivers() {

		IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(mPhoneStateReceiver, intentFilter);
	}

	private void unregisterReceivers() {

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; any exception is ignored here.
			unregisterReceiver(mPhoneStateReceiver);
		} catch (Exception ex) {
		}
	}

	private void updateWindowFlags() {

		// The dismiss, turn-on and show-when-locked flags are added only while the keyguard
		// restricts input; otherwise they are cleared so a stale flag does not linger.
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) {

			getWindow().addFlags( //
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | //
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | //
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {

			getWindow().clearFlags( //
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | //
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | //
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	private void acceptCall() {
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {

			// True only for a case-insensitive "HTC" manufacturer with no wired headset plugged
			// in.
			boolean isHTC = MANUFACTURER_HTC.equalsIgnoreCase(Build.MANUFACTURER) && //
					!mAudioManager.isWiredHeadsetOn();

			if (isHTC) {
				broadcastHeadsetConnected(true);
			}

			try {
				// Builds a command such as "input keyevent 79"; the catch covers only a failure to
				// start the process, not a failed command.
				Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
			} catch (Exception ex) {
				Common.Loge("RUNTIME KEYCODE_HEADSETHOOK ERROR");

				String permission = "android.permission.CALL_PRIVILEGED";
				Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
				Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
				// The down event is sent before the up event, together forming one press of the
				// headset button.
				sendOrderedBroadcast(down, permission);
				sendOrderedBroadcast(up, permission);
			} finally {

				// finally sends the unplugged state even when the fallback path ran.
				if (isHTC) {
					broadcastHeadsetConnected(false);
				}
			}
		}
	}

	private void broadcastHeadsetConnected(boolean connected) {
		Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
		// FLAG_RECEIVER_REGISTERED_ONLY delivers the broadcast only to receivers registered at
		// runtime, not to manifest-declared ones.
		i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		// state 1 means plugged and 0 means unplugged.
		i.putExtra("state", connected ? 1 : 0);
		i.putExtra("name", "Headset");
		try {
			sendOrderedBroadcast(i, null);
		} catch (Exception ex) {
		}
	}
}
