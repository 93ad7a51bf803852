/*
 * Lets the user pick an entry from the device call log and returns its name and number as the
 * activity result. onCreate shows a non-cancellable progress dialog and starts a worker thread
 * whose run method loads the log into four parallel arrays. The worker then posts a message
 * through IncomingHandler, which on the main thread sets the layout, attaches the adapter and
 * dismisses the dialog. The handler holds the activity only through a weak reference, so a message
 * arriving after the activity is collected is dropped. The adapter is attached only after loading
 * ends, so it reads arrays the worker has finished writing.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AndroidCallLog extends ListActivity implements Runnable {

	private ProgressDialog progressDialog;

	private String[] mNameArray;
	private String[] mNumberArray;
	private String[] mTimeArray;
	/**
	 * mTypeArray holds CallLog.Calls type codes such as INCOMING_TYPE, one per entry, parallel to
	 * the name, number and time arrays.
	 */
	public int[] mTypeArray;

	private IncomingHandler handler = new IncomingHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fourth argument makes the dialog indeterminate and the fifth makes it
		// non-cancellable, so it stays up until handleMessage dismisses it.
		progressDialog = ProgressDialog.show(AndroidCallLog.this, getString(R.string.progress_title), getString(R.string.progress_msg), true,
				false);

		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The clicked position indexes the same parallel arrays the adapter displays.
		String mName = mNameArray[position];
		String mNumber = mNumberArray[position];

		Context mContext = getBaseContext();
		// The intent is used only to carry the NAME and NUMBER extras back to the caller through
		// setResult.
		Intent mIntent = new Intent(mContext, AndroidCallLog.class);
		mIntent.putExtra("NAME", mName);
		mIntent.putExtra("NUMBER", mNumber);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	// Get android call log
	public void getCallLog() {
		String[] mProjection = new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE };

		// Rows are sorted oldest first, and the loop below walks from the last row backwards, so
		// the arrays end up newest first.
		String sortOrder = CallLog.Calls.DATE + " ASC";

		Cursor mCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, mProjection, null, null, sortOrder);

		if (mCursor == null) {
			mNameArray = null;
			mNumberArray = null;
			mTimeArray = null;
			mTypeArray = null;
			return;
		}

		int mCount = mCursor.getCount();

		// With zero rows the arrays are not allocated, so they keep their earlier values; on a
		// fresh activity they stay null and getCount returns 0.
		if (mCount == 0) {
			mCursor.close();
		} else {

			mNameArray = new String[mCount];
			mNumberArray = new String[mCount];
			mTimeArray = new String[mCount];
			mTypeArray = new int[mCount];

			mCursor.moveToLast();

			int i = 0;
			do {
				String mName = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
				String mNumber = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.NUMBER));
				String mDate = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.DATE));

				// DATE holds milliseconds since the epoch; parsing it lets DateUtils format it as
				// relative text such as "5 minutes ago".
				long mLongDate = Long.parseLong(mDate);

				mDate = DateUtils.getRelativeTimeSpanString(mLongDate, System.currentTimeMillis(), 0).toString();

				// A null number does not advance i, so the kept entries stay packed at the front
				// of the arrays.
				if (mNumber != null) { // Throw away all null numbers...

					// Private and unknown numbers get localized labels in place of any cached
					// name.
					if (mNumber.equals(Common.PRIVATE_NUMBER)) {
						mName = getString(R.string.private_number);
					} else if (mNumber.equals(Common.UNKNOWN_NUMBER)) {
						mName = getString(R.string.unknown_number);
					}

					// With no usable cached name, the formatted number is shown as the name.
					if (mName == null || mName.trim().equals("")) {
						mName = PhoneNumberUtils.formatNumber(mNumber);
					}

					mNameArray[i] = mName;
					mNumberArray[i] = mNumber;
					mTimeArray[i] = mDate;
					mTypeArray[i] = mCursor.getInt(mCursor.getColumnIndex(CallLog.Calls.TYPE));

					i++;
				}
			} while (mCursor.moveToPrevious());

			mCursor.close();
		}
	}

	public void run() {
		try {
			// Any load error is caught, so the message below is still sent and the progress dialog
			// is still dismissed.
			getCallLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(0);
	}

	public void handleMessage(Message msg) {

		Context mContext = getBaseContext();

		setContentView(R.layout.call_log);

		// The empty view is shown when the adapter reports zero rows, for example when the query
		// returned no cursor.
		getListView().setEmptyView(findViewById(R.id.empty));

		ListAdapter mListAdapter = new EfficientAdapter(mContext);
		setListAdapter(mListAdapter);

		// dismiss can throw IllegalArgumentException if the dialog's window is already detached,
		// for example after the activity is torn down; that case is ignored.
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException iae) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ======================================
	// My Custom Adapter
	// ======================================

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Bitmap mIconIncoming;
		private Bitmap mIconMissed;
		private Bitmap mIconOutgoing;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

			mIconIncoming = BitmapFactory.decodeResource(context.getResources(), R.drawable.sym_call_incoming);
			mIconMissed = BitmapFactory.decodeResource(context.getResources(), R.drawable.sym_call_missed);
			mIconOutgoing = BitmapFactory.decodeResource(context.getResources(), R.drawable.sym_call_outgoing);
		}

		public int getCount() {
			// The row count follows mNumberArray's length; null gives an empty list.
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
				convertView = mInflater.inflate(R.layout.list_item_icon_text_detail, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(mNameArray[position]);

			// A null number is replaced in the array itself, so a later click on this row also
			// returns the error text.
			if (mNumberArray[position] == null) {
				mNumberArray[position] = getString(R.string.error);
			}

			holder.detail.setText(PhoneNumberUtils.formatNumber(mNumberArray[position]));
			holder.number.setText(mTimeArray[position]);

			// Incoming and outgoing calls get their own icons; every other type code, missed
			// included, shows the missed icon.
			if (mTypeArray[position] == CallLog.Calls.INCOMING_TYPE) {
				holder.icon.setImageBitmap(mIconIncoming);
			} else if (mTypeArray[position] == CallLog.Calls.OUTGOING_TYPE) {
				holder.icon.setImageBitmap(mIconOutgoing);
			} else {
				holder.icon.setImageBitmap(mIconMissed);
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView number;
			TextView detail;
			ImageView icon;
		}
	}

	/**
	 * Static, so the handler keeps no implicit reference to the activity; it forwards each message
	 * to AndroidCallLog.handleMessage while the activity is still reachable.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<AndroidCallLog> mService;

		IncomingHandler(AndroidCallLog service) {
			mService = new WeakReference<AndroidCallLog>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			final AndroidCallLog service = mService.get();
			if (service != null) {
				service.handleMessage(msg);
			}
		}
	}

}
