/*
 * Tests the BlockList screen in its two modes. BLOCK works on tBlockListExt and EXCEPTION on
 * tExceptionList, and the tabs of BlockListActivity open the screen with these modes. Every
 * addition follows the same path: the Add icon starts AddMethod, a dialog option is chosen, and
 * the option leads to a picker ListActivity whose result is handed back, a typed-number dialog, or
 * a Confirmation screen. The options by index are 0 contacts, 1 group, 2 call log, 3
 * conversations, 4 typed, 5 last call and 6 last text. Results are read straight from the database
 * as "NUMBER|NAME" rows.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standins.Device;

/**
 * The block list and the exception list: BlockList and the screens it adds from.
 */
public class BlockListTest extends AppTest {

	private static final String BLOCKED = "SELECT NUMBER, NAME FROM tBlockListExt";
	/**
	 * Export and import share this one file. removeFile deletes it after each test, so no test
	 * finds a file left by another.
	 */
	private final File file = new File(Device.storage("sdcard"), "acb-test.dat");

	@After
	public void removeFile() {
		file.delete();
	}

	/**
	 * The MODE extra ("BLOCK" or "EXCEPTION") chooses the list. It is the same extra the tabs put
	 * in their content intents.
	 */
	private BlockList open(String mode) {
		return open(BlockList.class, new Intent(app, BlockList.class).putExtra("MODE", mode));
	}

	/** Presses Add and picks an option of AddMethod's dialog. */
	private void add(BlockList screen, int option) {
		screen.findViewById(R.id.add_icon).performClick();
		// The Add icon starts AddMethod as its own activity, so its dialog exists only after that
		// intent is opened. idle then lets the chosen option's work run.
		open(AddMethod.class, nextActivity());
		shadowOf(dialog()).clickOnItem(option);
		idle();
	}

	/** Taps a row of the picker that BlockList started and hands its result back. */
	private void pick(BlockList screen, Class<? extends ListActivity> picker, int row) {
		// Taking the next for-result intent consumes it, so every pick must follow exactly one
		// add. The class check catches an option that opened the wrong picker.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(picker.getName(), request.getComponent().getClassName());
		ListActivity list = open(picker, request);
		// The picker's adapter may not be set right after it opens, so the test waits for it
		// before tapping.
		waitFor(() -> list.getListAdapter() != null);
		tapRow(list, row);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Handing the picker's result intent back to BlockList is how the picked entry reaches the
		// list.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		idle();
	}

