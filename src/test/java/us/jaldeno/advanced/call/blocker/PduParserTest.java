/*
 * Feeds hand-built MMS header octets to PduParser.parseHeaders. The from helper reduces the result
 * to the message type and the sender's text, or to "malformed" when the parser returns null. The
 * tests cover the many field encodings the parser must step over to reach the sender, a message
 * with no sender, and inputs that are cut off or lack a message type.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PduParser's readings of the MMS header encodings.
 */
@RunWith(RobolectricTestRunner.class)
public class PduParserTest {

	/**
	 * Octets are written as ints so that values of 0x80 and above need no casts; each one is
	 * narrowed to a byte.
	 */
	private static byte[] pdu(int... octets) {
		byte[] bytes = new byte[octets.length];
		for (int i = 0; i < octets.length; i++) {
			bytes[i] = (byte) octets[i];
		}
		return bytes;
	}

	private static int[] text(String s) {
		// The array is one longer than the string, and its last slot stays 0, which ends the text.
		int[] octets = new int[s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			octets[i] = s.charAt(i);
		}
		return octets;
	}

	private static int[] join(int[]... parts) {
		return java.util.Arrays.stream(parts).flatMapToInt(java.util.Arrays::stream).toArray();
	}

	private static String from(int[] octets) {
		PduHeaders headers = new PduParser().parseHeaders(pdu(octets));
		// When no sender is read, "no sender" is printed in place of the address.
		return headers == null ? "malformed" : headers.getMessageType() + " "
				+ (headers.getFrom() == null ? "no sender" : headers.getFrom().getString());
	}

	@Test
	public void everyFieldIsReadByItsEncodingUpToTheSender() {
		int[] fields = join(new int[] { 0x8C, 0x82, 0x98 }, text("T1"), new int[] { 0x8D, 0x92 },
				// subject as a value length, UTF-8 and a quoted text
				new int[] { 0x96, 0x05, 0xEA, 0x7F, 'H', 'i', 0x00 },
				// class as a token, then as a text
				new int[] { 0x8A, 0x80, 0x8A }, text("Auto"),
				// size as a long integer, expiry with a value length and a relative token
				new int[] { 0x8E, 0x03, 0x01, 0x00, 0x00, 0x88, 0x05, 0x81, 0x03, 0x01, 0x51, 0x80 },
				new int[] { 0x83 }, text("http://mms.example/1"),
				// unknown fields: a short integer, a long value behind a length quote, a text,
				// and an application header
				new int[] { 0x86, 0x80, 0x85, 0x1F, 0x02, 0x01, 0x02, 0x99 }, text("x"), text("X-Note"), text("y"));
		int[] sender = join(new int[] { 0x89, 0x1A, 0x80, 0x18, 0x83 }, text("+15551234567/TYPE=PLMN"));
		// All of the fields before the sender must be skipped by the right length for the sender
		// to be read whole.
		assertEquals("130 +15551234567", from(join(fields, sender)));
		// a plain text address, in UTF-8
		assertEquals("130 ann@example.com", from(join(fields, new int[] { 0x89, 0x11, 0x80 },
				text("ann@example.com"))));
		// Content-Type ends the headers: the body after it is not read
		assertEquals("130 +15551234567", from(join(fields, sender, new int[] { 0x84, 0x89, 0x01 })));
	}

	@Test
	public void aSenderLeftToTheRelayIsNone() {
		assertEquals("130 no sender", from(new int[] { 0x8C, 0x82, 0x89, 0x01, 0x81 }));
		// A header with no sender field at all also gives "no sender" rather than a malformed
		// result.
		assertEquals("128 no sender", from(new int[] { 0x8C, 0x80 }));
	}

	@Test
	public void emptyCutOffOrTypelessPdusAreMalformed() {
		// An empty array and a null both give null, not an exception.
		assertEquals("malformed", from(new int[0]));
		assertNull(new PduParser().parseHeaders(null));
		// A text with no ending zero runs out of input.
		assertEquals("malformed", from(join(new int[] { 0x8C, 0x82, 0x98 }, new int[] { 'T', '1' })));
		assertEquals("malformed", from(new int[] { 0x8C, 0x82, 0x89, 0x10, 0x80, '5' }));
		assertEquals("malformed", from(new int[] { 0x8C, 0x82, 0x8E, 0x09 }));
		assertEquals("malformed", from(new int[] { 0x8C, 0x82, 0x89, 0x20 }));
		// Without the message-type field first, the header is malformed even though its other
		// octets are well formed.
		assertEquals("malformed", from(join(new int[] { 0x98 }, text("T1"))));
	}
}
