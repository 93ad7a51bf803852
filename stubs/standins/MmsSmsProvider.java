/*
 * Stand-in for the phone's SMS/MMS conversations provider (authority mms-sms):
 * content://mms-sms/conversations (its query parameters ignored) and
 * content://mms-sms/canonical-addresses, which names the conversations' recipient ids.
 */
package standins;

public class MmsSmsProvider extends TableProvider {

	public MmsSmsProvider() {
		serve("mms-sms", "conversations", "conversations");
		serve("mms-sms", "canonical-addresses", "canonical_addresses");
	}

	@Override
	protected String[] schema() {
		// These are plain tables: unlike the real provider, adding SMS rows leaves the
		// conversations unchanged.
		return new String[] {
				"CREATE TABLE conversations (_id INTEGER PRIMARY KEY, recipient_ids TEXT,"
						+ " snippet TEXT, date INTEGER)",
				"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)" };
	}
}
