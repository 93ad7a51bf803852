/*
 * Tests the incoming-call path. A PHONE_STATE broadcast reaches CallReceiver, which starts
 * CallBlockService, and the test runs that service itself through handle. The service asks Block
 * for a decision and acts through the telephony service, whose calls land in phone.log. Tests that
 * uninstall TelephonyService check the fallbacks: ringer muting, AcceptCallActivity and
 * DismissMissedCall. Some methods wait for the call to end, so a separate thread hangs up once the
 * awaited action shows. The later tests cover what starts after a decision (ScreenService,
 * CallLogUpdateService, AreaCodeActivity) and Telephony's dialing.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standins.TelephonyService;

/**
 * Incoming calls: CallReceiver, CallBlockService and Block, through the telephony stand-in.
 */
public class CallTest extends AppTest {

	private static final String CALLER = "5551234567";

	/** The phone rings: the PHONE_STATE broadcast reaches the app's receivers. */
	private void ring(String number) {
		// The state is set before the broadcast, so anything that reads the phone state during
		// handling finds it ringing.
		setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		idle();
	}

	/** Runs the CallBlockService that the receiver started. */
	private void handle() {
		// The receiver only starts the service. Taking its intent and running it here keeps the
		// handling on the test thread.
		Intent started = nextService();
		assertEquals(CallBlockService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(CallBlockService.class, started).create().handleIntent();
		idle();
	}

	/** The caller hangs up once the phone does what the test waits for. */
	private Thread hangUpWhen(java.util.function.BooleanSupplier condition) {
		// handle() runs on the test thread, so the hang-up must come from another thread, which
		// spins until the awaited action appears.
		Thread caller = new Thread(() -> {
			while (!condition.getAsBoolean()) {
				Thread.yield();
			}
			setCallState(TelephonyManager.CALL_STATE_IDLE);
		});
		caller.start();
		return caller;
	}

	private List<String> history() {
		return rows(Common.DATABASE_NAME, "SELECT Phone, Action FROM tCallLog");
	}

	@Test
	public void aBlockedCallIsAnsweredAndEnded() {
		block(CALLER);
		ring(CALLER);
		handle();

		// The default method answers the call and then ends it, leaving the phone idle. It also
		// logs the reason and records the caller as the last incoming call.
		assertEquals(List.of("answerRingingCall", "endCall"), phone.log);
		assertEquals(TelephonyManager.CALL_STATE_IDLE, callState());
		assertEquals(List.of(CALLER + "|Call blocked - On the block list"), history());
		assertEquals(CALLER, Common.getLastIncomingCall(app));
	}

	@Test
	public void theMuteSettingGivesTheRingerBackWhenTheCallerHangsUpDuringTheLookup() {
		put("mute", true);
		block(CALLER);
		ring(CALLER);
		// Going idle before the service runs stands for a caller hanging up during the lookup.
		// With mute on, the ringer goes back to normal and no telephony action is taken.
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		handle();
		AudioManager audio = app.getSystemService(AudioManager.class);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(phone.log.isEmpty());

		// a mute not yet undone is not taken for the user's own mode
		new AudioService(app).muteRingStream();
		AudioService next = new AudioService(app);
		next.muteRingStream();
		next.unMuteRingStream();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void aBlockedCallIsDeclined() {
		put("method", "Decline");
		block(CALLER);
		ring(CALLER);
		handle();

		assertEquals(List.of("endCall"), phone.log);
		assertEquals(TelephonyManager.CALL_STATE_IDLE, callState());
		assertEquals(1, history().size());
	}

	@Test
	public void anEntrysOwnMethodSilencesTheCallAndClearsTheMissedCallNotice() throws Exception {
		put("clear_missed", true);
		block(CALLER);
		sql(Common.DATABASE_NAME, "UPDATE tBlockListExt SET METHOD = 'Silence'");
		ring(CALLER);
		// The hang-up waits for silenceRinger. After it, clear_missed cancels the missed-call
		// notice through the service.
		Thread caller = hangUpWhen(() -> phone.log.contains("silenceRinger"));
		handle();
		caller.join();

		assertEquals(List.of("silenceRinger", "cancelMissedCallsNotification"), phone.log);
		assertEquals(List.of(CALLER + "|Call blocked - On the block list"), history());
	}

	@Test
	public void withoutTheTelephonyServiceSilenceMutesAndTheCallLogClearsTheNotice() throws Exception {
		TelephonyService.uninstall();
		put("method", "Silence");
		put("clear_missed", true);
		block(CALLER);
		call(CALLER, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());
		AudioManager audio = app.getSystemService(AudioManager.class);
		ring(CALLER);
		// Without the service, Silence sets the ringer to silent, and the hang-up waits for that.
		// Afterwards normal mode returns, and DismissMissedCall marks the missed entry NEW 0 and
		// IS_READ 1, then finishes at once.
		Thread caller = hangUpWhen(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
		handle();
		caller.join();

		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		Intent dismiss = nextActivity();
		assertEquals(DismissMissedCall.class.getName(), dismiss.getComponent().getClassName());
		assertTrue(open(DismissMissedCall.class, dismiss).isFinishing());
		Cursor log = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NEW, CallLog.Calls.IS_READ }, null, null, null);
		assertTrue(log.moveToFirst());
		assertEquals("0|1", log.getInt(0) + "|" + log.getInt(1));
		log.close();
	}

	@Test
	public void withoutTheTelephonyServiceAcceptCallActivityAnswers() throws Exception {
		TelephonyService.uninstall();
		block(CALLER);
		ring(CALLER);
		Intent started = nextService();
		CallBlockService blocker = Robolectric.buildIntentService(CallBlockService.class, started)
				.create().get();
		// onHandleIntent runs on its own thread because it waits for the call to be answered.
		// Meanwhile the test waits for AcceptCallActivity to start.
		Thread service = new Thread(() -> blocker.onHandleIntent(started));
		service.start();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent accept = nextActivity();
		assertEquals(AcceptCallActivity.class.getName(), accept.getComponent().getClassName());

		AcceptCallActivity screen = open(AcceptCallActivity.class, accept);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())));
		// The phone app picks up on the headset button; the screen goes once the phone stops ringing
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		idle();
		assertTrue(screen.isFinishing());
		service.join();
		assertEquals(List.of(CALLER + "|Call blocked - On the block list"), history());
	}

	@Test
	public void aBlockedCallIsAutoRepliedNotifiedRemovedFromTheCallLogAndShortensTheScreenTimeout() {
		put("send_sms", true);
		put("notifications", true);
		put("remove_call_log", true);
		// Keyguard restricted input mode is set before the ring, and under it a blocked call
		// starts ScreenService.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		block(CALLER);
		ring(CALLER);
		handle();

		assertEquals(CALLER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
				.getDestinationAddress());
		assertEquals("I can't take your call.",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals("Call blocked: 555-123-4567", shadowOf(notifications).getAllNotifications()
				.get(0).extras.getCharSequence("android.text").toString());
		assertEquals(ScreenService.class.getName(), nextService().getComponent().getClassName());

		// CallLogUpdateService waits for the call to reach the call log, then deletes it
		Intent update = nextService();
		assertEquals(CALLER, update.getStringExtra("NUMBER"));
		// The service starts before the call reaches the log. Inserting the row afterwards and
		// idling lets the service see it and delete it, so the count is 0.
		Robolectric.buildService(CallLogUpdateService.class, update).create().startCommand(0, 1);
		call(CALLER, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
		idle();
		Cursor log = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		assertEquals(0, log.getCount());
		log.close();
	}

	@Test
	public void theScreenTimeoutIsShortenedAndRestoredWhenTheIdleAlarmFires() {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		// started again before it restored, as a second blocked call does
		Robolectric.buildService(ScreenService.class).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(5000, Settings.System.getInt(app.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, 0));

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertEquals(30000, Settings.System.getInt(app.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, 0));
	}

	@Test
	public void anAllowedCallIsLoggedAndShowsTheCallersLocation() {
		new NANPBuilder().execute(app);
		ActivityManager.RunningTaskInfo inCall = new ActivityManager.RunningTaskInfo();
		inCall.topActivity = new ComponentName("com.android.phone", "com.android.phone.InCallScreen");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(inCall));
		ring("2125551234");
		handle();

		assertTrue(phone.log.isEmpty());
		assertEquals(List.of("2125551234|Call allowed - No rule applies"), history());
		open(AreaCodeActivity.class, nextActivity());
		assertEquals("New York, US", ShadowToast.getTextOfLatestToast());
		// shown again once each time the idle alarm fires while it rings
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
		// Opening the activity shows one toast and each of the two alarms adds one, so 1 + 2 = 3.
		for (int i = 0; i < 2; i++) {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			idle();
		}
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void telephonyDialsOnlyWhileThePhoneIsIdle() {
		// Dialing goes through the service and moves the phone off-hook. A second call while
		// off-hook dials nothing, so the log keeps one entry.
		new Telephony(app).call("5557654321");
		assertEquals(List.of("call 5557654321"), phone.log);
		assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, callState());

		new Telephony(app).call("5550000000");
		assertEquals(1, phone.log.size());

		// without the service, nothing is dialed and nothing fails
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		TelephonyService.uninstall();
		new Telephony(app).call("5550000000");
		assertEquals(1, phone.log.size());
	}
}
