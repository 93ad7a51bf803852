/*
 * Checks the shared rules the background jobs depend on. The last caller is taken from the
 * preference, the call history or the call log, in that order. The last sender is taken from the
 * preference or the phone's inbox. HistoryManager trims the call history to the newest 100 rows,
 * and SMSManager sends at most one auto-reply a minute to each address.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.CallLog;
import android.telephony.SmsManager;

import org.junit.Test;

import java.util.List;

/**
 * The rules that the jobs rest on: the last caller and sender, the history trim, the auto-reply
 * throttle.
 */
public class RulesTest extends AppTest {

	/**
	 * The table is created only if it does not exist, so the helper can be called any number of
	 * times.
	 */
	private void history(String number, long time) {
		sql(Common.DATABASE_NAME, "CREATE TABLE IF NOT EXISTS tCallLog (Phone VARCHAR, Action VARCHAR, Time VARCHAR)");
		sql(Common.DATABASE_NAME, "INSERT INTO tCallLog VALUES (?, 'Call allowed', ?)", number, Long.toString(time));
	}

	@Test
	public void theLastCallerComesFromThePreferenceTheHistoryOrTheCallLog() {
		assertNull(Common.getLastIncomingCall(app));
		// Only the missed call counts as incoming; the newer outgoing call is ignored.
		call("5550000001", CallLog.Calls.MISSED_TYPE, 1000);
		call("5550000002", CallLog.Calls.OUTGOING_TYPE, 2000);
		assertEquals("5550000001", Common.getLastIncomingCall(app));

		// When history is on, the newest history row wins over the call log.
		history("5550000003", 1700000000000L);
		history("5550000004", 1700000000001L);
		assertEquals("5550000004", Common.getLastIncomingCall(app));
		put("history", false);
		assertEquals("5550000001", Common.getLastIncomingCall(app));

		// An empty stored number is ignored, and the lookup falls back to the call log.
		Common.setLastIncomingCall(app, "");
		assertEquals("5550000001", Common.getLastIncomingCall(app));
		Common.setLastIncomingCall(app, "5550000005");
		assertEquals("5550000005", Common.getLastIncomingCall(app));
	}

	@Test
	public void theLastSenderComesFromThePreferenceOrTheInbox() {
		assertNull(Common.getLastIncomingSMS(app));
		// The newer message wins, not the one inserted last.
		text("5550000001", 2000);
		text("5550000002", 1000);
		assertEquals("5550000001", Common.getLastIncomingSMS(app));
		Common.setLastIncomingSMS(app, "5550000003");
		assertEquals("5550000003", Common.getLastIncomingSMS(app));
	}

	@Test
	public void theHistoryKeepsItsNewestHundredCalls() {
		for (int i = 0; i < 99; i++) {
			history("5550000001", 1700000000000L + i);
		}
		// 99 rows are under the limit, so nothing is trimmed.
		new HistoryManager().execute(app);
		assertEquals(List.of("99"), rows(Common.DATABASE_NAME, "SELECT COUNT(*) FROM tCallLog"));
		for (int i = 99; i < 103; i++) {
			history("5550000001", 1700000000000L + i);
		}
		// 103 rows lose their three oldest, leaving i = 3..102, hence MIN(Time) 1700000000003.
		new HistoryManager().execute(app);
		assertEquals(List.of("100|1700000000003"),
				rows(Common.DATABASE_NAME, "SELECT COUNT(*), MIN(Time) FROM tCallLog"));
	}

	@Test
	public void anAddressGetsOneAutoReplyAMinuteAndOnlyWhileTheyAreOn() {
		SMSManager sms = new SMSManager(app);
		// With send_sms off by default, nothing is sent.
		sms.sendSMSAuto("5550000001");
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		put("send_sms", true);
		put("set_sms", "Busy");
		sms.sendSMSAuto("5550000001");
		assertEquals("Busy", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// A second auto-reply to the same address within the minute is dropped, but a new address
		// still gets one.
		sms.sendSMSAuto("5550000001");
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		sms.sendSMSAuto("5550000002");
		assertEquals("5550000002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
				.getDestinationAddress());

		// Backdating every reply by 61 seconds moves them out of the one-minute window.
		sql("dbSMSHistory", "UPDATE tSMSReplyHistory SET Time = ?",
				Long.toString(System.currentTimeMillis() - 61000));
		assertTrue(sms.ableToSend("5550000001"));
		// A manual send records the time too, so the address is throttled again.
		sms.sendSMS("5550000001", "Hello", app.getString(R.string.sent_by_user));
		assertFalse(sms.ableToSend("5550000001"));
	}
}
