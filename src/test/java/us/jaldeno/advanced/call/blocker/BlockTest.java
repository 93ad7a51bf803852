/*
 * Tests Block.isBlocked, which decides for one number and one event type, against real tables,
 * preferences set through put, and the contacts. decide builds a fresh Block for every call, so
 * changed settings and rows are read anew. It keeps that Block in a field so a test can then ask
 * getBlockMethod about the same decision. Each answer is compared as "blocked:" or "allowed:"
 * followed by the text of the reason code. The last test covers getBestName and the contact
 * lookups.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Block's rules, on real tables and the contacts stand-in.
 */
public class BlockTest extends AppTest {

	/**
	 * These are the type codes isBlocked takes for an incoming call, a text and an outgoing call.
	 */
	private static final int CALL = 0, TEXT = 2, OUTGOING = 3;

	private Block block;

	private String decide(String number, int type) {
		block = new Block(app);
		Block.BlockQuery query = block.isBlocked(number, type);
		return (query.blocked ? "blocked: " : "allowed: ") + app.getString(query.code);
	}

	@Test
	public void theExceptionListComesFirstThenTheBlockListByNumberRangeOrGroup() {
		long ann = contact("Ann", "5550001111");
		long bob = contact("Bob", "5550002222");
		group("Family", ann);
		group("Work", bob);
		// One number is put on both lists. 212* is a range on the block list and the narrower
		// 2125* a range on the exception list. Family is blocked by renaming a "2 contacts with
		// phone" row, and Work is on the exception list.
		block("5551234567");
		list("tExceptionList", "5551234567", "Friend");
		block("212*");
		list("tExceptionList", "2125*", "Range");
		block("2 contacts with phone");
		sql(Common.DATABASE_NAME, "UPDATE tBlockListExt SET NAME = 'Family' WHERE NUMBER LIKE '2 %'");
		list("tExceptionList", "1 contacts with phone", "Work");
		block("-2");

		// The exception list wins even when the block list has the same number. 2125551234 falls
		// in both ranges and is allowed, while +1 212 444 1234 matches only the block range.
		assertEquals("allowed: On the exception list", decide("(555) 123-4567", CALL));
		assertEquals("blocked: In a range on the block list", decide("+1 212 444 1234", CALL));
		assertEquals("allowed: In a range on the exception list", decide("2125551234", CALL));
		assertEquals("allowed: No rule applies", decide("3125551234", CALL));
		assertEquals("blocked: In a contact group on the block list", decide("5550001111", CALL));
		assertEquals("allowed: In a contact group on the exception list", decide("5550002222", CALL));
		assertEquals("allowed: No rule applies", decide("-2", CALL));
	}

	@Test
	public void aBlockListEntryDecidesByItsFlagForTheTypeOrTheDefaultAndGivesItsMethod() {
		block("5551234567");
		// Only this entry's BLOCK_CALL is turned off and its METHOD set. Calls are then allowed
		// with their own reason, while texts follow sms_block (blocking until it is put false) and
		// outgoing calls follow call_block_out (allowing until it is put true).
		sql(Common.DATABASE_NAME, "UPDATE tBlockListExt SET BLOCK_CALL = 'false', METHOD = 'Decline'");

		assertEquals("allowed: Allowed on the block list", decide("5551234567", CALL));
		assertEquals("Decline", block.getBlockMethod());
		assertEquals("blocked: On the block list", decide("5551234567", TEXT));
		assertEquals("allowed: Allowed on the block list", decide("5551234567", OUTGOING));
		put("call_block_out", true);
		assertEquals("blocked: On the block list", decide("5551234567", OUTGOING));
		put("sms_block", false);
		assertEquals("allowed: Allowed on the block list", decide("5551234567", TEXT));

		// A METHOD holding the text 'null' reads back as no method, the same as a number with no
		// entry at all.
		sql(Common.DATABASE_NAME, "UPDATE tBlockListExt SET METHOD = 'null'");
		decide("5551234567", CALL);
		assertNull(block.getBlockMethod());
		decide("5559999999", CALL);
		assertNull(block.getBlockMethod());
	}

