/*
 * Shows the blocker's own call log as a list, with actions for each row. The log lives in the
 * tCallLog table of the dbBlockList SQLite database. onCreate shows a progress dialog and starts a
 * worker thread whose run loads the table into four parallel arrays through getHistory, then posts
 * a message. IncomingHandler passes that message back to handleMessage on the main thread, which
 * builds the list and dismisses the dialog. The adapter, context menu and details dialog all read
 * the arrays by list position; deleting a row reloads them synchronously through refreshList, and
 * clearing the log finishes the activity.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class History extends ListActivity implements Runnable {

	private Context mContext;
	/**
	 * Parallel arrays filled by getHistory, where index i in each describes the same row. They
	 * stay null until a load runs, and stay null if history is turned off.
	 */
	public String[] mPhoneArray;
	public String[] mActionArray;
	public String[] mTimeArray;
	public String[] mNameArray;
	/**
	 * Caches contact names by phone number so getHistory asks Block about each number only once.
	 * It lives as long as the activity, so names stay cached across refreshList calls.
	 */
	private HashMap<String, String> mHashMap;
	private final String CALL_LOG_TABLE  = "tCallLog";

	/**
	 * Opened and closed inside each database method, then set back to null so the finally blocks
	 * close it only when an exception skipped the normal close.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	private static final String MY_DATABASE_NAME = "dbBlockList";

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getBaseContext();
		mHashMap = new HashMap<String, String>();
		// Not cancelable; it is dismissed only in handleMessage once the worker thread has
		// finished loading.
		progressDialog = ProgressDialog.show(this, getString(R.string.progress_title), getString(R.string.progress_msg), true, false);
		// run executes on this thread, keeping the database read and the name lookups off the main
		// thread.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Reloads the arrays on the calling thread, then rebuilds the layout and adapter the same way
	 * handleMessage does. It is used after a single row is deleted.
	 */
	public void refreshList() {
		getHistory();
		setContentView(R.layout.history);
		// The empty view appears whenever the adapter reports a count of 0, which covers both an
		// empty table and disabled history.
		getListView().setEmptyView(this.findViewById(R.id.empty));
		ListAdapter mListAdapter = new EfficientAdapter(mContext);
		this.setListAdapter(mListAdapter);
		ListView mList = this.getListView();
		registerForContextMenu(mList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu, this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calllogmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.clear_call_log:
			// Removes every row, then closes the activity rather than redrawing an empty list.
			clearHistory();
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A plain tap opens the same context menu as a long press, so both paths reach
		// onContextItemSelected.
		v.showContextMenu();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId()==getListView().getId()) {
			// info.position is the row's list position, which indexes the parallel arrays in
			// getHistory's order.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(PhoneNumberUtils.formatNumber(mPhoneArray[info.position]));
			String[] menuItems = getResources().getStringArray(R.array.history_list_entries);
			for (int i = 0; i<menuItems.length; i++) {
				// Each item's id is its index in history_list_entries; onContextItemSelected
				// relies on this to look the label back up.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result=true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		String[] menuItems = getResources().getStringArray(R.array.history_list_entries);
		// The action is chosen by comparing this label with the delete, block, details, call and
		// call_private strings, so the array entries must match those strings exactly. A label
		// that matches none of them makes the method return false.
		String menuItemName = menuItems[menuItemIndex];
		String listItemNumber = mPhoneArray[info.position];
		String listItemTime = mTimeArray[info.position];
		String listItemAction = mActionArray[info.position];
		if (menuItemName.equals(getString(R.string.delete))) {
			removeFromList(listItemNumber, listItemTime);
			// Reload so that list positions line up with the arrays again after the row is gone.
			refreshList();
		} else if (menuItemName.equals(getString(R.string.block))) {
			// Blocking is handed to the Confirmation activity, which gets the raw number in
			// BLOCK_NUMBER.
			Intent mIntent = new Intent(this.getBaseContext(), Confirmation.class);
			mIntent.putExtra("BLOCK_NUMBER", listItemNumber); 
			startActivity(mIntent);
		} else if (menuItemName.equals(getString(R.string.details))) {
			showDetails(listItemNumber, listItemAction, listItemTime);
		} else if (menuItemName.equals(getString(R.string.call))) {
			dial(listItemNumber, false);
		} else if (menuItemName.equals(getString(R.string.call_private))) {
			dial(listItemNumber, true);
		} else {
			result=false;
		}
		return result;
	}

	public void dial(String number, boolean privateDial) {
		Context context = this.getBaseContext();
		Block block = new Block(context);
		String strippedNumber = block.getStrippedNumber(number);
		// Refuses an empty result, the single digits 0, 1 and 2, and anything Common.isNumber
		// rejects.
		if (strippedNumber == null || strippedNumber.equals("") ||
		 strippedNumber.equals("0") || strippedNumber.equals("1") || 
		 strippedNumber.equals("2") || !Common.isNumber(strippedNumber)) {
		   Toast.makeText(context, getString(R.string.cannot_dial), Toast.LENGTH_LONG).show();			
		} else if (privateDial) { // PRIVATE DIAL, dial with a prefix
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean dontAsk = sharedPreferences.getBoolean("prefix_dont_ask", false);
			if (dontAsk == true) { // USE STORED PREFIX
				String prefix = sharedPreferences.getString("prefix", getString(R.string.prefix_default));
				// The stored prefix goes in front of the number as given, not the stripped form;
				// e.g. prefix "99" and number "5551234567" dial "995551234567".
				dial(prefix.concat(number));
			} else { // ASK FIRST
				// The Prefix activity asks for the prefix and receives the unstripped number in
				// NUMBER.
				Intent mIntent = new Intent(context, Prefix.class);
				mIntent.putExtra("NUMBER", number); 
				startActivity(mIntent);
			}
		} else {
			dial(number);
		}
	}

	/**
	 * ACTION_CALL places the call directly through a tel: URI, so callers validate the number
	 * first, as the two-argument dial does.
	 */
	public void dial(String number) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.fromParts("tel", number, null));
		startActivity(callIntent);
	}

	public void showDetails(String phone, String action, String time) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(PhoneNumberUtils.formatNumber(phone)); 
		alert.setIcon(android.R.drawable.ic_dialog_info);

		View tableView = LayoutInflater.from(this).inflate(R.layout.info_table, null);  

		TextView mNameView = (TextView)tableView.findViewById(R.id.info_name);
		TextView mLocationView = (TextView)tableView.findViewById(R.id.info_location);
		TextView mActionView = (TextView)tableView.findViewById(R.id.info_action);
		TextView mTimeView = (TextView)tableView.findViewById(R.id.info_time);
		TextView mFormatTimeView = (TextView)tableView.findViewById(R.id.info_relative_time);
		TextView mNumberView = (TextView)tableView.findViewById(R.id.info_number);
		TextView mFormatNumberView = (TextView)tableView.findViewById(R.id.info_formatted_number);

		try {
			// Parsed first, so a time that is not a number throws before any field is filled and
			// the dialog opens with an empty table.
			long mTimeLong = Long.parseLong(time);
			Block mBlock = new Block(this);
			NANP mNANP = new NANP(this);
			// Location is filled only when the NANP data is available, and the area code is taken
			// from the stripped number.
			if (mNANP.nanpExists()) {
				String areaCode = mNANP.getNPA(mBlock.getStrippedNumber(phone));
				String mLocation = mNANP.getLocation(areaCode);
				mLocationView.setText(mLocation);
			}
			mNameView.setText(mBlock.getContactName(phone));
			mActionView.setText(action);
			mTimeView.setText(Common.simpleFormat(time));
			// Gives a relative span such as "5 minutes ago", measured against the current clock
			// with minResolution 0.
			mFormatTimeView.setText(DateUtils.getRelativeTimeSpanString(mTimeLong, System.currentTimeMillis(), 0).toString());
			mNumberView.setText(phone);
			mFormatNumberView.setText(PhoneNumberUtils.formatNumber(phone));
		} catch (Exception e) { e.printStackTrace(); }

		alert.setView(tableView);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			// The OK button only closes the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {}});
		alert.show();
	}

	public void getHistory() {
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// History defaults to on. When it is off, nothing is read and the arrays keep whatever
		// they held, which is null on the first load.
		boolean historyEnabled = mSharedPreferences.getBoolean("history", true);
		if (historyEnabled) {
			if (mHashMap == null) {
				mHashMap = new HashMap<String, String>();
			}
			Cursor mCursor = null;
			try {
				mSQLiteDatabase = this.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
				// Creating the table here means a first run with no logged calls reads an empty
				// table instead of failing.
				mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + CALL_LOG_TABLE + " (Phone VARCHAR, Action VARCHAR, Time VARCHAR) ");
				String statement = "SELECT * FROM " + CALL_LOG_TABLE + ";";
				mCursor = mSQLiteDatabase.rawQuery(statement, null);
				if (mCursor==null) {
					mPhoneArray=null;
					mActionArray=null;
					mTimeArray=null;
					mNameArray=null;
				} 
				int mCount = mCursor.getCount();
				mPhoneArray = new String[mCount];
				mActionArray = new String[mCount];
				mTimeArray = new String[mCount];
				mNameArray = new String[mCount];
				// With no rows the arrays are left at length 0, so the adapter shows the empty
				// view.
				if (mCount==0) {
					mCursor.close();
					return;
				}
				Block mBlockUtils = new Block(this.getBaseContext());      
				int i = 0;
				// Newest entries first
				mCursor.moveToLast();
				if (mCursor!=null) {
					// Walks from the last row back to the first, so index 0 holds the row the
					// query returned last.
					do { 
						mPhoneArray[i] = mCursor.getString(mCursor.getColumnIndex("Phone"));
						mActionArray[i] = mCursor.getString(mCursor.getColumnIndex("Action"));
						mTimeArray[i] = mCursor.getString(mCursor.getColumnIndex("Time"));
						// Reuse the cached name when this number was seen before; otherwise ask
						// Block for the best name and cache it. For example, three rows from the
						// same number cost one getBestName call.
						String tempName = processMap(mHashMap, mPhoneArray[i]);
						if (tempName!=null) {
							mNameArray[i] = tempName;
						} else {
							mNameArray[i] = mBlockUtils.getBestName(mPhoneArray[i]);
							mHashMap.put(mPhoneArray[i], mNameArray[i]);
						}
						i++;
					} while (mCursor.moveToPrevious()); 
				}
				mCursor.close();
				mSQLiteDatabase.close();
				// Nulled so the finally block does not close the database a second time.
				mSQLiteDatabase=null;
			} catch (Exception e) { e.printStackTrace();
			} finally {
				if (mSQLiteDatabase != null) {
					mSQLiteDatabase.close();
				}
				mSQLiteDatabase=null;
			}
		}
	}

	/**
	 * Returns the cached value for aKey, or null when the key is absent, which getHistory treats
	 * as a cache miss.
	 */
	public String processMap(HashMap<String, String> map, String aKey) {
		String result = null;
		
		if (map.containsKey(aKey)) {
			result= map.get(aKey).toString();
		}
		return result;
	}

	public void clearHistory() {
		try {
			mSQLiteDatabase = this.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + CALL_LOG_TABLE + " (Phone VARCHAR, Action VARCHAR, Time VARCHAR)  ");
			// LIKE '%' matches any non-null Phone value, so every logged call is removed.
			mSQLiteDatabase.execSQL("DELETE FROM " + CALL_LOG_TABLE + " WHERE Phone LIKE '%'");
			mSQLiteDatabase.close();
			mSQLiteDatabase = null;
			Toast.makeText(this, getString(R.string.history_toast), Toast.LENGTH_SHORT).show();
		} catch (Exception e) { e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null) {
				mSQLiteDatabase.close();
			}
			mSQLiteDatabase = null;
		}
		return;
	}

	public void removeFromList(String number, String time) {
		try {
			mSQLiteDatabase = this.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + CALL_LOG_TABLE + " (Phone VARCHAR, Action VARCHAR, Time VARCHAR)  ");
			// Uses bound arguments. Every row with this exact number and time is deleted, so
			// identical duplicates go together.
			mSQLiteDatabase.execSQL("DELETE FROM " + CALL_LOG_TABLE + " WHERE Phone = ? AND Time = ?", new Object[] { number, time });
			mSQLiteDatabase.close();
			mSQLiteDatabase = null;
		} catch (Exception e) { e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null) {
				mSQLiteDatabase.close();
			}
			mSQLiteDatabase = null;
		}
	}

	/**
	 * Worker-thread entry point. The catch ensures the message is still sent, so the progress
	 * dialog is dismissed even when loading fails.
	 */
	public void run() {
		try {
			getHistory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(0);
	}
	/**
	 * Created during field initialization, so it is bound to the Looper of the thread that
	 * constructs the activity, which is the main thread.
	 */
	private IncomingHandler handler = new IncomingHandler(this);
	static class IncomingHandler extends Handler {
		/**
		 * Weak so that a message still queued after the activity is gone does not keep it in
		 * memory; if the activity has been collected, the message is dropped.
		 */
		private final WeakReference<History> mService; 
		IncomingHandler(History service) {
			mService = new WeakReference<History>(service); 
		}
		@Override
		public void handleMessage(Message msg) {
			History service = mService.get();
			if (service != null) {
				service.handleMessage(msg);
			}
		}
	}

	/**
	 * Runs on the main thread after the load and repeats refreshList's view setup without
	 * reloading the data.
	 */
	public void handleMessage(Message msg) {
		setContentView(R.layout.history);
		getListView().setEmptyView(this.findViewById(R.id.empty));
		ListAdapter mListAdapter = new EfficientAdapter(mContext);
		this.setListAdapter(mListAdapter);
		ListView mList = this.getListView();
		registerForContextMenu(mList);
		try {
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached.
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			// ignore, the activity may have been terminated
		} catch (Exception e) { e.printStackTrace(); }

	}

	/**
	 * Reads the activity's parallel arrays directly by position. Each refresh installs a new
	 * adapter after the arrays are reloaded.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Bitmap mIconAllowed;
		private Bitmap mIconBlocked;

		public EfficientAdapter(Context context) {
			// CACHE: inflater for loading our ListView XML layout resource.
			mInflater = LayoutInflater.from(context);
			// CACHE: icons for visual effects when drawing
			mIconAllowed = BitmapFactory.decodeResource(context.getResources(), R.drawable.dia_allowed);
			// Both icons are decoded once per adapter and shared by every row.
			mIconBlocked = BitmapFactory.decodeResource(context.getResources(), R.drawable.dia_blocked);
		}

		public int getCount() {
			// Null arrays, as when history is disabled, count as an empty list.
			return mPhoneArray == null ? 0 : mPhoneArray.length;
		}

		public Object getItem(int position) {
			// Items are identified by position only; rows are read straight from the arrays by
			// index.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
			if (convertView == null) {
				// Inflate a new view and setup the view holder for future use.
				convertView = mInflater.inflate(R.layout.list_item_icon_text_detail, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				// ViewHolder was previously set, grab it and continue.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder
			// Was this call blocked?
			if (mActionArray[position].contains(getString(R.string.blocked_short))) {
				// A row counts as blocked when its action text contains the blocked_short string;
				// any other action gets the allowed icon.
				holder.icon.setImageBitmap(mIconBlocked);
			} else {
				holder.icon.setImageBitmap(mIconAllowed);
			}
			holder.name.setText(mNameArray[position]);
			// DETAIL Section, the formatted phone number
			holder.detail.setText(PhoneNumberUtils.formatNumber(mPhoneArray[position]));
			// The holder's number view shows the call time, and its detail view shows the
			// formatted phone number.
			try {
				// Show the call time using our simpleFormat
		        holder.number.setText(Common.simpleFormat(mTimeArray[position]));
			} catch (Exception e) { e.printStackTrace(); }

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView detail;
			TextView number;
			ImageView icon;
		}
	}

}
