/*
 * Lists contact groups that have at least one member with a phone number and returns the chosen
 * group to the calling activity. onCreate shows a progress dialog and starts a worker thread whose
 * run loads the groups into three parallel arrays. run then posts a message to IncomingHandler,
 * which calls handleMessage on the main thread to build the list and dismiss the dialog. The
 * worker writes the arrays before sending the message, and the adapter reads them only after the
 * message arrives. A click returns RESULT_OK with the group's title and summary text, then
 * finishes.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactGroupsActivity extends ListActivity implements Runnable {

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there, which the view work in handleMessage needs.
	 */
	private IncomingHandler handler = new IncomingHandler(this);
	private ProgressDialog progressDialog;
	private static String[] PROJECTION = new String[] {
		ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_WITH_PHONES };

	/**
	 * Parallel arrays: index i of each one holds the title, the phone-count label and the type
	 * text of the same group.
	 */
	private String[] mNameArray;
	private String[] mNumberArray;
	private String[] mTypeArray;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = ProgressDialog.show(
				this,
				getString(R.string.progress_title),
				getString(R.string.progress_msg), true, false);

		Thread thread = new Thread(this);
		thread.start();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// NUMBER carries the phone-count label built in getGroups, not a phone number.
		String mName = mNameArray[position];
		String mNumber = mNumberArray[position];

		Context mContext = getBaseContext();
		Intent mIntent = new Intent(mContext, AndroidCallLog.class);

		mIntent.putExtra("NAME", mName);
		mIntent.putExtra("NUMBER", mNumber);

		setResult(RESULT_OK, mIntent);
		finish();
	}

	public void getGroups() {

		ArrayList<String> namesData = new ArrayList<String>();
		ArrayList<String> phonesData = new ArrayList<String>();
		ArrayList<String> typeData = new ArrayList<String>();

		Cursor mCursor = getContentResolver().query(
				ContactsContract.Groups.CONTENT_SUMMARY_URI, PROJECTION, null, null, null);

		if (mCursor != null && mCursor.getCount() > 0) {
			while (mCursor.moveToNext()) {
				String mTitle = mCursor.getString(
						mCursor.getColumnIndex(ContactsContract.Groups.TITLE));
				String mPhoneSummary = mCursor.getString(
						mCursor.getColumnIndex(ContactsContract.Groups.SUMMARY_WITH_PHONES));
				// Groups with a count of 0 are skipped; for a count of "3" the label becomes "3 "
				// followed by the contacts_with_phone string. A null or non-numeric summary throws
				// here, and run catches it.
				if (Integer.parseInt(mPhoneSummary) > 0) {
					mPhoneSummary = mPhoneSummary + " "
							+ getString(R.string.contacts_with_phone);
					namesData.add(mTitle);
					phonesData.add(mPhoneSummary);
					typeData.add(getString(R.string.add_contact_group));
				}
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}

		// The arrays are assigned only after the loop finishes, so an exception during the query
		// leaves them null and the adapter shows zero rows.
		mNameArray = arrayToString(namesData);
		mNumberArray = arrayToString(phonesData);
		mTypeArray = arrayToString(typeData);
	}

	public String[] arrayToString(ArrayList<String> mArray) {
		int mCount = mArray.size();
		String[] mStringArray = new String[mCount];
		for (int i = 0; i < mCount; i++) {
			mStringArray[i] = mArray.get(i);
		}
		return mStringArray;
	}

	public void run() {
		try {
			getGroups();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent even after a failure, so handleMessage still runs, dismisses the dialog and can
		// show the empty view.
		handler.sendEmptyMessage(0);
	}

	public void handleMessage(Message msg) {

		Context c = getBaseContext();
		setContentView(R.layout.contact_group_list);

		getListView().setEmptyView(
				findViewById(R.id.empty));

		ListAdapter mListAdapter = new EfficientAdapter(c);
		setListAdapter(mListAdapter);

		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			 Log.e(Common.LOG_TAG, "Failed to dismiss progressDialog!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The array is null before getGroups finishes or after it fails, which gives an empty
			// list.
			return mNumberArray == null ? 0 : mNumberArray.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_text_detail, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.name);
				holder.number = (TextView) convertView
						.findViewById(R.id.number);
				holder.detail = (TextView) convertView
						.findViewById(R.id.detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(mNameArray[position]);
			holder.name.setPadding(10, 5, 0, 0);

			// Puts the error string in place of a missing label and stores it back, so later
			// redraws reuse it.
			if (mNumberArray[position] == null) {
				mNumberArray[position] = getString(R.string.error);
			}

			holder.detail.setText(PhoneNumberUtils.formatNumber(
					mNumberArray[position]));
			holder.detail.setPadding(10, 0, 0, 10);

			holder.number.setText(mTypeArray[position]);

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView number;
			TextView detail;
		}
	}

	static class IncomingHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected while a message is still pending;
		 * if it has been collected, the message is dropped.
		 */
		private final WeakReference<ContactGroupsActivity> mService;

		IncomingHandler(ContactGroupsActivity service) {
			mService = new WeakReference<ContactGroupsActivity>(service);
		}

		@Override public void handleMessage(Message msg) {
			ContactGroupsActivity service = mService.get();
			if (service != null) {
				service.handleMessage(msg);
			}
		}
	}
}
