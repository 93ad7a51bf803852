/*
 * Reads an MMS PDU header by header: parseHeaders takes one field octet at a time and hands off to
 * a reader that advances the shared mPosition past the field's value. mPdu and mPosition are
 * instance state, reset by every parseHeaders call. Reading past the end, or any malformed value,
 * raises a RuntimeException that parseHeaders turns into null.
 */
package us.jaldeno.advanced.call.blocker;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the header fields of an MMS PDU (OMA MMS encapsulation, WSP value encodings) from the
 * "data" extra of a WAP push, far enough to tell the message type and the sender.
 */
public class PduParser {

	// Well-known header fields, with the high bit set as they appear in the PDU
	private static final int CONTENT_LOCATION = 0x83;
	private static final int CONTENT_TYPE = 0x84;
	private static final int EXPIRY = 0x88;
	private static final int FROM = 0x89;
	private static final int MESSAGE_CLASS = 0x8A;
	private static final int MESSAGE_TYPE = 0x8C;
	private static final int MMS_VERSION = 0x8D;
	private static final int MESSAGE_SIZE = 0x8E;
	private static final int SUBJECT = 0x96;
	private static final int TRANSACTION_ID = 0x98;

	/**
	 * After the From value length, this octet means an address follows; any other token leaves
	 * From null.
	 */
	private static final int ADDRESS_PRESENT_TOKEN = 0x80;
	/**
	 * Octets 0 to 30 are a length in themselves; 31 means a uintvar length follows.
	 */
	private static final int LENGTH_QUOTE = 31;
	/**
	 * Quotes a text whose first character has the high bit set.
	 */
	private static final int TEXT_QUOTE = 127;

	// MIBenum numbers of the character sets
	private static final int US_ASCII = 3;
	private static final int ISO_8859_1 = 4;
	private static final int UTF_8 = 106;

	/**
	 * The address type that MMS appends to a phone number, as in "+15551234567/TYPE=PLMN".
	 */
	private static final String ADDRESS_TYPE = "/TYPE=";

	private byte[] mPdu;
	private int mPosition;

	/**
	 * Parses the headers up to Content-Type, which ends them, or to the end of the bytes.
	 *
	 * @return the headers, or null when the bytes are empty, cut off inside a field, badly
	 *         encoded, or carry no message type
	 */
	public PduHeaders parseHeaders(byte[] pdu) {
		if (pdu == null) {
			return null;
		}
		// Resetting the buffer and position lets one parser read several PDUs in turn.
		mPdu = pdu;
		mPosition = 0;
		PduHeaders headers = new PduHeaders();
		try {
			while (mPosition < mPdu.length) {
				int field = next();
				switch (field) {
				case MESSAGE_TYPE:
					// The message type is a single octet, such as 0x82.
					headers.mMessageType = next();
					break;
				case TRANSACTION_ID:
				case CONTENT_LOCATION:
					readText();
					break;
				case MMS_VERSION:
					readShortInteger();
					break;
				case FROM:
					headers.mFrom = readFrom();
					break;
				case SUBJECT:
					readEncodedString();
					break;
				case MESSAGE_CLASS:
					// a class token (personal, advertisement...) or a token text
					if (peek() >= 0x80) {
						next();
					} else {
						readText();
					}
					break;
				case MESSAGE_SIZE:
					readLongInteger();
					break;
				case EXPIRY:
					// absolute date or relative seconds, after a token, within a value length
					int end = readValueLength();
					end += mPosition;
					next();
					readInteger();
					expect(end);
					break;
				case CONTENT_TYPE:
					// the message body follows
					mPosition = mPdu.length;
					break;
				default:
					// An octet below 0x80 is the first byte of a header's name text, so the
					// position steps back to read the name whole before its value is skipped.
					if (field < 0x80) {
						// an application header: its name is a text, and so is its value
						mPosition--;
						readText();
					}
					skipValue();
					break;
				}
			}
		} catch (RuntimeException e) {
			Common.Loge("MALFORMED PDU: " + e);
			return null;
		}
		// A PDU without a message type field gives null even when it parsed cleanly.
		return headers.getMessageType() == 0 ? null : headers;
	}

	/**
	 * From-value = Value-length (Address-present-token Encoded-string-value | Insert-address-token)
	 */
	private EncodedStringValue readFrom() {
		// For example, 0x11 0x80 "+1555/TYPE=PLMN" 0x00: the length 17 covers the token, 15
		// characters and NUL, and the address becomes "+1555".
		int end = readValueLength();
		end += mPosition;
		EncodedStringValue from = null;
		if (next() == ADDRESS_PRESENT_TOKEN) {
			String address = readEncodedString();
			int type = address.indexOf(ADDRESS_TYPE);
			if (type != -1) {
				address = address.substring(0, type);
			}
			from = new EncodedStringValue(address);
		}
		expect(end);
		return from;
	}

