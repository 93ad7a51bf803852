/*
 * Tests the History screen over a tCallLog table that is created and filled before each test. It
 * holds a blocked call from "-1" and an allowed call from a saved contact. The list puts the
 * larger Time first, so row 0 is the contact's call and row 1 the "-1" call. The context items are
 * 0 details, 1 dial, 2 dial with a prefix, 3 block and 4 delete.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The history of handled calls.
 */
public class HistoryTest extends AppTest {

	private History screen;

	@Before
	public void twoCalls() {
		contact("Ann", "5550001111");
		sql(Common.DATABASE_NAME, "CREATE TABLE tCallLog (Phone VARCHAR, Action VARCHAR, Time VARCHAR)");
		sql(Common.DATABASE_NAME, "INSERT INTO tCallLog VALUES ('-1', 'Call blocked - Caller ID hidden', '1700000000000')");
		sql(Common.DATABASE_NAME, "INSERT INTO tCallLog VALUES ('5550001111', 'Call allowed - No rule applies', '1700000100000')");
		screen = openList(History.class);
	}

	/**
	 * Reads one TextView of the details dialog as a plain string.
	 */
	private String text(AlertDialog dialog, int view) {
		return ((TextView) dialog.findViewById(view)).getText().toString();
	}

	@Test
	public void detailsShowTheNameActionAndNumberOfACall() {
		assertEquals(2, screen.getListAdapter().getCount());
		contextMenu(screen, 0, 0);
		AlertDialog details = dialog();
		// The name comes from the contacts, and the number is shown both raw and dashed.
		assertEquals("Ann", text(details, R.id.info_name));
		assertEquals("Call allowed - No rule applies", text(details, R.id.info_action));
		assertEquals("5550001111", text(details, R.id.info_number));
		assertEquals("555-000-1111", text(details, R.id.info_formatted_number));
	}

	@Test
	public void aCallIsDialedPlainOrWithAPrefix() {
		// The "-1" row cannot be dialed and gets the cannot_dial toast; the contact's row opens a
		// tel: URI.
		contextMenu(screen, 1, 1);
		assertEquals(app.getString(R.string.cannot_dial), ShadowToast.getTextOfLatestToast());
		contextMenu(screen, 0, 1);
		assertEquals("tel:5550001111", nextActivity().getDataString());

		contextMenu(screen, 0, 2);
		Prefix prefix = open(Prefix.class, nextActivity());
		AlertDialog ask = dialog();
		EditText field = (EditText) ask.findViewById(R.id.edit_prefix);
		// The prefix dialog starts with "*67". A blank prefix is refused with prefix_error, and
		// the Prefix screen finishes.
		assertEquals("*67", field.getText().toString());
		field.setText(" ");
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.prefix_error), ShadowToast.getTextOfLatestToast());
		assertTrue(prefix.isFinishing());

		contextMenu(screen, 0, 2);
		open(Prefix.class, nextActivity());
		ask = dialog();
		// a second prefix dialog for another number leaves this one's number alone
		open(Prefix.class, new Intent(app, Prefix.class).putExtra("NUMBER", "5559999999"));
		((EditText) ask.findViewById(R.id.edit_prefix)).setText("#31#");
		((CheckBox) ask.findViewById(R.id.dont_ask)).setChecked(true);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("#31#5550001111", nextActivity().getData().getSchemeSpecificPart());

		// Because dont_ask was checked, the next prefixed dial skips the dialog and calls at once
		// with the saved prefix.
		contextMenu(screen, 0, 2);
		Intent call = nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("#31#5550001111", call.getData().getSchemeSpecificPart());
	}

	@Test
	public void aCallerIsBlockedFromTheHistory() {
		contextMenu(screen, 0, 3);
		Intent confirm = nextActivity();
		assertEquals(Confirmation.class.getName(), confirm.getComponent().getClassName());
		// Blocking from the history hands the number to Confirmation in BLOCK_NUMBER rather than
		// writing it at once.
		assertEquals("5550001111", confirm.getStringExtra("BLOCK_NUMBER"));
	}

	@Test
	public void callsAreDeletedOneByOneOrAllCleared() {
		// Item 4 deletes only that row. The clear_call_log item then empties the table, shows
		// history_toast and closes the screen.
		contextMenu(screen, 0, 4);
		assertEquals(List.of("-1"), rows(Common.DATABASE_NAME, "SELECT Phone FROM tCallLog"));
		assertEquals(1, screen.getListAdapter().getCount());

		shadowOf(screen).clickMenuItem(R.id.clear_call_log);
		assertTrue(rows(Common.DATABASE_NAME, "SELECT Phone FROM tCallLog").isEmpty());
		assertEquals(app.getString(R.string.history_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
