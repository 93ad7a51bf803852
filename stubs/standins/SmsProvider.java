/*
 * Stand-in for the phone's SMS provider (authority sms): the boxes content://sms/inbox and
 * content://sms/sent.
 */
package standins;

public class SmsProvider extends TableProvider {

	public SmsProvider() {
		serve("sms", "inbox", "inbox");
		serve("sms", "sent", "sent");
	}

	@Override
	protected String[] schema() {
		String columns = " (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER,"
				+ " read INTEGER DEFAULT 0)";
		// Each box is a separate table here, unlike the real provider's single table.
		return new String[] { "CREATE TABLE inbox" + columns, "CREATE TABLE sent" + columns };
	}
}
