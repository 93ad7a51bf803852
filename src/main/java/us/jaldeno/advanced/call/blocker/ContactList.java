/*
 * Loads every contact phone number, sorted by display name, into a list once in onCreate, and
 * returns the tapped row's name and raw number to the activity that started it for a result. mRows
 * backs both the adapter and the click handler, so one position refers to the same row in each.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the contacts' phone numbers by name. A tap returns the NAME and NUMBER extras.
 */
public class ContactList extends ListActivity {

	/**
	 * The column order matters: onCreate reads the name at index 0 and the number at index 1.
	 */
	private static final String[] PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER };

	private List<Map<String, Object>> mRows = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_list);
		getListView().setEmptyView(findViewById(R.id.empty));

		Cursor mCursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				Map<String, Object> mRow = new HashMap<String, Object>();
				mRow.put("NAME", mCursor.getString(0));
				mRow.put("NUMBER", mCursor.getString(1));
				// The formatted number is only displayed; the raw number is what gets returned.
				mRow.put("FORMATTED", PhoneNumberUtils.formatNumber(mCursor.getString(1)));
				mRow.put("ICON", R.drawable.dia_contacts);
				mRows.add(mRow);
			}
			// When the query returns null, the list stays empty and the empty view shows.
			mCursor.close();
		}
		setListAdapter(new SimpleAdapter(this, mRows, R.layout.list_item_icon_text,
				new String[] { "NAME", "FORMATTED", "ICON" },
				new int[] { R.id.name, R.id.number, R.id.icon }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent mIntent = new Intent();
		// The cast holds because NAME and NUMBER are always stored as strings.
		mIntent.putExtra("NAME", (String) mRows.get(position).get("NAME"));
		mIntent.putExtra("NUMBER", (String) mRows.get(position).get("NUMBER"));
		setResult(RESULT_OK, mIntent);
		finish();
	}
}
