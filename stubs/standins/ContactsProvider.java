/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts): contacts with
 * their phone numbers, e-mail addresses and group memberships as rows of the data table, and
 * groups. Serves PhoneLookup's and Email's filter URIs, CommonDataKinds.Phone, Groups, Groups'
 * summary and Data; Contacts, Data and Groups take inserts.
 */
package standins;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends TableProvider {

	private static final String AUTHORITY = "com.android.contacts";
	public static final String PHONE = "vnd.android.cursor.item/phone_v2";
	public static final String EMAIL = "vnd.android.cursor.item/email_v2";
	public static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";

	public ContactsProvider() {
		// Contacts take inserts directly here, whereas the real provider refuses inserts into
		// Contacts and builds contacts from raw contacts.
		serve(AUTHORITY, "contacts", "contacts");
		serve(AUTHORITY, "data", "data");
		serve(AUTHORITY, "data/phones", "phones");
		serve(AUTHORITY, "data/emails/filter/*", "emails");
		serve(AUTHORITY, "phone_lookup/*", "phone_lookup");
		serve(AUTHORITY, "groups", "groups");
		serve(AUTHORITY, "groups_summary", "groups_summary");
	}

	@Override
	protected String[] schema() {
		String join = " FROM data JOIN contacts ON contacts._id = data.contact_id WHERE mimetype = ";
		return new String[] {
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
						+ " data1 TEXT)",
				"CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)",
				"CREATE VIEW phones AS SELECT data._id AS _id, contact_id, display_name, data1"
						+ join + "'" + PHONE + "'",
				"CREATE VIEW emails AS SELECT contact_id AS _id, display_name, data1"
						+ join + "'" + EMAIL + "'",
				"CREATE VIEW groups_summary AS SELECT _id, title, (SELECT COUNT(DISTINCT contact_id)"
						+ " FROM data WHERE mimetype = '" + MEMBERSHIP + "' AND data1 = groups._id"
						+ " AND contact_id IN (SELECT contact_id FROM phones))"
						+ " AS summ_phones FROM groups" };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = table(uri);
		String address = uri.getLastPathSegment();
		if (table.equals("emails")) {
			// Only the whole address matches, case aside, and the selection and its arguments are
			// ignored; the real Email filter also matches partial addresses and names.
			return mDatabase.query(table, projection, "data1 = ? COLLATE NOCASE",
					new String[] { address }, null, null, sortOrder);
		}
		if (!table.equals("phone_lookup")) {
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		// Numbers match as PhoneNumberUtils.compare has them match.
		if (projection == null) {
			// A null projection gives only these three columns, whereas the real PhoneLookup
			// returns many more.
			projection = new String[] { "_id", "display_name", "number" };
		}
		MatrixCursor result = new MatrixCursor(projection);
		Cursor phones = mDatabase.query("phones",
				new String[] { "contact_id", "display_name", "data1" }, null, null, null, null, null);
		while (phones.moveToNext()) {
			if (PhoneNumberUtils.compare(phones.getString(2), address)) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					String column = projection[i].equals("_id") ? "contact_id"
							: projection[i].equals("number") ? "data1" : projection[i];
					row[i] = phones.getString(phones.getColumnIndexOrThrow(column));
				}
				result.addRow(row);
			}
		}
		phones.close();
		return result;
	}
}
