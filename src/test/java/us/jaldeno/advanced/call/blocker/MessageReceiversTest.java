/*
 * Pushes incoming SMS and MMS broadcasts, built from hand-made PDUs, through the app's receivers
 * and through MonitorService. A receiver registered at priority -1 records in inbox every
 * broadcast that gets past the blocker. An empty inbox therefore means the ordered broadcast was
 * aborted. Blocked messages are checked in dbSMSHistory via saved(), and the tests also check the
 * auto-reply, the notification and the last-sender preference. The sms and mmsNotification
 * builders are shared with MessagesTest.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Incoming texts and MMS: SMSReceiver, MMSReceiver, and MonitorService with BootReceiver.
 */
public class MessageReceiversTest extends AppTest {

	/**
	 * Ten digits, an even count, so sms() packs the address with no filler nibble.
	 */
	private static final String SENDER = "5551234567";
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String MMS = "application/vnd.wap.mms-message";

	/** What the phone's messaging app, below the blocker, receives. */
	private final List<String> inbox = new ArrayList<String>();

	/**
	 * The same receiver is registered twice. An SMS intent carries no MIME type, and a filter that
	 * names a data type would not match it, so texts need a filter of their own. Priority -1 puts
	 * the receiver after MMSReceiver's 999 and the default 0, so it sees only broadcasts that
	 * nobody aborted.
	 */
	@Before
	public void messagingApp() throws Exception {
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.addAction(WAP_PUSH_RECEIVED);
		filter.addDataType(MMS);
		filter.setPriority(-1);
		IntentFilter texts = new IntentFilter(SMS_RECEIVED);
		texts.setPriority(-1);
		BroadcastReceiver messaging = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				inbox.add(intent.getAction());
			}
		};
		app.registerReceiver(messaging, filter);
		app.registerReceiver(messaging, texts);
		// Robolectric registers the manifest's receivers by their actions alone; MMSReceiver's
		// filter also names the MIME type of MMS pushes
		IntentFilter manifest = new IntentFilter(WAP_PUSH_RECEIVED, MMS);
		manifest.setPriority(999);
		app.registerReceiver(new MMSReceiver(), manifest);
	}

	/** An SMS-DELIVER PDU in the GSM 7-bit alphabet. */
	static byte[] sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not octets.
		pdu.write(from.length());
		pdu.write(0x81);
		// Digits are packed two to an octet with the second one in the high nibble, and an odd
		// last digit gets 0xF above it. For example, "5551234567" becomes 55 15 32 54 76.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (from.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // 7-bit alphabet
		pdu.writeBytes(new byte[] { 0x42, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00 });
		// The user-data length counts septets, which here is one per character.
		pdu.write(text.length());
		// bits holds how many packed bits are still waiting in septets. Each character adds 7 bits
		// above them, and every whole octet is written low byte first and shifted out. Trace for
		// "Hi": 0x48 waits as 7 bits; 0x69 << 7 makes 0x34C8, so 0xC8 is written, leaving 0x34 in
		// 6 bits.
		int bits = 0, septets = 0;
		for (char c : text.toCharArray()) {
			septets |= (c & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8) {
				pdu.write(septets & 0xFF);
			}
		}
		// Flushes the last partial octet, the 0x34 of "Hi".
		if (bits > 0) {
			pdu.write(septets & 0xFF);
		}
		return pdu.toByteArray();
	}

	/** An m-notification-ind from the sender, as MMS addresses it. */
	static byte[] mmsNotification(String from) {
		byte[] address = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] { (byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x90 });
		// The length octet covers the octet before the address, the address itself and the zero
		// written after it, hence address.length + 2.
		pdu.writeBytes(new byte[] { (byte) 0x89, (byte) (address.length + 2), (byte) 0x80 });
		pdu.writeBytes(address);
		pdu.writeBytes(new byte[] { 0, (byte) 0x8E, 0x02, 0x10, 0x00 });
		return pdu.toByteArray();
	}

	private void receiveSms(String from, String text) {
		// The broadcast is ordered so that a receiver can abort it before the messaging app gets
		// it.
		app.sendOrderedBroadcast(new Intent(SMS_RECEIVED)
				.putExtra("pdus", new Object[] { sms(from, text) }).putExtra("format", "3gpp"), null);
		idle();
	}

	private void receiveMms(byte[] pdu) {
		// The type is set so that the filters that name the MMS type match.
		app.sendOrderedBroadcast(new Intent(WAP_PUSH_RECEIVED).setType(MMS).putExtra("data", pdu), null);
		idle();
	}

	private List<String> saved() {
		return rows("dbSMSHistory", "SELECT Address, Message, Action FROM tSMSHistory");
	}

	@Test
	public void aTextFromABlockedNumberIsBlockedSavedAutoRepliedAndNotified() {
		put("send_sms", true);
		put("notifications", true);
		block(SENDER);
		receiveSms(SENDER, "Buy now");

		// An empty inbox shows that SMSReceiver aborted the broadcast.
		assertTrue(inbox.isEmpty());
		assertEquals(List.of(SENDER + "|Buy now|Call blocked - On the block list"), saved());
		assertEquals(SENDER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
				.getDestinationAddress());
		// The notification shows the number formatted, not as stored.
		assertEquals("Text message blocked: 555-123-4567",
				shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)
						.extras.getCharSequence("android.text").toString());
		// The last sender is recorded even though the text was blocked.
		assertEquals(SENDER, Common.getLastIncomingSMS(app));
		// the blocked text is told to this app alone
		assertEquals(List.of(app.getPackageName()), shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> SMSManager.SMS_BLOCKED_INTENT.equals(i.getAction())).map(Intent::getPackage).toList());

		// A text from a number that is not blocked reaches the inbox and adds no row to the
		// history.
		receiveSms("5550001111", "Hi");
		assertEquals(List.of(SMS_RECEIVED), inbox);
		assertEquals(1, saved().size());
		assertEquals("5550001111", Common.getLastIncomingSMS(app));
	}

	@Test
	public void anMmsFromABlockedSenderIsBlockedAndSavedAndAMalformedOneLetThrough() {
		put("mms_block", true);
		block(SENDER);
		// The block list holds ten digits, yet the "+1" form of the sender is still blocked, and
		// it is saved as it arrived.
		receiveMms(mmsNotification("+1" + SENDER));
		assertTrue(inbox.isEmpty());
		assertEquals(List.of("+1" + SENDER + "|(multimedia message)|Call blocked - On the block list"), saved());

		// A From field cut off: not blocked (Robolectric keeps an abort that is cleared again, so
		// the messaging app's copy can't show it)
		receiveMms(new byte[] { (byte) 0x8C, (byte) 0x82, (byte) 0x89, 0x10, (byte) 0x80, '5' });
		// The history stays at one row, so the cut-off PDU was not treated as blocked.
		assertEquals(1, saved().size());
	}

	@Test
	public void theMonitorServiceHandlesCallsTextsAndMmsFromItsOwnReceivers() {
		put("use_service", true);
		put("mms_block", true);
		block(SENDER);
		// started twice, as Main and BootReceiver may
		Robolectric.buildService(MonitorService.class).create().startCommand(0, 1).startCommand(0, 2);
		// Two starts still give one notification, so a repeated start adds no second one.
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

		setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(android.telephony.TelephonyManager.EXTRA_STATE,
						android.telephony.TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, SENDER));
		idle();
		// A ringing call from a blocked number starts CallBlockService with the number as an
		// extra. The null after it shows it was started only once.
		Intent blocker = nextService();
		assertEquals(CallBlockService.class.getName(), blocker.getComponent().getClassName());
		assertEquals(SENDER, blocker.getStringExtra("number"));
		assertNull(nextService());

		receiveSms(SENDER, "Buy now");
		receiveMms(mmsNotification(SENDER));
		assertTrue(inbox.isEmpty());
		assertEquals(List.of(SENDER + "|Buy now|Call blocked - On the block list",
				SENDER + "|(multimedia message)|Call blocked - On the block list"), saved());
	}

	@Test
	public void bootStartsTheMonitorServiceOnlyInThatMode() {
		// With use_service unset, boot starts nothing; once it is set, boot starts MonitorService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(nextService());
		put("use_service", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(MonitorService.class.getName(), nextService().getComponent().getClassName());
	}
}
