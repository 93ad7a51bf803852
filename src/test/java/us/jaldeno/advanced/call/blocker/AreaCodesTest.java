/*
 * Tests the area-code table from end to end. NANPBuilder fills the dbNANP database, and then NANP
 * answers lookups and NANPActivity lists the rows. Every test has to run the builder first,
 * because before it runs nanpExists reports false and there are no rows to list or look up. The
 * screen test drives taps, the search field and a menu item, and checks each result through the
 * blocked helper.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The area-code table: NANPBuilder, NANP's lookups and the NANPActivity screen.
 */
public class AreaCodesTest extends AppTest {

	/**
	 * Reads the blocked column straight from tNANP, so the check sees what a tap wrote to the
	 * table, not what the list draws. The result holds one "Yes" or "No" per matching row.
	 */
	private List<String> blocked(String npa) {
		return rows("dbNANP", "SELECT blocked FROM tNANP WHERE npa = ?", npa);
	}

	@Test
	public void theScreenTogglesAnAreaCodeJumpsByTypingAndRestoresTheDefaults() {
		new NANPBuilder().execute(app);
		NANPActivity screen = openList(NANPActivity.class);
		// The 800 rows run from 200 to 999 in order, so an area code sits at row (code − 200); for
		// example, 202 is at row 2.
		assertEquals(800, screen.getListAdapter().getCount());

		// Each tap flips the stored flag: the first tap turns 202 to "Yes" and the second turns it
		// back to "No".
		tapRow(screen, 2);
		assertEquals(List.of("Yes"), blocked("202"));
		tapRow(screen, 2);
		assertEquals(List.of("No"), blocked("202"));

		EditText search = screen.findViewById(R.id.edit_search);
		search.setText("415");
		idle();
		// Typing selects the row of the first matching code. 415 selects row 215, a lone 5 selects
		// 500 at row 300, 99 selects 990 at row 790, and 999 selects the last row, 799.
		assertEquals(215, screen.getListView().getSelectedItemPosition());
		search.setText("5");
		idle();
		assertEquals(300, screen.getListView().getSelectedItemPosition());
		search.setText("99");
		idle();
		assertEquals(790, screen.getListView().getSelectedItemPosition());
		search.setText("999");
		idle();
		assertEquals(799, screen.getListView().getSelectedItemPosition());
		search.setText("200");
		idle();
		assertEquals(0, screen.getListView().getSelectedItemPosition());
		search.setText("22");
		idle();
		// 220 starts out blocked, so this tap at row 20 turns it to "No". The nanp_default item
		// then writes "Yes" back, shows nanp_def_toast and closes the screen.
		tapRow(screen, 20);
		assertEquals(List.of("No"), blocked("220"));
		shadowOf(screen).clickMenuItem(R.id.nanp_default);
		assertEquals(List.of("Yes"), blocked("220"));
		assertEquals(app.getString(R.string.nanp_def_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void areaCodesAreFoundInNumbersAndNamedByTheirPlace() {
		NANP nanp = new NANP(app);
		assertFalse(nanp.nanpExists());
		new NANPBuilder().execute(app);
		assertTrue(nanp.nanpExists());

		assertEquals("212", nanp.getNPA("+1 (212) 555-1234"));
		assertEquals("212", nanp.getNPA("2125551234"));
		// A number with no recognisable area code comes back from getNPA unchanged.
		assertEquals("555-1234", nanp.getNPA("555-1234"));
		assertEquals("New York, US", nanp.getLocation("212"));
		assertEquals("Manitoba, CANADA", nanp.getLocation("204"));
		// Some codes name only a country (220) and some name a service (211). An unassigned code,
		// or a seven-digit number, gives "Area Unknown".
		assertEquals("US", nanp.getLocation("220"));
		assertEquals("Community Information/Referral Services", nanp.getLocation("211"));
		assertEquals("Area Unknown", nanp.getLocation("221"));
		assertEquals("Area Unknown", nanp.getLocation("5551234"));
		assertTrue(nanp.isNPABlocked("220"));
		assertFalse(nanp.isNPABlocked("212"));
		// Among these codes only 220 is blocked by default, and a two-digit string is never
		// reported as blocked.
		assertFalse(nanp.isNPABlocked("22"));
	}
}
