/*
 * Holds the two fields that PduParser writes directly through package access; parseHeaders never
 * returns headers whose message type is still 0.
 */
package us.jaldeno.advanced.call.blocker;

/**
 * The header fields of an MMS PDU that the receivers read: the message type and the sender.
 */
public class PduHeaders {

	/**
	 * The X-Mms-Message-Type octet, for example 0x82 for m-notification-ind; 0 while unset.
	 */
	int mMessageType;
	EncodedStringValue mFrom;

	public int getMessageType() {
		return mMessageType;
	}

	/**
	 * The sender's address, or null when the PDU carries no From field or asks the relay to
	 * insert it.
	 */
	public EncodedStringValue getFrom() {
		return mFrom;
	}
}
