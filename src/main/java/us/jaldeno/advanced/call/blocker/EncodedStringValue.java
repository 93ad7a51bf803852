/*
 * Holds a decoded header string; getString returns exactly what the constructor was given.
 */
package us.jaldeno.advanced.call.blocker;

/**
 * A header value of an MMS PDU that may carry its own character set, such as From, once
 * PduParser has decoded it.
 */
public class EncodedStringValue {

	private final String mValue;

	public EncodedStringValue(String value) {
		mValue = value;
	}

	public String getString() {
		return mValue;
	}
}
