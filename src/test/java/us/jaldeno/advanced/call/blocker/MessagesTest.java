package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocked messages: the threads, one thread, its messages.
 */
public class MessagesTest extends AppTest {

	private static final String ANN = "5551111111", BOB = "5552222222";
	private static final String SMS = "dbSMSHistory";

	@Before
	public void messages() {
		contact("Ann", ANN);
		new SMSManager(app).getMessages();
		sql(SMS, "INSERT INTO tSMSHistory VALUES (?, 'Buy now', 'Call blocked - On the block list', '1700000000000')", ANN);
		sql(SMS, "INSERT INTO tSMSReplyHistory VALUES (?, 'I can''t take your call.', 'Auto-reply', '1700000001000')", ANN);
		sql(SMS, "INSERT INTO tSMSHistory VALUES (?, 'Win a prize', 'Call blocked - Not a contact', '1700000002000')", BOB);
	}

	/**
	 * Reads address and body from one of the phone's SMS provider boxes, such as inbox or sent.
	 */
	private List<String> box(String box) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + box),
				new String[] { "address", "body" }, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1));
		}
		c.close();
		return rows;
	}

	private SMSActivity openThread(SMSInboxActivity inbox, int row) {
		tapRow(inbox, row);
		Intent thread = nextActivity();
		assertEquals(SMSActivity.class.getName(), thread.getComponent().getClassName());
		return open(SMSActivity.class, thread);
	}

	/**
	 * Children that are not visible are skipped, so a bubble that is hidden rather than removed
	 * does not count.
	 */
	private List<String> bubbles(SMSActivity thread) {
		RelativeLayout body = thread.findViewById(R.id.body);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < body.getChildCount(); i++) {
			View bubble = body.getChildAt(i);
			if (bubble.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) bubble.findViewById(R.id.message)).getText().toString());
			}
		}
		return texts;
	}

	/** Taps a message and picks an item of its menu: 0 delete, 1 move, 2 details. */
	private void messageMenu(SMSActivity thread, int id, int item) {
		// the bubble's android:onClick; Robolectric's inflater for the activity's base context
		// does not resolve it to the activity, as a phone's does
		thread.messageClick(thread.findViewById(R.id.body).findViewById(id));
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void threadsAreListedAndAThreadIsOpenedAndAnswered() {
		sql(SMS, "INSERT INTO tSMSHistory VALUES (?, 'Last chance', 'Call blocked - On the block list', '1700000003000')", ANN);
		ActivityController<SMSInboxActivity> shown = Robolectric.buildActivity(SMSInboxActivity.class).setup();
		SMSInboxActivity inbox = shown.get();
		// Ann's three rows and Bob's one make two threads, one per address.
		assertEquals(2, inbox.getListAdapter().getCount());
		SMSActivity thread = openThread(inbox, 0);
		assertEquals("Ann", ((TextView) thread.findViewById(R.id.textName)).getText().toString());
		// The thread merges received texts and replies in time order, so the reply sits between
		// Ann's two texts.
		assertEquals(List.of("Buy now", "I can't take your call.", "Last chance"), bubbles(thread));
		// a second thread open beside the first leaves the first one's address alone
		openThread(inbox, 1);

		((EditText) thread.findViewById(R.id.editMessage)).setText("Stop texting me");
		// button1 sends the typed text to the thread's address and stores it as a reply row.
		thread.findViewById(R.id.button1).performClick();
		assertEquals(ANN, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
				.getDestinationAddress());
		assertEquals(List.of("Stop texting me|Sent by you"), rows(SMS,
				"SELECT Message, Action FROM tSMSReplyHistory WHERE Message LIKE 'Stop%'"));
		// a text blocked while the thread is open
		block(ANN);
		// The text blocked while the thread is open is appended to the open thread as a new
		// bubble.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { MessageReceiversTest.sms(ANN, "Buy again") }).putExtra("format", "3gpp"), null);
		idle();
		assertEquals(List.of("Buy now", "I can't take your call.", "Last chance", "Stop texting me", "Buy again"),
				bubbles(thread));

		// deleting two bubbles in a row keeps the chain laid out, and the rows of the sent and the
		// received one go
		messageMenu(thread, 2, 0);
		messageMenu(thread, 3, 0);
		messageMenu(thread, 3, 0);
		assertEquals(List.of("Buy now", "Last chance"), bubbles(thread));
		// Only the three deleted messages are gone, both from the history table and from the reply
		// table.
		assertEquals(List.of("Buy now", "Last chance"), rows(SMS, "SELECT Message FROM tSMSHistory WHERE Address = ?"
				+ " UNION ALL SELECT Message FROM tSMSReplyHistory WHERE Address = ?", ANN, ANN));
		// a reply after the deletes goes below the last bubble left
		((EditText) thread.findViewById(R.id.editMessage)).setText("Bye");
		thread.findViewById(R.id.button1).performClick();
		RelativeLayout body = thread.findViewById(R.id.body);
		View reply = body.getChildAt(body.getChildCount() - 1);
		// The newest bubble's BELOW rule must name the bubble that is now last, not one that was
		// deleted.
		assertEquals("Last chance", ((TextView) body.findViewById(((RelativeLayout.LayoutParams) reply
				.getLayoutParams()).getRule(RelativeLayout.BELOW)).findViewById(R.id.message)).getText().toString());

		// the list left behind stops reloading
		shown.pause().stop();
		ListView list = inbox.getListView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertSame(list, inbox.getListView());
	}

	@Test
	public void aMessageShowsItsDetailsIsMovedToTheInboxOrDeleted() {
		SMSActivity thread = openThread(open(SMSInboxActivity.class), 0);
		// Item 2 (details) shows the stored action of the tapped message.
		messageMenu(thread, 1, 2);
		assertEquals("Call blocked - On the block list",
				((TextView) dialog().findViewById(R.id.info_action)).getText().toString());

		// Moving a message inserts it into the phone's inbox and removes it from this thread,
		// which is why id 2 is the only bubble left for the delete below.
		messageMenu(thread, 1, 1);
		assertEquals(List.of(ANN + "|Buy now"), box("inbox"));
		assertEquals(app.getString(R.string.message_moved), ShadowToast.getTextOfLatestToast());
		messageMenu(thread, 2, 0);
		assertEquals(List.of(), bubbles(thread));
		assertTrue(rows(SMS, "SELECT * FROM tSMSHistory WHERE Address = ? UNION ALL"
				+ " SELECT * FROM tSMSReplyHistory WHERE Address = ?", ANN, ANN).isEmpty());
		// Deleting the last message of a thread closes the thread.
		assertTrue(thread.isFinishing());
	}

	@Test
	public void aThreadIsDeletedOrMovedToThePhonesBoxes() {
		SMSInboxActivity inbox = open(SMSInboxActivity.class);
		contextMenu(inbox, 1, 1);
		// Deleting a thread asks first and needs the positive button.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.thread_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(1, inbox.getListAdapter().getCount());

		contextMenu(inbox, 0, 2);
		// The move is checked by polling until the list empties. Once it has, received texts are
		// in the phone inbox and replies are in the sent box.
		waitFor(() -> inbox.getListAdapter().getCount() == 0);
		assertEquals(List.of(ANN + "|Buy now"), box("inbox"));
		assertEquals(List.of(ANN + "|I can't take your call."), box("sent"));
	}

	@Test
	public void allMessagesAreDeleted() {
		SMSInboxActivity inbox = open(SMSInboxActivity.class);
		shadowOf(inbox).clickMenuItem(R.id.sms_delete);
		// After "delete all", getMessages returns null and the screen closes.
		assertNull(new SMSManager(app).getMessages());
		assertTrue(inbox.isFinishing());
	}
}
