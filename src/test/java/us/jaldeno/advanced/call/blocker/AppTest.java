/*
 * Base class for the app's Robolectric tests. Before each test it prepares the application with
 * Device.install, and it gives subclasses helpers to open screens, drive lists and dialogs, and
 * write directly into the app database, the contacts, the call log, the SMS inbox and the
 * preferences. The helpers that touch the UI idle the main looper before and after acting, so
 * queued work has run by the time they return.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.ContactsProvider;
import standins.Device;
import standins.TelephonyService;

/**
 * The app under Robolectric with the phone's stand-ins installed, and what its tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected SharedPreferences prefs;
	protected TelephonyService phone;

	@Before
	public void installPhone() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Device.install runs before any screen is opened, and its returned value is kept in phone
		// for the tests.
		phone = Device.install(app);
		// AsyncTasks (area codes, history trim) run where they are started
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Robolectric keeps the last text sent from one test to the next
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	protected static void idle() {
		// Runs every task that is due on the main looper now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's worker threads finish while the main looper runs. */
	protected static void waitFor(BooleanSupplier done) {
		// Twenty-second budget: each round idles the main looper and then sleeps 5 ms so worker
		// threads make progress, and running out of time fails the test with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected <T extends Activity> T open(Class<T> activity, Intent intent) {
		// setup drives the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	protected <T extends Activity> T open(Class<T> activity) {
		return open(activity, new Intent(app, activity));
	}

	/** Opens a list screen that loads on a worker thread, once its list is shown. */
	protected <T extends ListActivity> T openList(Class<T> activity) {
		final T screen = open(activity);
		// The adapter is set once loading is done; the idle that follows lets the list lay out its
		// rows.
		waitFor(() -> screen.getListAdapter() != null);
		idle();
		return screen;
	}

	protected static AlertDialog dialog() {
		idle();
		// Idling first makes sure a dialog that was posted to the looper is shown before the
		// latest one is fetched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Taps a row of a list screen. */
	protected static void tapRow(ListActivity screen, int position) {
		idle();
		ListView list = screen.getListView();
		// getChildAt counts only the visible children, so the position is offset by the first
		// visible one; a row that is off screen has no child to click.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses a row for its context menu, and picks the menu's item. */
	protected static void contextMenu(ListActivity screen, int position, int item) {
		idle();
		ListView list = screen.getListView();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		// The long press opens the context menu as a dialog, and clickOnItem picks the entry by
		// index.
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	protected Intent nextActivity() {
		// Each call takes one recorded intent from Robolectric's list and returns null when none
		// remains.
		return shadowOf(app).getNextStartedActivity();
	}

	protected Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	protected void setCallState(int state) {
		// Changes what TelephonyManager.getCallState reports to the code under test.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(state);
	}

	protected int callState() {
		return app.getSystemService(TelephonyManager.class).getCallState();
	}

	protected void sql(String database, String statement, Object... args) {
		SQLiteDatabase db = app.openOrCreateDatabase(database, 0, null);
		// Each call opens the database, runs one statement with bound arguments and closes it, so
		// every write stands on its own.
		db.execSQL(statement, args);
		db.close();
	}

	/** The rows of a query, each as its columns joined by "|". */
	protected List<String> rows(String database, String query, String... args) {
		SQLiteDatabase db = app.openOrCreateDatabase(database, 0, null);
		Cursor c = db.rawQuery(query, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// A NULL column is appended as "null", so a row might read "1|555|null".
				row.append(i == 0 ? "" : "|").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		db.close();
		return rows;
	}

	/** Puts a number on the block list (or the exception list), as BlockList stores it. */
	protected void list(String table, String number, String name) {
		// Constructing Block first creates the tables, so the insert cannot fail on a missing
		// table.
		new Block(app);
		// METHOD is the text 'null', which Block treats as unset. BLOCK_CALL, BLOCK_SMS and
		// NOTIFICATION stay NULL, so the entry follows the call_block, sms_block and
		// call_block_out defaults.
		sql(Common.DATABASE_NAME, "INSERT INTO " + table + " (NUMBER, NAME, METHOD) VALUES (?, ?, 'null')",
				number, name);
	}

	protected void block(String number) {
		// The number also serves as the entry's name.
		list("tBlockListExt", number, number);
	}

	/** Adds a contact with phone numbers or e-mail addresses to the contacts stand-in. */
	protected long contact(String name, String... addresses) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
		for (String address : addresses) {
			// An address containing "@" is stored as an e-mail row; anything else is stored as a
			// phone row.
			data(id, address.contains("@") ? ContactsProvider.EMAIL : ContactsProvider.PHONE, address);
		}
		return id;
	}

	/** Adds a contact group with these members. */
	protected void group(String title, long... members) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, title);
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values));
		for (long member : members) {
			// Membership is a data row that holds the group's id as text.
			data(member, ContactsProvider.MEMBERSHIP, Long.toString(id));
		}
	}

	private void data(long contact, String mimetype, String value) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, contact);
		values.put(ContactsContract.Data.MIMETYPE, mimetype);
		values.put(ContactsContract.Data.DATA1, value);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/** Adds a call to the phone's call log. */
	protected void call(String number, int type, long date) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.TYPE, type);
		call.put(CallLog.Calls.DATE, date);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	/** Adds a text to the phone's inbox. */
	protected void text(String address, long date) {
		ContentValues text = new ContentValues();
		text.put("address", address);
		text.put("date", date);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), text);
	}

	protected void put(String key, boolean value) {
		// commit writes synchronously, so the value is visible before the test's next step runs.
		prefs.edit().putBoolean(key, value).commit();
	}

	protected void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