	private void type(AlertDialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	/**
	 * Opens the export or import menu item, types the file name and presses OK. An empty name is
	 * refused with the valid_file toast.
	 */
	private void fileDialog(BlockList screen, int menuItem, String name) {
		shadowOf(screen).clickMenuItem(menuItem);
		AlertDialog choose = dialog();
		type(choose, R.id.edit_file, name);
		click(choose, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theTabsOpenTheBlockListAndTheExceptionList() {
		BlockListActivity tabs = open(BlockListActivity.class);
		TabHost host = tabs.getTabHost();
		assertEquals("Block list", shadowOf(shadowOf(host).getSpecByTag("BLOCK")).getIndicatorLabel());
		assertEquals("BLOCK", shadowOf(shadowOf(host).getSpecByTag("BLOCK")).getContentAsIntent()
				.getStringExtra("MODE"));
		assertEquals("Exception list",
				shadowOf(shadowOf(host).getSpecByTag("EXCEPTION")).getIndicatorLabel());
		Intent exceptions = shadowOf(shadowOf(host).getSpecByTag("EXCEPTION")).getContentAsIntent();

		// with no recent text the block list's tab stops answering Add
		add(open("BLOCK"), 6);
		assertEquals(app.getString(R.string.no_recent_sms), ShadowToast.getTextOfLatestToast());
		BlockList screen = open(BlockList.class, exceptions);
		Common.setLastIncomingCall(app, "5551234567");
		// In the exception tab, option 5 writes the last caller straight to tExceptionList, with
		// the dashed number as its name. No Confirmation screen starts, as nextActivity being null
		// shows.
		add(screen, 5);
		assertEquals(List.of("5551234567|555-123-4567"),
				rows(Common.DATABASE_NAME, "SELECT NUMBER, NAME FROM tExceptionList"));
		assertNull(nextActivity());
	}

	@Test
	public void numbersAreAddedFromContactsAGroupTheCallLogAndConversations() {
		group("Family", contact("Ann", "5550001111"));
		call("5552223333", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
		ContentValues address = new ContentValues();
		address.put("address", "5554445555");
		Uri recipient = app.getContentResolver().insert(
				Uri.parse("content://mms-sms/canonical-addresses"), address);
		// The conversation refers to its address only through recipient_ids, the id returned by
		// the canonical-addresses insert. That link is how the conversation picker resolves
		// 5554445555.
		ContentValues conversation = new ContentValues();
		conversation.put("recipient_ids", recipient.getLastPathSegment());
		conversation.put("snippet", "Hello");
		conversation.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(Uri.parse("content://mms-sms/conversations"), conversation);

		BlockList screen = open("BLOCK");
		add(screen, 0);
		pick(screen, ContactList.class, 0);
		add(screen, 1);
		pick(screen, ContactGroupsActivity.class, 0);
		add(screen, 2);
		pick(screen, AndroidCallLog.class, 0);
		add(screen, 3);
		pick(screen, AndroidSMS.class, 0);

		// A group is stored as "<count> contacts with phone" under the group's name. A number
		// without a contact name gets its 3-3-4 dashed form as its name.
		assertEquals(List.of("5550001111|Ann", "1 contacts with phone|Family",
				"5552223333|555-222-3333", "5554445555|555-444-5555"), rows(Common.DATABASE_NAME, BLOCKED));
		assertEquals(4, screen.getListAdapter().getCount());
	}

	@Test
	public void numbersAreTypedInOrTakenFromTheLastCallAndTheLastText() {
		BlockList screen = open("BLOCK");
		add(screen, 4);
		// Pressing OK on the empty typed-number dialog is refused with valid_number. "212 555 *"
		// is then stored as "212555*": the spaces are dropped and the star is kept as a range.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.valid_number), ShadowToast.getTextOfLatestToast());
		add(screen, 4);
		AlertDialog typed = dialog();
		type(typed, R.id.EditPhone, "212 555 *");
		click(typed, AlertDialog.BUTTON_POSITIVE);

		Common.setLastIncomingCall(app, "5551234567");
		add(screen, 5);
		// In the block tab, the last call and the last text both pass through a Confirmation
		// dialog before anything is written.
		open(Confirmation.class, nextActivity());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		text("5557654321", System.currentTimeMillis());
		add(screen, 6);
		open(Confirmation.class, nextActivity());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		assertEquals(List.of("212555*|212555*", "5551234567|555-123-4567", "5557654321|555-765-4321"),
				rows(Common.DATABASE_NAME, BLOCKED));
	}

	@Test
	public void anEntryIsEditedGivenItsOwnMethodAndDeleted() {
		block("5551234567");
		list("tBlockListExt", "1 contacts with phone", "Family");
		BlockList screen = open("BLOCK");

		// Context item 1 edits an entry. An emptied number is refused with valid_number, and a
		// group entry (row 1) cannot be edited at all and shows cant_edit.
		contextMenu(screen, 0, 1);
		AlertDialog edit = dialog();
		type(edit, R.id.EditPhone, "");
		click(edit, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.valid_number), ShadowToast.getTextOfLatestToast());
		contextMenu(screen, 0, 1);
		edit = dialog();
		type(edit, R.id.EditPhone, "5559876543");
		type(edit, R.id.EditName, "Pizza");
		click(edit, AlertDialog.BUTTON_POSITIVE);
		contextMenu(screen, 1, 1);
		assertEquals(app.getString(R.string.cant_edit), ShadowToast.getTextOfLatestToast());

		// Item 2 opens BlockMethod for the entry's own method, and its option 2 stores "Silence".
		// Only the edited row changes; the group row keeps a null METHOD.
		contextMenu(screen, 0, 2);
		open(BlockMethod.class, nextActivity());
		shadowOf(dialog()).clickOnItem(2);
		idle();
		assertEquals(List.of("5559876543|Pizza|Silence", "1 contacts with phone|Family|null"),
				rows(Common.DATABASE_NAME, "SELECT NUMBER, NAME, METHOD FROM tBlockListExt"));

		// Item 0 deletes the entry, but only after its confirming dialog is accepted.
		contextMenu(screen, 1, 0);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("5559876543|Pizza"), rows(Common.DATABASE_NAME, BLOCKED));
		assertEquals(1, screen.getListAdapter().getCount());
	}

	@Test
	public void theTogglesFlipAnEntrysIncomingOutgoingAndTextBlocking() {
		block("5551234567");
		BlockList screen = open("BLOCK");
		// A new entry starts as true|false|true for BLOCK_CALL, NOTIFICATION and BLOCK_SMS, and
		// one click on each toggle inverts all three. The out toggle writes to NOTIFICATION, and a
		// second click on in restores 'true'.
		android.view.View row = screen.getListView().getChildAt(0);
		row.findViewById(R.id.in).performClick();
		row.findViewById(R.id.out).performClick();
		row.findViewById(R.id.msg).performClick();
		assertEquals(List.of("false|true|false"), rows(Common.DATABASE_NAME,
				"SELECT BLOCK_CALL, NOTIFICATION, BLOCK_SMS FROM tBlockListExt"));
		row.findViewById(R.id.in).performClick();
		assertEquals(List.of("true"), rows(Common.DATABASE_NAME, "SELECT BLOCK_CALL FROM tBlockListExt"));
	}

	@Test
	public void theListIsExportedClearedAndImported() throws Exception {
		BlockList screen = open("BLOCK");
		// Exporting an empty list only shows export_empty; no file dialog follows.
		shadowOf(screen).clickMenuItem(R.id.export_list);
		assertEquals(app.getString(R.string.export_empty), ShadowToast.getTextOfLatestToast());
		block("5551234567");
		list("tBlockListExt", "5557654321", "Pizza");
		// The screen is reopened so that it shows the two rows inserted behind its back.
		screen = open("BLOCK");

		fileDialog(screen, R.id.export_list, "");
		assertEquals(app.getString(R.string.valid_file), ShadowToast.getTextOfLatestToast());
		fileDialog(screen, R.id.export_list, file.getName());
		// Export writes one "NAME|NUMBER" line per entry, which reverses the table's column order.
		assertEquals("5551234567|5551234567\nPizza|5557654321\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		shadowOf(screen).clickMenuItem(R.id.clear_list);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, screen.getListAdapter().getCount());

		// Import reads both "NAME|NUMBER" lines and bare numbers; a bare number gets its dashed
		// form as its name.
		Files.write(file.toPath(), "Pizza|5557654321\n5550001111\n".getBytes(StandardCharsets.UTF_8));
		fileDialog(screen, R.id.import_list, file.getName());
		assertEquals(List.of("5557654321|Pizza", "5550001111|555-000-1111"),
				rows(Common.DATABASE_NAME, BLOCKED));
		// Importing the same file again brings up a dialog, and after OK the table still holds two
		// rows. The same entries are not stored twice.
		fileDialog(screen, R.id.import_list, file.getName());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, rows(Common.DATABASE_NAME, BLOCKED).size());

		file.delete();
		// Once the file is gone, cancelling the dialog leads to the file_not_found toast with the
		// full path, and the list keeps its two rows.
		fileDialog(screen, R.id.import_list, file.getName());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.file_not_found) + ": " + file, ShadowToast.getTextOfLatestToast());
		assertEquals(2, screen.getListAdapter().getCount());
	}
}
