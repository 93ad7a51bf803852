/*
 * Drives the Main screen through Robolectric, checking both its list of nine rows and what a tap
 * on each row does. The rows helper renders every adapter position into "name|number" strings.
 * Each test opens Main on a fresh state and then reads its effects through AppTest's helpers:
 * preferences, queued activities and services, dialogs, toasts and database rows. The first test
 * also covers the start-up work: the what's-new dialog, the area-code table and the trim of the
 * call history.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainTest extends AppTest {

	/**
	 * Idles first so that any refresh still queued on the main looper lands before the adapter is
	 * read. Each position is rendered with a null convertView, so every row gets a fresh view. A
	 * row with no number still keeps the bar, as in "Filters|".
	 */
	private List<String> rows(Main main) {
		idle();
		ListView list = main.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.number)).getText());
		}
		return rows;
	}

	@Test
	public void startShowsTheRowsAndWhatsNewOnceBuildsAreaCodesAndTrimsHistory() {
		// The history table is filled before Main opens, so the start-up trim has 150 rows to cut
		// down.
		sql(Common.DATABASE_NAME, "CREATE TABLE tCallLog (Phone VARCHAR, Action VARCHAR, Time VARCHAR)");
		// Row i is stamped 1700000000000 + i, so a trim that keeps the newest 100 leaves i =
		// 50..149, hence MIN(Time) 1700000000050 below.
		for (int i = 0; i < 150; i++) {
			sql(Common.DATABASE_NAME, "INSERT INTO tCallLog VALUES ('5551234567', 'Call allowed', ?)",
					Long.toString(1700000000000L + i));
		}
		Main main = open(Main.class);

		// The number in row 2 can only come from the history rows just inserted, since no
		// preference or call log holds one here.
		assertEquals(List.of("Blocking is on|", "Blocking method|Answer and end",
				"Block the last caller|555-123-4567", "Filters|", "Preferences|", "Block list|",
				"History|", "Blocked messages|", "Area codes|"), rows(main));
		AlertDialog whatsNew = dialog();
		assertTrue(whatsNew.isShowing());
		assertEquals(main.getString(R.string.whats_new_title), shadowOf(whatsNew).getTitle());
		assertTrue(new NANP(app).nanpExists());
		assertEquals(List.of("100|1700000000050"),
				rows(Common.DATABASE_NAME, "SELECT COUNT(*), MIN(Time) FROM tCallLog"));
		// use_service is never set in this test, so opening Main must start no service.
		assertNull(nextService());

		// Clearing the last dialog lets the second open prove that what's new is shown only once.
		ShadowAlertDialog.reset();
		open(Main.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rowZeroTurnsBlockingAndTheMonitorServiceOffAndOn() {
		put("use_service", true);
		Main main = open(Main.class);
		assertEquals(MonitorService.class.getName(), nextService().getComponent().getClassName());

		// A tap on row 0 both clears "enabled" and stops the service; the second tap sets it again
		// and restarts the service.
		tapRow(main, 0);
		assertFalse(prefs.getBoolean("enabled", true));
		assertEquals("Blocking is off|", rows(main).get(0));
		assertEquals(MonitorService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		tapRow(main, 0);
		assertTrue(prefs.getBoolean("enabled", false));
		assertEquals(MonitorService.class.getName(), nextService().getComponent().getClassName());
	}

	@Test
	public void rowOneChoosesTheDefaultMethod() {
		Main main = open(Main.class);
		tapRow(main, 1);
		Intent choose = nextActivity();
		assertEquals(BlockMethod.class.getName(), choose.getComponent().getClassName());
		// BlockMethod is opened with the very intent Main sent, and item 1 of its list dialog
		// stores "Decline".
		open(BlockMethod.class, choose);
		shadowOf(dialog()).clickOnItem(1);
		idle();

		assertEquals("Decline", prefs.getString("method", null));
		assertEquals("Blocking method|Decline", rows(main).get(1));
		// the row's method still shows in a row view that row 0 had
		ListView list = main.getListView();
		// Row 0's view, whose number is empty, is handed in as convertView. Measuring with 0, 0
		// (an unspecified spec) gives a positive height only if the reused number view is visible
		// again.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		row.measure(0, 0);
		assertTrue(row.findViewById(R.id.number).getMeasuredHeight() > 0);
	}

	@Test
	public void rowTwoBlocksTheLastCaller() {
		Main main = open(Main.class);
		tapRow(main, 2);
		// The first tap comes with no last caller set and an empty log, so Confirmation only shows
		// the no_recent toast.
		open(Confirmation.class, nextActivity());
		assertEquals(main.getString(R.string.no_recent), ShadowToast.getTextOfLatestToast());

		Common.setLastIncomingCall(app, "5551234567");
		tapRow(main, 2);
		Confirmation confirm = open(Confirmation.class, nextActivity());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		assertTrue(confirm.isFinishing());
		// With no contact for the number, the name column takes the formatted number.
		assertEquals(List.of("5551234567|555-123-4567"),
				rows(Common.DATABASE_NAME, "SELECT NUMBER, NAME FROM tBlockListExt"));
	}

	@Test
	public void theOtherRowsOpenTheirScreens() {
		Main main = open(Main.class);
		Class<?>[] screens = { Filters.class, Preferences.class, BlockListActivity.class,
				History.class, SMSInboxActivity.class, NANPActivity.class };
		// Rows 3..8 map to screens[row - 3]; each tap queues one activity, which nextActivity
		// takes in order.
		for (int row = 3; row <= 8; row++) {
			tapRow(main, row);
			assertEquals(screens[row - 3].getName(), nextActivity().getComponent().getClassName());
		}
	}
}
