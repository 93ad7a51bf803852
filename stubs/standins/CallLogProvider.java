/*
 * Stand-in for the phone's call log provider (authority call_log): content://call_log/calls.
 */
package standins;

public class CallLogProvider extends TableProvider {

	public CallLogProvider() {
		serve("call_log", "calls", "calls");
	}

	@Override
	protected String[] schema() {
		// Few columns here; the real call log has many more.
		return new String[] { "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT,"
				+ " type INTEGER, date INTEGER, name TEXT, new INTEGER DEFAULT 1,"
				+ " is_read INTEGER DEFAULT 0)" };
	}
}