	/**
	 * Encoded-string-value = Text-string | Value-length Char-set Text-string
	 */
	private String readEncodedString() {
		// Any first octet above 31 starts a plain text; 31 or below starts the value-length form.
		if (peek() > LENGTH_QUOTE) {
			return readText();
		}
		int end = readValueLength();
		end += mPosition;
		// For example, 0x05 0xEA 'a' 'b' 'c' 0x00: the length is 5 and 0xEA is the short integer
		// 106, which is UTF-8, so the result is "abc".
		int charset = readInteger();
		int start = mPosition;
		if (start < end && (mPdu[start] & 0xFF) == TEXT_QUOTE) {
			start++;
		}
		int stop = end;
		if (stop > start && mPdu[stop - 1] == 0) {
			stop--;
		}
		// The position goes to the value's end, whatever the text bytes held.
		mPosition = end;
		return new String(Arrays.copyOfRange(mPdu, start, stop), charset(charset));
	}

	private static Charset charset(int mib) {
		switch (mib) {
		case US_ASCII:
			return StandardCharsets.US_ASCII;
		case ISO_8859_1:
			return StandardCharsets.ISO_8859_1;
		case UTF_8:
		// An unknown MIBenum is decoded as UTF-8.
		default:
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * Text-string = [Quote] *TEXT End-of-string, read as UTF-8, which US-ASCII is a part of
	 */
	private String readText() {
		if (peek() == TEXT_QUOTE) {
			next();
		}
		int start = mPosition;
		// Consumes up to and including the NUL; the string length leaves the NUL out, and a
		// missing NUL runs off the end and throws.
		while (next() != 0) {
		}
		return new String(mPdu, start, mPosition - 1 - start, StandardCharsets.UTF_8);
	}

	/**
	 * Value-length = Short-length (0 to 30) | Length-quote Length (an unsigned variable integer)
	 */
	private int readValueLength() {
		int length = next();
		if (length == LENGTH_QUOTE) {
			length = readUintvar();
		} else if (length > LENGTH_QUOTE) {
			throw new IllegalArgumentException("value length expected at " + (mPosition - 1));
		}
		// The bound check guarantees that end stays inside the bytes, so later copies and skips by
		// this length stay in range.
		if (length > mPdu.length - mPosition) {
			throw new IndexOutOfBoundsException("value runs past the end");
		}
		return length;
	}

	/**
	 * Seven bits per octet, most significant first, with the high bit meaning more octets follow:
	 * 0x81 0x00 is 128. At most five octets are accepted.
	 */
	private int readUintvar() {
		int value = 0;
		int octet;
		int count = 0;
		do {
			if (++count > 5) {
				throw new IllegalArgumentException("uintvar too long");
			}
			octet = next();
			value = (value << 7) | (octet & 0x7F);
		} while ((octet & 0x80) != 0);
		return value;
	}

	private int readShortInteger() {
		int octet = next();
		if ((octet & 0x80) == 0) {
			throw new IllegalArgumentException("short integer expected at " + (mPosition - 1));
		}
		// The high bit marks a short integer and the low seven bits are its value: 0x92 is 18.
		return octet & 0x7F;
	}

	/**
	 * Long-integer = Short-length Multi-octet-integer, big-endian
	 */
	private long readLongInteger() {
		// A length octet, then that many big-endian bytes: 0x02 0x01 0x00 is 256. A length above 8
		// would not fit a long.
		int length = next();
		if (length > 8) {
			throw new IllegalArgumentException("long integer expected at " + (mPosition - 1));
		}
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | next();
		}
		return value;
	}

	/**
	 * Integer-value = Short-integer | Long-integer
	 */
	private int readInteger() {
		return peek() >= 0x80 ? readShortInteger() : (int) readLongInteger();
	}

	/**
	 * Skips a value of a field this parser does not read, by the form its first octet gives.
	 */
	private void skipValue() {
		// A first octet of 31 or below starts a length-prefixed value, 32 to 127 starts a text,
		// and 128 or above is a single-octet token.
		int octet = peek();
		if (octet <= LENGTH_QUOTE) {
			int length = readValueLength();
			mPosition += length;
		} else if (octet < 0x80) {
			readText();
		} else {
			next();
		}
	}

	private void expect(int end) {
		if (mPosition != end) {
			throw new IllegalArgumentException("value length does not match at " + mPosition);
		}
	}

	private int peek() {
		// Octets are masked to 0 to 255; reading past the end throws
		// ArrayIndexOutOfBoundsException, which parseHeaders catches.
		return mPdu[mPosition] & 0xFF;
	}

	private int next() {
		return mPdu[mPosition++] & 0xFF;
	}
}