	@Test
	public void outgoingCallsAndTextsPassTheFiltersUnlessTold() {
		// exception_mode blocks every number not on the exception list, but only incoming calls.
		// Outgoing calls and texts pass unless use_call_filters is on.
		put("exception_mode", true);
		assertEquals("blocked: Not on the exception list", decide("5551234567", CALL));
		assertEquals("allowed: No rule applies", decide("5551234567", OUTGOING));
		assertEquals("allowed: No rule applies", decide("5551234567", TEXT));
		put("use_call_filters", true);
		assertEquals("blocked: Not on the exception list", decide("5551234567", TEXT));
	}

	@Test
	public void textsFromEmailAddressesAreBlockedOrLetPastTheFilters() {
		put("exception_mode", true);
		put("use_call_filters", true);
		// In exception mode, a text from an e-mail address is blocked. sms_email_allow lets it
		// through, but once sms_email is also on, the e-mail rule blocks it with its own reason.
		assertEquals("blocked: Not on the exception list", decide("ann@example.com", TEXT));
		put("sms_email_allow", true);
		assertEquals("allowed: No rule applies", decide("ann@example.com", TEXT));
		put("sms_email", true);
		assertEquals("blocked: Sent from an e-mail address", decide("ann@example.com", TEXT));
	}

	@Test
	public void eachFilterBlocksOnlyWhileItIsOn() {
		contact("Ann", "5550001111");
		// Each filter is off until put. block_unknown treats both "CLID_NULL" and "-1" as a hidden
		// caller ID.
		assertEquals("allowed: No rule applies", decide("CLID_NULL", CALL));
		put("block_unknown", true);
		assertEquals("blocked: Caller ID hidden", decide("CLID_NULL", CALL));
		assertEquals("blocked: Caller ID hidden", decide("-1", CALL));

		put("block_contacts", true);
		assertEquals("blocked: Not a contact", decide("5551234567", CALL));
		// A contact's number matches even when written with dashes.
		assertEquals("allowed: No rule applies", decide("555-000-1111", CALL));
		put("block_contacts", false);

		put("block_intl", true);
		// A + or 011 prefix counts as international. +1 passes before country_code is set, and +44
		// passes once country_code is "44".
		assertEquals("blocked: International number", decide("+44 20 7946 0958", CALL));
		assertEquals("blocked: International number", decide("011 44 20 7946 0958", CALL));
		assertEquals("allowed: No rule applies", decide("+1 212 555 1234", CALL));
		put("country_code", "44");
		assertEquals("allowed: No rule applies", decide("+44 20 7946 0958", CALL));
		put("block_intl", false);

		put("block_invalid", true);
		// A # makes a number invalid, while a +1 number with eleven digits counts as valid.
		assertEquals("blocked: Not a valid number", decide("555#1234", CALL));
		assertEquals("allowed: No rule applies", decide("+15551234567", CALL));

		// block_nanp reads the area-code table, so the table is built first; 220 is turned off
		// there by default.
		new NANPBuilder().execute(app);
		put("block_nanp", true);
		assertEquals("blocked: Area code turned off", decide("(220) 555-1234", CALL));
		assertEquals("allowed: No rule applies", decide("(212) 555-1234", CALL));
	}

	@Test
	public void namesComeFromTheContactsOrTheNumber() {
		contact("Ann", "5550001111", "ann@example.com");
		Block names = new Block(app);
		assertEquals("Ann", names.getBestName("+1 555 000 1111"));
		assertEquals("Ann", names.getBestName("ann@example.com"));
		// "-2" and "CLID_NULL" are named as private and "-1" as unknown. An unknown e-mail address
		// is returned as it is, and an unknown number in its dashed form.
		assertEquals("Private number", names.getBestName("-2"));
		assertEquals("Private number", names.getBestName("CLID_NULL"));
		assertEquals("Unknown number", names.getBestName("-1"));
		assertEquals("bob@example.com", names.getBestName("bob@example.com"));
		assertEquals("555-123-4567", names.getBestName("5551234567"));
		assertEquals("Ann", names.getContactName("5550001111"));
		assertEquals("Not in contacts", names.getContactName("5551234567"));
		assertEquals("Ann", names.getContactEmail("ann@example.com"));
		assertEquals("Not in contacts", names.getContactEmail("bob@example.com"));
	}
}
