/*
 * Covers the Preferences and Filters screens by clicking their preferences the way a user would.
 * Edits go through the dialog each preference opens. Each check reads back the saved preference,
 * the summary shown on the screen, or the effect elsewhere: the monitor service, the area-code
 * table, the blocking rules. screen must be set by every test before click or enter is used.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The Preferences and Filters screens.
 */
public class PreferencesTest extends AppTest {

	private Preferences screen;

	/**
	 * The preference's own performClick is used with the screen, then the looper is idled so that
	 * any dialog or service start has happened.
	 */
	private Preference click(String key) {
		Preference preference = screen.findPreference(key);
		preference.performClick(screen.getPreferenceScreen());
		idle();
		return preference;
	}

	/**
	 * Opens the preference's edit dialog, types into the given field, and confirms with the
	 * positive button.
	 */
	private void enter(String key, int field, String text) {
		click(key);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(field)).setText(text);
		click(edit, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theAutoReplyTextAndTheCountryCodeAreEdited() {
		screen = open(Preferences.class);
		assertEquals("I can't take your call.", screen.findPreference("set_sms").getSummary());
		// The auto-reply text stays disabled until send_sms is checked.
		assertFalse(screen.findPreference("set_sms").isEnabled());
		click("send_sms");
		assertTrue(screen.findPreference("set_sms").isEnabled());

		// An empty auto-reply is refused with a toast, and the value saved afterwards is only the
		// valid one.
		enter("set_sms", R.id.edit_sms, "");
		assertEquals(app.getString(R.string.valid_msg), ShadowToast.getTextOfLatestToast());
		enter("set_sms", R.id.edit_sms, "Busy, call later");
		assertEquals("Busy, call later", prefs.getString("set_sms", null));
		assertEquals("Busy, call later", screen.findPreference("set_sms").getSummary());

		// The country code's summary starts at "1".
		assertEquals("1", screen.findPreference("country_code").getSummary());
		enter("country_code", R.id.edit_country, "");
		assertEquals(app.getString(R.string.valid_country_code), ShadowToast.getTextOfLatestToast());
		enter("country_code", R.id.edit_country, "44");
		assertEquals("44", prefs.getString("country_code", null));
		assertEquals("44", screen.findPreference("country_code").getSummary());
	}

	@Test
	public void theMonitorServiceIsStartedAndStopped() {
		screen = open(Preferences.class);
		click("use_service");
		assertTrue(prefs.getBoolean("use_service", false));
		assertEquals(MonitorService.class.getName(), nextService().getComponent().getClassName());
		click("use_service");
		assertEquals(MonitorService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void switchingCallerLocationOnBuildsTheAreaCodes() {
		screen = open(Preferences.class);
		// Caller location starts on, so the first click turns it off and the area-code table is
		// not there; the second click builds it.
		click("location_id");
		assertFalse(prefs.getBoolean("location_id", true));
		assertFalse(new NANP(app).nanpExists());
		click("location_id");
		assertTrue(new NANP(app).nanpExists());
	}

	@Test
	public void aFilterSwitchedOnInFiltersTakesEffect() {
		Filters filters = open(Filters.class);
		// "CLID_NULL" is not blocked until block_unknown is switched on in Filters.
		assertFalse(new Block(app).isBlocked("CLID_NULL", 0).blocked);
		filters.findPreference("block_unknown").performClick(filters.getPreferenceScreen());
		assertTrue(prefs.getBoolean("block_unknown", false));
		assertTrue(new Block(app).isBlocked("CLID_NULL", 0).blocked);
	}
}
