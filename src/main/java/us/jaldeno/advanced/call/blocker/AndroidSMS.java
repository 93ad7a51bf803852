/*
 * Lists the device's SMS/MMS conversations, newest first, and lets the user pick one so its name
 * and number go back to the calling activity. refreshList calls getMessages to fill four parallel
 * arrays (name, address, snippet, date), one slot per conversation row, then sets the layout and
 * an adapter that reads those arrays by position. When the load fails or finds nothing, the arrays
 * are nulled and the list shows its empty view. onListItemClick returns NAME and NUMBER as the
 * activity result and finishes, unless the row's address is the unspecified placeholder.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class AndroidSMS extends ListActivity {

	/**
	 * Parallel arrays share one index per conversation row, and they are filled or nulled
	 * together; the adapter and onListItemClick index them by list position.
	 */
	private String[] mNameArray;
	private String[] mAddressArray;
	private String[] mMessageArray;
	private String[] mDateArray;
	private Context mContext;
	private Bitmap mIcon;
	/**
	 * Conversation query whose recipient_ids column is resolved against ADDRESSES through
	 * SELECTION.
	 */
	private static final String INBOX = "content://mms-sms/conversations?simple=true";
	private static final String ADDRESSES = "content://mms-sms/canonical-addresses/";
	private static final String SELECTION = "_ID=?";
	private static final String[] ADDRESS = { "address" };
	private static final String[] PROJECTION = { "recipient_ids", "snippet",
			"date" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Base context used for the adapter, Block, the result intent and toasts.
		mContext = AndroidSMS.this.getBaseContext();
		try {
			refreshList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshList() {
		// A failed load shows the empty list rather than a blank screen.
		try {
			getMessages();
		} catch (Exception e) {
			e.printStackTrace();
			nullify();
		}

		// The layout and adapter are set only after the arrays are loaded, so the first bind sees
		// the finished data.
		setContentView(R.layout.android_sms);
		getListView().setEmptyView(findViewById(R.id.empty));

		// The adapter reads the outer arrays directly, so it is built after getMessages has filled
		// or nulled them.
		ListAdapter mListAdapter = new EfficientAdapter(this.mContext);
		setListAdapter(mListAdapter);

	}

	public void nullify() {
		mNameArray = null;
		mAddressArray = null;
		mMessageArray = null;
		mDateArray = null;
	}

	/**
	 * The conversation cursor's row count sizes the arrays, and each row costs a second query to
	 * turn its recipient id into an address; a null cursor or zero rows nulls the arrays instead.
	 */
	public void getMessages() {

		ContentResolver mContentResolver = this.getContentResolver();
		Cursor mCursor = mContentResolver.query(Uri.parse(INBOX), PROJECTION,
				null, null, "date DESC");
		Uri addressUri = Uri.parse(ADDRESSES);
		if (mCursor == null) {
			nullify();
		} else {
			int messageCount = mCursor.getCount();
			if (messageCount == 0) {
				nullify();
				mCursor.close();
			} else {
				mNameArray = new String[messageCount];
				mAddressArray = new String[messageCount];
				mMessageArray = new String[messageCount];
				mDateArray = new String[messageCount];

				Block mBlock = new Block(mContext);
				// The row count is above zero here, so moveToFirst lands on a row, and the
				// do-while handles that first row before moveToNext is tried.
				mCursor.moveToFirst();
				int count = 0;

				do {
					String id = mCursor.getString(mCursor
							.getColumnIndex("recipient_ids"));
					String message = mCursor.getString(mCursor
							.getColumnIndex("snippet"));
					// Resolve the recipient id to its canonical address
					Cursor c = mContentResolver.query(addressUri, ADDRESS,
							SELECTION, new String[]{ id }, null);
					String address = null;

					if (c.getCount() != 0) {
						c.moveToFirst();
						address = c.getString(c
								.getColumnIndex("address"));
					}
					c.close();
					// Empty or null values become resource placeholders; the unspecified address
					// string is what onListItemClick later tests to refuse a pick.
					if (message == null || message.equals("")) {
						message = getString(R.string.no_message);
					}
					if (address == null || address.equals("")) {
						address = getString(R.string.unspecified);
					}
					mNameArray[count] = mBlock.getBestName(address);
					mAddressArray[count] = address;
					mMessageArray[count] = message;
					mDateArray[count] = Common.simpleFormat(mCursor
							.getString(mCursor.getColumnIndex("date")));
					count++;
				} while (mCursor.moveToNext());
				mCursor.close();
			}
		}
	}

	/**
	 * Parses a decimal id, giving 0 on any parse failure: "42" gives 42, while "12a" or null gives
	 * 0.
	 */
	public long stringToLong(String id) {
		long longID = 0;
		try {
			longID = Long.parseLong(id);
		} catch (Exception e) {
		}

		return longID;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String mName = mNameArray[position];
		String mNumber = mAddressArray[position];
		// Rows whose address fell back to the placeholder cannot be returned, so a toast is shown
		// and the activity stays open.
		if (mNumber.equals(getString(R.string.unspecified))) {
			Toast.makeText(mContext, getString(R.string.cant_add),
					Toast.LENGTH_LONG).show();
		} else {
			// The intent only carries the result; setResult hands NAME and NUMBER to the activity
			// that started this one.
			Intent mIntent = new Intent(mContext, AndroidSMS.class);
			mIntent.putExtra("NAME", mName);
			mIntent.putExtra("NUMBER", mNumber);
			setResult(RESULT_OK, mIntent);
			finish();

		}
	}

	/**
	 * Row count comes from mAddressArray, and a null array gives 0 so the empty view shows;
	 * getItem and getItemId both return the position.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

			Resources mResources = context.getResources();
			// One decoded icon is shared by every row.
			mIcon = BitmapFactory.decodeResource(mResources, R.drawable.dia_sms);

		}

		@Override
		public int getCount() {
			return mAddressArray == null ? 0 : mAddressArray.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the
			// convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_icon_text_detail, null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				// The date is written into the view with id number.
				holder.date = (TextView) convertView.findViewById(R.id.number);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.name.setText(mNameArray[position]);
			holder.name.setPadding(0, 0, 0, 0);
			// Snippets over 20 chars are cut to 20, trimmed and given an ellipsis: a 25-char
			// snippet shows its first 20 chars plus "…", while a 20-char one is shown whole.
			if (mMessageArray[position].length() > 20) {
				holder.detail.setText(mMessageArray[position].substring(0, 20)
						.trim().concat("\u2026"));
			} else {
				holder.detail.setText(mMessageArray[position]);
			}

			holder.date.setText(mDateArray[position]);
			holder.icon.setImageBitmap(mIcon);

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView date;
			TextView detail;
			ImageView icon;

		}
	}
}
