/*
 * Shows, edits, imports and exports the rows of one table in the private SQLite database
 * "dbBlockList", with the table chosen once in onCreate from the "MODE" intent extra. getBlockList
 * copies every row into parallel arrays indexed by list position, and the inner EfficientAdapter
 * draws each row straight from those arrays. Toggles, dialogs and broadcast receivers write
 * changes through addToList, updateValue or a DELETE, then call onResume, which runs refreshList
 * to reload the arrays and rebuild the adapter. Adding a number starts another activity, registers
 * a one-shot receiver for its broadcast, and may come back through onActivityResult. Import and
 * export read and write "name|number" lines in a file at /mnt/<storage>/<name>.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Every database method opens the database, creates mTableName if it is missing, does its work and
 * closes the database again. No connection is kept between calls.
 */
public class BlockList extends ListActivity {
	
	/**
	 * Type codes passed to the adapter's getIcon(int, boolean) to pick which on/off drawable pair
	 * to return.
	 */
	private static final int TYPE_CALL_IN = 0;
	private static final int TYPE_CALL_OUT = 1;
	private static final int TYPE_SMS = 2;
	
	
	/**
	 * Database name shared by every query in this class; mTableName decides which of the two
	 * tables they touch.
	 */
	private final String MY_DATABASE_NAME = "dbBlockList";
	private final String BLOCK_LIST_TABLE_EXT = "tBlockListExt";
	private final String EXCEPTION_LIST_TABLE = "tExceptionList";
	private String mTableName = BLOCK_LIST_TABLE_EXT;
	
	/**
	 * Pre-filled into the file dialog; each confirmed entry replaces it, so the next dialog shows
	 * the last name used.
	 */
	private String mFileName = "acb.dat";
	
	/**
	 * Parallel arrays of equal length where index i is list position i. getBlockList reallocates
	 * and fills them, and the adapter, toggles and context menu read them by position.
	 */
	private String[] mNameArray;
	private String[] mNumberArray;
	private String[] mMethodArray;
	private String[] mIdArray;
	/**
	 * In-memory copies of the BLOCK_CALL, NOTIFICATION and BLOCK_SMS columns. The toggles flip
	 * them together with the database so the tapped icon changes without a reload.
	 */
	private boolean[] mInArray;
	private boolean[] mOutArray;
	private boolean[] mSMSArray;
	
	/**
	 * Decoded by the EfficientAdapter constructor and chosen per row by the adapter's
	 * getIcon(String).
	 */
	private Bitmap mIconRing;
	private Bitmap mAnswerEndIcon;
	private Bitmap mDeclineIcon;
	private Bitmap mSilenceIcon;
	
	/**
	 * Assigned by the EfficientAdapter constructor; the toggle methods also set these on the
	 * tapped view, so an adapter must exist before any toggle runs.
	 */
	private Drawable mInOff;
	private Drawable mInOn;
	private Drawable mOutOn;
	private Drawable mOutOff;
	private Drawable mMsgOff;
	private Drawable mMsgOn;

	private Context mContext;
	
	private SharedPreferences mSharedPreferences;
	
	/**
	 * ID of the row whose block method is being changed. onContextItemSelected sets it before
	 * starting BlockMethod, and mMethodReceiver reads it when the result is broadcast.
	 */
	private String mId;
	
	/**
	 * Fallback method used by getBlockList for rows whose METHOD text is null, empty or "null".
	 */
	private String mDefaultMethod;
	
	/**
	 * Fallbacks for the three per-row flags, read the same way as mDefaultMethod when a column
	 * holds no usable text.
	 */
	private boolean mDefaultBlockIncoming;
	private boolean mDefaultBlockOutgoing;
	private boolean mDefaultBlockSMS;
	
    @Override
	public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
    	mContext = getBaseContext();
    	
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    	// If no preference is stored, the default method is the answer_end string resource. That
    	// is one of the three strings the adapter maps to an icon.
    	mDefaultMethod = mSharedPreferences.getString("method", getString(R.string.answer_end));
    	mDefaultBlockIncoming = mSharedPreferences.getBoolean("call_block", true);
    	mDefaultBlockOutgoing = mSharedPreferences.getBoolean("call_block_out", false);
    	mDefaultBlockSMS = mSharedPreferences.getBoolean("sms_block", true);
    	
    	// check for modes
    	String mMode = getIntent().getStringExtra("MODE");
    	// Only the exact extra "EXCEPTION" selects the exception table; any other value selects
    	// the extended block list.
    	if (mMode.equals("EXCEPTION"))
    		mTableName = EXCEPTION_LIST_TABLE;
    	else
    		mTableName = BLOCK_LIST_TABLE_EXT;
    	
    	// The arrays must be loaded before the adapter is created, because the list asks getCount
    	// for mNumberArray's length as soon as the adapter is set.
    	getBlockList();
    	
    	setContentView(R.layout.block_list);
    	getListView().setEmptyView(findViewById(R.id.empty));
    	// Creating the adapter also fills the icon and drawable fields that the toggle methods
    	// need.
    	ListAdapter mListAdapter = new EfficientAdapter(mContext);
    	setListAdapter(mListAdapter);

		// Here we set up a listener for clicks on the list items
		ListView mList = getListView();
		// Registering the list makes long presses, and the showContextMenu call in
		// onListItemClick, reach onCreateContextMenu.
		registerForContextMenu(mList);
    }
	
    /**
     * Finds the row from the content description that getView put on the icon, writes the opposite
     * flag as the text "true" or "false", and swaps the icon. For example, if the description is
     * "3" and mInArray[3] is true, BLOCK_CALL becomes "false" for that row and the icon becomes
     * mInOn.
     */
    public void toggleIncoming(View v) {
    	int position = Integer.parseInt(v.getContentDescription().toString());
		if (mInArray[position]) {
			updateValue(mIdArray[position], "BLOCK_CALL", "false");
			mInArray[position] = false;
			((ImageView) v).setImageDrawable(mInOn);
	    	toast(getString(R.string.block_in_on_pre).concat(" ")
	    			.concat(PhoneNumberUtils.formatNumber(mNumberArray[position])));
		} else {
			updateValue(mIdArray[position], "BLOCK_CALL", "true");
			mInArray[position] = true;
			((ImageView) v).setImageDrawable(mInOff);
	    	toast(getString(R.string.block_in_off_pre).concat(" ")
	    			.concat(PhoneNumberUtils.formatNumber(mNumberArray[position])));
		}
    }
    
    /**
     * Same pattern as toggleIncoming, but it stores the flag in the NOTIFICATION column, which
     * getBlockList reads back into mOutArray.
     */
    public void toggleOutgoing(View v) {
    	int position = Integer.parseInt(v.getContentDescription().toString());
		if (mOutArray[position]) {
			updateValue(mIdArray[position], "NOTIFICATION", "false");
			mOutArray[position] = false;
			((ImageView) v).setImageDrawable(mOutOn);
	    	toast(getString(R.string.block_out_on_pre).concat(" ")
	    			.concat(PhoneNumberUtils.formatNumber(mNumberArray[position])));
		} else {
			updateValue(mIdArray[position], "NOTIFICATION", "true");
			mOutArray[position] = true;
			((ImageView) v).setImageDrawable(mOutOff);
	    	toast(getString(R.string.block_out_off_pre).concat(" ")
	    			.concat(PhoneNumberUtils.formatNumber(mNumberArray[position])));
		}
    }

    /**
     * Same pattern as toggleIncoming, applied to the BLOCK_SMS column and mSMSArray.
     */
    public void toggleMessage(View v) {
    	int position = Integer.parseInt(v.getContentDescription().toString());
		if (mSMSArray[position]) {
			updateValue(mIdArray[position], "BLOCK_SMS", "false");
			mSMSArray[position] = false;
			((ImageView) v).setImageDrawable(mMsgOn);
	    	toast(getString(R.string.block_sms_on_pre).concat(" ")
	    			.concat(PhoneNumberUtils.formatNumber(mNumberArray[position])));
		} else {
			updateValue(mIdArray[position], "BLOCK_SMS", "true");
			mSMSArray[position] = true;
			((ImageView) v).setImageDrawable(mMsgOff);
	    	toast(getString(R.string.block_sms_off_pre).concat(" ")
	    			.concat(PhoneNumberUtils.formatNumber(mNumberArray[position])));
		}
    }

    /**
     * Short toast on the base context, used by the three toggles to report the new state with the
     * formatted number.
     */
    private void toast(String message) {
    	Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A plain tap opens the same context menu as a long press.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Pop-up the context menu
        v.showContextMenu();
    }
	
    // CLICK LISTENERS
    /**
     * Handles when a button is clicked
     * @param v The view that was clicked
     */
    public void add(View v) {
    	// Shows the add options dialog
		Intent intent = new Intent(getBaseContext(), AddMethod.class);
		// The receiver is registered after AddMethod starts and unregisters itself when it handles
		// a broadcast, so each registration serves one add request.
		startActivity(intent);
		IntentFilter methodChange = new IntentFilter("us.jaldeno.advanced.call.blocker.ADD_NUMBER_TO_BLOCK_LIST");
		registerReceiver(mAddNumberReceiver, methodChange);
    }

    /**
     * Handles when a button is clicked
     * @param v The view that was clicked
     */
    public void menu(View v) {
    	// Shows the options menu
    	openOptionsMenu();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.blocklistmenu, menu);
		return true;
	}
    
    /** 
    * Handles item selections 	
	* @param item
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true; only the default branch defers to the superclass result.
		boolean operationDone = true;
		switch (item.getItemId()) {
		case R.id.add_number:
			Intent i = new Intent(getBaseContext(), AddMethod.class);
			startActivity(i);
			IntentFilter methodChange = new IntentFilter("us.jaldeno.advanced.call.blocker.ADD_NUMBER_TO_BLOCK_LIST");
			registerReceiver(mAddNumberReceiver, methodChange);
			break;
		case R.id.clear_list:
			clearListConfirm();
			break;
		case R.id.import_list:
			getFileName(false);
			break;	
		case R.id.export_list:
			// Export is refused with a toast when the loaded list is empty; the arrays are the
			// ones from the last getBlockList.
			if (mNumberArray == null || mNumberArray.length == 0)
				Toast.makeText(mContext, getString(R.string.export_empty), Toast.LENGTH_LONG).show();
			else
				getFileName(true);
			break;
		default:
			operationDone = super.onOptionsItemSelected(item); 
		}
		return operationDone;
	}  
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK is handled; any other result code leaves the list unchanged. The picker
    	// activities put the chosen number in the NUMBER extra and the name in NAME.
    	switch (resultCode) {
    	case RESULT_OK:
    		if (resultCode == RESULT_CANCELED) {
    			break;
    		}
		    
		    Bundle extras = data.getExtras();
		    String newNumber = extras.getString("NUMBER");
		    String newName = extras.getString("NAME"); 
		        
		        // if the user wants to block all unknown callers then turn that preference on
		    if (newNumber.equals(Common.UNKNOWN_NUMBER)||newNumber.equals(Common.PRIVATE_NUMBER)) {
		    	// The unknown and private markers are not stored as rows. Instead they switch on
		    	// the block_unknown preference and show an info dialog.
		    	SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		    	mEditor.putBoolean("block_unknown", true);
		    	mEditor.commit();
		    	showMessage(getString(R.string.block_unknown),
		    				getString(R.string.unknown_message));
		    	
		        // else add the selected number
		    } else {
		    		// A pick without a name shows the raw number as its name.
		    		if (newName == null) {
	  		    		newName = newNumber;
		    		}
		    		addToList(newNumber, newName, null);
			    	// onResume is called directly here so refreshList reloads the arrays with the
			    	// new row.
			    	onResume();
		        }
		        break;
    	}
    }
    
    /**
     * Info dialog with a single OK button in the negative slot that just dismisses it.
     */
    public void showMessage(String title, String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setMessage(message)
	    .setCancelable(true)
	    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	           }
	       });
	    AlertDialog mAlert = builder.create();
	    mAlert.show();
    }
    
    /**
     * Handles the CALL_BLOCK_METHOD_CHANGED broadcast after onContextItemSelected registers it. A
     * METHOD of "CANCELLED" changes nothing, any other value is written to the METHOD column of
     * row mId and the list is reloaded. It unregisters itself in both branches.
     */
    BroadcastReceiver mMethodReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals("us.jaldeno.advanced.call.blocker.CALL_BLOCK_METHOD_CHANGED")) {
				Bundle mExtras = intent.getExtras();
				String mMethod = mExtras.getString("METHOD");
				if (mMethod.equals("CANCELLED")) {
					unregisterReceiver(this);
				} else {
					updateValue(mId, "METHOD", mMethod);
					unregisterReceiver(this);
					onResume();
				}
        	}
        }    
    };

    /**
     * Handles the ADD_NUMBER_TO_BLOCK_LIST broadcast. The ADD extra is compared with localized
     * string resources to choose the source of the new number.
     */
    BroadcastReceiver mAddNumberReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals("us.jaldeno.advanced.call.blocker.ADD_NUMBER_TO_BLOCK_LIST")) {
				Bundle mExtras = intent.getExtras();
				String mAddFrom = mExtras.getString("ADD");
				// "CANCELLED" only unregisters. Every other path goes through the try below, whose
				// finally unregisters even after the early returns.
				if (mAddFrom.equals("CANCELLED")) {
					unregisterReceiver(this);
				} else {
					try {
				    	// addTo contacts
					    if (mAddFrom.equals(getString(R.string.add_contacts))) {    		    	
							// The picker activities are started for a result, so their choice
							// comes back through onActivityResult.
							startForResult(ContactList.class);
				    	// addTo contact groups
					    } else if (mAddFrom.equals(getString(R.string.add_contact_group))) {
					    	startForResult(ContactGroupsActivity.class);
				    	// addTo android call log
		    		   	} else if (mAddFrom.equals(getString(R.string.add_call_log))) {
		    		   		startForResult(AndroidCallLog.class);	
							
				    	}else if (mAddFrom.equals(getString(R.string.add_text_messaging))) {
							startForResult(AndroidSMS.class);
				    	// addTo manually
				    	} else if (mAddFrom.equals(getString(R.string.add_manual))) {
							addManually();
						} else if (mAddFrom.equals(getString(R.string.last_sms))) {
							// Last incoming SMS. The exception list stores it directly with the
							// formatted number as its name. The block list passes it to
							// Confirmation in the BLOCK_NUMBER extra instead.
							String addTo = Common.getLastIncomingSMS(mContext);
							if (addTo == null) {
								Toast.makeText(mContext, getString(R.string.no_recent_sms), Toast.LENGTH_LONG).show();
								return;
							}
							if (mTableName.equals(EXCEPTION_LIST_TABLE)) {
								addToList(addTo, PhoneNumberUtils.formatNumber(addTo), null);
							} else {
								Intent intent2 = new Intent(mContext, Confirmation.class);
								intent2.putExtra("BLOCK_NUMBER", addTo);
								startActivity(intent2);
							}
				    	// add the last received call
				    	} else {
				    		// Any ADD value not matched above is treated as the last incoming
				    		// call. The exception list looks the call up and adds it, while the
				    		// block list starts Confirmation with no number extra.
				    		String addTo;
				    		if (mTableName.equals(EXCEPTION_LIST_TABLE)) {
				    			addTo = Common.getLastIncomingCall(mContext);
				    			if (addTo == null) {
				    				Toast.makeText(mContext, getString(R.string.no_recent), Toast.LENGTH_LONG).show();
				    				return;
				    			}
				    			addToList(addTo, PhoneNumberUtils.formatNumber(addTo), null);
				    		} else {
				    			Intent intent2 = new Intent(mContext, Confirmation.class);
				    			startActivity(intent2);
				    		}
				    	}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs on every path out of the try, including the early returns, so the
						// receiver is never left registered after handling one add broadcast.
						unregisterReceiver(this);
					}
				}
        	}
        }    
    };
    
    
/******************************************************************************
 * Database Interation																																						 *
 ******************************************************************************/
    public void getBlockList() {
		SQLiteDatabase mSQLiteDatabase = null;
		
		try {
			// The same schema is repeated in every database method, so any of them can run first.
			// ID is an INTEGER PRIMARY KEY that SQLite assigns on insert; every other column holds
			// text.
			mSQLiteDatabase = openOrCreateDatabase(
					MY_DATABASE_NAME, 
					Context.MODE_PRIVATE, null);
			
			// create the tables if they do not already exist
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName +
					" (ID INTEGER PRIMARY KEY" +
					", NUMBER VARCHAR" +
					", NAME VARCHAR" +
					", METHOD VARCHAR" +
					", BLOCK_CALL VARCHAR" +
					", BLOCK_SMS VARCHAR" +
					", REPLY VARCHAR" +
					", REPLY_MSG VARCHAR" +
					", NOTIFICATION VARCHAR" +
			") ");
			
			Cursor cursor = mSQLiteDatabase.rawQuery("SELECT * FROM " +
					mTableName + ";", null);
			if (cursor == null) {
				mNameArray = null;
				mNumberArray = null;
				mMethodArray = null;
				mIdArray = null;
				mInArray = null;
				mOutArray = null;
				mSMSArray = null;
			}
			
			// The arrays are reallocated on every call, so their length always equals the row
			// count. With zero rows they are empty, not null, and the adapter shows the empty
			// view.
			int count = cursor.getCount();
			mNameArray = new String[count];
			mNumberArray = new String[count];
			mMethodArray = new String[count];
			mIdArray = new String[count];
			mInArray = new boolean[count];
			mOutArray = new boolean[count];
			mSMSArray = new boolean[count];
			
			if (count == 0) {
				cursor.close();
				return;
			}

			int id = 0; // counter for the arrays
			cursor.moveToFirst();

			if (cursor != null) {
				do {
					mNumberArray[id] = cursor.getString(cursor.getColumnIndex("NUMBER"));
					mNameArray[id] = cursor.getString(cursor.getColumnIndex("NAME"));
					mIdArray[id] = cursor.getString(cursor.getColumnIndex("ID"));
					String mMethod = cursor.getString(cursor.getColumnIndex("METHOD"));
					// A missing value arrives either as SQL NULL (columns addToList never sets) or
					// as the text "null". For example, addToList(number, name, null) stores METHOD
					// "null", which is shown here with mDefaultMethod.
					if (mMethod == null || mMethod.equals("") || mMethod.equals("null"))
						mMethod = mDefaultMethod;
					mMethodArray[id] = mMethod;
					String mOut = cursor.getString(cursor.getColumnIndex("NOTIFICATION"));
					if (mOut == null || mOut.equals("") || mOut.equals("null"))
						mOut = Boolean.toString(mDefaultBlockOutgoing);
					// Boolean.parseBoolean returns true only for "true", ignoring case; any other
					// text reads as not blocked.
					mOutArray[id] = Boolean.parseBoolean(mOut);
					String mIn = cursor.getString(cursor.getColumnIndex("BLOCK_CALL"));
					if (mIn == null || mIn.equals("") || mIn.equals("null"))
						mIn = Boolean.toString(mDefaultBlockIncoming);
					mInArray[id] = Boolean.parseBoolean(mIn);
					String mSMS = cursor.getString(cursor.getColumnIndex("BLOCK_SMS"));
					if (mSMS == null || mSMS.equals("") || mSMS.equals("null"))
						mSMS = Boolean.toString(mDefaultBlockSMS);
					// The post-increment happens on the last array written, so all seven arrays
					// share the same index for each row.
					mSMSArray[id++] = Boolean.parseBoolean(mSMS);
				} while (cursor.moveToNext()); // no more list items
			}
			cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}	
    }
    
	/**
	 * Removes single quotes from the name, then inserts NUMBER, NAME and METHOD with bound
	 * parameters. BLOCK_CALL, BLOCK_SMS, NOTIFICATION and the reply columns stay SQL NULL, so
	 * getBlockList shows the preference defaults for them until a toggle writes a value.
	 */
	public void addToList(String number, String name, String method) {
		SQLiteDatabase mSQLiteDatabase = null;
		
		try {		
			// Replace the single tics with a blank
			if (name != null)
				name = name.replace("'", "");
			
			mSQLiteDatabase = openOrCreateDatabase(
					MY_DATABASE_NAME, 
					Context.MODE_PRIVATE, null);
			
			// create the tables if they do not already exist
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName +
					" (ID INTEGER PRIMARY KEY" +
					", NUMBER VARCHAR" +
					", NAME VARCHAR" +
					", METHOD VARCHAR" +
					", BLOCK_CALL VARCHAR" +
					", BLOCK_SMS VARCHAR" +
					", REPLY VARCHAR" +
					", REPLY_MSG VARCHAR" +
					", NOTIFICATION VARCHAR" +
			") ");	
    		
    		// values are stored as text, a missing value as the text "null"
    		mSQLiteDatabase.execSQL("INSERT INTO " + mTableName + 
				" (NUMBER, NAME, METHOD) VALUES (?, ?, ?)",
				new Object[] { String.valueOf(number), String.valueOf(name), String.valueOf(method) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}	
	}
	
	public void clearList() {
		SQLiteDatabase mSQLiteDatabase = null;
		
		try {
			mSQLiteDatabase = openOrCreateDatabase(
					MY_DATABASE_NAME, 
					Context.MODE_PRIVATE, null);
			
			// create the tables if they do not already exist
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName +
					" (ID INTEGER PRIMARY KEY" +
					", NUMBER VARCHAR" +
					", NAME VARCHAR" +
					", METHOD VARCHAR" +
					", BLOCK_CALL VARCHAR" +
					", BLOCK_SMS VARCHAR" +
					", REPLY VARCHAR" +
					", REPLY_MSG VARCHAR" +
					", NOTIFICATION VARCHAR" +
			") ");	
			
    		// LIKE '%' matches any non-null NUMBER, so every row added by addToList is removed.
    		mSQLiteDatabase.execSQL("DELETE FROM " + mTableName + 
    				" WHERE NUMBER LIKE '%'");
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
	}
	
	/**
	 * Yes clears the table and reloads; No and Cancel close the dialog with no other effect.
	 */
	public void clearListConfirm() {
		
		AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
		confirmation.setTitle(R.string.clear_block_title);
		confirmation.setIcon(R.drawable.dia_question);
		confirmation.setMessage(getString(R.string.clear_block_msg));
		confirmation.setPositiveButton(android.R.string.yes,
			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			clearList();
					// refresh list
		    		onResume();	    	    		
	    		}
			});
		confirmation.setNegativeButton(android.R.string.no,
			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}
			});
		confirmation.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
	    		public void onCancel(DialogInterface dialog) {
	    		}
			});
    		
    	// show confirmation to user
    	confirmation.show();    
	}
	
	/**
	 * Asks for confirmation with the formatted number, then deletes the row whose ID matches
	 * listItemId and reloads the list through onResume.
	 */
	public void removeFromList(String listItemName, String listItemNumber, final String listItemId) {
		AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
		confirmation.setIcon(R.drawable.dia_question);
		confirmation.setTitle(getString(R.string.delete_title));
		confirmation.setMessage(getString(R.string.delete_msg) + "\n\n" 
				+ PhoneNumberUtils.formatNumber(listItemNumber));

		confirmation.setPositiveButton(android.R.string.yes,
			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			SQLiteDatabase mSQLiteDatabase = null;
					try {									
						mSQLiteDatabase = openOrCreateDatabase(
								MY_DATABASE_NAME, 
								Context.MODE_PRIVATE, null);
						
						// create the list if it doesn't exist
						mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
								+ mTableName + 
								" (ID INTEGER PRIMARY KEY, " +
								"NUMBER VARCHAR, " +
								"NAME VARCHAR, " +
								"METHOD VARCHAR, " +
								"BLOCK_CALL VARCHAR, " +
								"BLOCK_SMS VARCHAR, " +
								"REPLY VARCHAR, " +
								"REPLY_MSG VARCHAR, " +
								"NOTIFICATION VARCHAR) ");	
						
						mSQLiteDatabase.execSQL("DELETE FROM " + mTableName  
							+ " WHERE ID = '" + listItemId + "'");	
							// refresh list
				    		onResume();
						
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (mSQLiteDatabase != null)
							mSQLiteDatabase.close();
					}	
	    		}
			});
		confirmation.setNegativeButton(android.R.string.no,
			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}
			});
    		
    	// show confirmation to user
    	confirmation.show();    
	}
	
	/**
	 * The export flag decides whether the chosen path goes to fileExists (writing) or
	 * blockedExists (reading). The path combines the spinner's selected item with the typed name:
	 * storage S and name acb.dat give /mnt/S/acb.dat.
	 */
	public void getFileName(final boolean export) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.dia_file);
		alert.setTitle(R.string.alert_file_title);
		
		// Set an EditText view to get user input   
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.inputfile, null);
		alert.setView(textEntryView);
		
		final EditText mEditText = (EditText) textEntryView.findViewById(R.id.edit_file);
		
		mEditText.setText(mFileName);
		
		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Context context = getApplicationContext();
				EditText mEditText = (EditText) textEntryView.findViewById(R.id.edit_file);
				
				// Stored before validation, so even an empty entry becomes the pre-fill for the
				// next dialog.
				mFileName = mEditText.getText().toString();
				
				Spinner spinner = (Spinner) textEntryView.findViewById(R.id.spinner1);
				String storage = spinner.getSelectedItem().toString();
				
				if (mFileName.length() == 0) {
					Toast.makeText(context, getString(R.string.valid_file), Toast.LENGTH_LONG).show();
				} else {
					String fullPath = "/mnt/" + storage + "/" + mFileName;
					if (export)
						fileExists(fullPath);
					else
						blockedExists(fullPath);
				}		
			}
		});
	   	alert.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
	   	
		alert.show();
	}
	
	/**
	 * Entries whose number contains the contacts_with_phone text only get a toast. Other entries
	 * open the input dialog with the non-empty current values filled in.
	 */
	public void editNumber(final String listItemName, final String listItemNumber, final String listItemId) {
				
		// Entries standing for contacts with phone numbers can't be edited
		if (listItemNumber.contains(getString(R.string.contacts_with_phone))) {
			Toast.makeText(getApplicationContext(), getString(R.string.cant_edit),
					Toast.LENGTH_LONG).show();
		} else {  // otherwise just edit
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.EditTitle);
    	alert.setIcon(R.drawable.dia_type);
    	
    	// Set an EditText view to get user input   
    	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.input, null);
    	
    	// Only if the number is not empty
    	if (listItemNumber.equals("") == false) {
    		EditText mEditPhone = (EditText) textEntryView.findViewById(R.id.EditPhone);
    		mEditPhone.setText(listItemNumber);
    	}
		
		// Only if the name is not empty
		if (listItemName.equals("") == false) {
			EditText mEditName = (EditText) textEntryView.findViewById(R.id.EditName);
			mEditName.setText(listItemName);
		}
    	
    	alert.setView(textEntryView);
    	
    	alert.setPositiveButton(android.R.string.ok,
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			
    			String mName;
    			Context context = getApplicationContext();

    			EditText mEditPhone = (EditText) textEntryView.findViewById(R.id.EditPhone);
    			String mNumber = mEditPhone.getText().toString(); 
    			
    			// display message if user doesn't enter a valid string
    			if (mEditPhone.length() == 0) {
					Toast.makeText(context, getString(R.string.valid_number), Toast.LENGTH_LONG).show();
    			} else {
    				
    				EditText mEditName = (EditText) textEntryView.findViewById(R.id.EditName);
    				mName = mEditName.getText().toString();
    				
    				// An empty name becomes the formatted number, and newlines are removed from a
    				// typed name. Single quotes are removed next, matching what addToList does on
    				// insert.
    				if (mEditName.length() == 0) {
    					mName = PhoneNumberUtils.formatNumber(mNumber);
    				} else {
    					mName = mName.replace("\n", "");
    				}

    				//Replace the single tics with a blank
					if (mName != null)
						mName = mName.replace("'", "");

    				// Two separate updates on the same ID, then a reload so the list shows the
    				// edited row.
    				updateValue(listItemId, "NUMBER", mNumber);    				
					updateValue(listItemId, "NAME", mName);

					onResume();
    			}	
    		}
    	});
    		
    	alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {		
    		}
    	});
				
    	// show pop-up
    	alert.show();      
	}
	}
	
	public void addManually() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.AlertTitle);
		alert.setIcon(R.drawable.dia_add);
		
		// Set an EditText view to get user input   
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.input, null);
		alert.setView(textEntryView);
		
		alert.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					
					EditText mEditPhone = (EditText) textEntryView.findViewById(R.id.EditPhone);
					String mNumber = mEditPhone.getText().toString(); 
					// Check for valid input
					if (mEditPhone.length() == 0) {
						Toast.makeText(mContext, getString(R.string.valid_number), Toast.LENGTH_LONG).show();
					} else {
						// strip the separators from numbers containing *
						if (mNumber.contains("*"))
							mNumber = PhoneNumberUtils.stripSeparators(mNumber);
						// Only numbers containing '*' are passed through stripSeparators. If
						// nothing is left, the same invalid-number toast is shown and no row is
						// added.
						if (mNumber.length() == 0) {
							Toast.makeText(mContext, getString(R.string.valid_number), Toast.LENGTH_LONG).show();
							return;
						}
							
						EditText mEditName = (EditText) textEntryView.findViewById(R.id.EditName);
						String mName = mEditName.getText().toString();
						if (mEditName.length() == 0) {
							mName = PhoneNumberUtils.formatNumber(mNumber);
						} else {
							mName = mName.replace("\n", "");
						}
						
						addToList(mNumber, mName, null);
						onResume();
					}
			}
		});
			
		alert.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
			
		alert.show();
    }

	/**
	 * The header shows the row's name. Each item's ID is its index in the resource array, which
	 * onContextItemSelected uses to look up the item's text.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		String[] menuItems;
		if (v.getId() == getListView().getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(mNameArray[info.position]);
			if (mTableName.equals(EXCEPTION_LIST_TABLE)) {
				menuItems = getResources().getStringArray(R.array.exception_list_entries);
			} else {
				menuItems = getResources().getStringArray(R.array.block_list_entries);
			}
			
			for (int i = 0; i < menuItems.length; i++)
				menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}
	
	/**
	 * Turns the item ID back into text through block_list_entries and compares it with the delete,
	 * edit and change_block strings; any other text returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean operationDone = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		String[] menuItems = getResources().getStringArray(R.array.block_list_entries);
		String menuItemName = menuItems[menuItemIndex];
		String listItemName = mNameArray[info.position];
		String listItemNumber = mNumberArray[info.position];
		String listItemId = mIdArray[info.position];
		
		if (menuItemName.equals(getString(R.string.delete))) {
			removeFromList(listItemName, listItemNumber, listItemId);
		} else if (menuItemName.equals(getString(R.string.edit))) {
			editNumber(listItemName, listItemNumber, listItemId);
		} else if (menuItemName.equals(getString(R.string.change_block))) {
			// Shows the block method dialog
			Intent intent = new Intent(getBaseContext(), BlockMethod.class);
			// Saved before BlockMethod starts so mMethodReceiver knows which row to update when
			// the method broadcast arrives.
			mId = listItemId;
			startActivity(intent);
			IntentFilter methodChange = new IntentFilter("us.jaldeno.advanced.call.blocker.CALL_BLOCK_METHOD_CHANGED");
			registerReceiver(mMethodReceiver, methodChange);
		} else {
			operationDone = false;
		}
		return operationDone;
	}
	
	/**
	 * Reloads the arrays, then rebuilds the content view, adapter and context menu registration,
	 * so the adapter never sees arrays of a different length.
	 */
	public void refreshList() {
		
		getBlockList();
		
		setContentView(R.layout.block_list);
    	getListView().setEmptyView(findViewById(R.id.empty));
    	ListAdapter mListAdapter = new EfficientAdapter(this);
    	setListAdapter(mListAdapter);

		// Here we set up a listener for clicks on the list items
		ListView mList = getListView();
		registerForContextMenu(mList);
	}

	/**
	 * Runs when returning from AddMethod, BlockMethod, Confirmation or a picker, and whenever the
	 * code calls it directly, so every change is followed by a full reload.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}
	
	/**
	 * Reads one entry per line. If clear is set, the table is emptied first. Each line is split at
	 * its first "|": "Work|5551234" gives name "Work" and number "5551234", while a line without
	 * "|" is used as the number with its formatted form as the name.
	 */
	public void importCSV(String fileName, boolean clear) {
		
		try {
			File f = new File(fileName);
			FileInputStream fileIS = new FileInputStream(f);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
			String readString;
			String mNumber;
			String mName;
			int breakIndex;
			
			if (clear)
				clearList();
	
			// each line is either "name|number" or just a number
			while ((readString = buf.readLine()) != null) {
				
				breakIndex = readString.indexOf("|");
				if (breakIndex == -1) {
					mNumber = readString;
					mName = PhoneNumberUtils.formatNumber(readString);
				} else {
					// Only the first "|" splits the line, so any later "|" characters stay in the
					// number.
					mNumber = readString.substring(breakIndex + 1, readString.length());
					mName = readString.substring(0, breakIndex);
				}	
				
				addToList(mNumber, mName, null);
			}
			buf.close();
			onResume();
			Toast.makeText(mContext, getString(R.string.import_success) + ": " + fileName, Toast.LENGTH_LONG).show();
			
		} catch (FileNotFoundException e) {
			Toast.makeText(mContext, getString(R.string.file_not_found) + ": " + fileName, Toast.LENGTH_LONG).show();
			
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(mContext, getString(R.string.import_error) + ": " + fileName, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the rows first. If the table has any, a dialog offers to clear it before importing or
	 * to add to it; an empty table is imported into directly.
	 */
	public void blockedExists(final String fileName) {
		SQLiteDatabase mSQLiteDatabase = null;
		try {		
			boolean listExists = false;
			mSQLiteDatabase = openOrCreateDatabase(
					MY_DATABASE_NAME, 
					Context.MODE_PRIVATE, null);
			// create the tables if they do not already exist
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName +
					" (ID INTEGER PRIMARY KEY" +
					", NUMBER VARCHAR" +
					", NAME VARCHAR" +
					", METHOD VARCHAR" +
					", BLOCK_CALL VARCHAR" +
					", BLOCK_SMS VARCHAR" +
					", REPLY VARCHAR" +
					", REPLY_MSG VARCHAR" +
					", NOTIFICATION VARCHAR" +
			") ");
			
			// check to see if the list exists
			Cursor cursor = mSQLiteDatabase.rawQuery("SELECT * FROM " +
					mTableName + ";", null);
			if (cursor.getCount() > 0 )
				listExists = true;
			
			cursor.close();
			mSQLiteDatabase.close();
			// Closed and set to null before the dialog, so the finally block does not close it a
			// second time while the import is waiting on the user.
			mSQLiteDatabase = null;
			
			if (listExists) {
		    	AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
				confirmation.setTitle(R.string.clear_title);
				confirmation.setIcon(R.drawable.dia_question);
				confirmation.setMessage(getString(R.string.clear_msg));
				confirmation.setPositiveButton(R.string.clear,
					new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {	
			    			importCSV(fileName, true);
			    		}
					});
				confirmation.setNegativeButton(R.string.add,
					new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {	
			    			importCSV(fileName, false);			    			
			    		}
					});
				confirmation.show();    	
				
			} else {
				importCSV(fileName, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
	}
	
	/**
	 * If the file exists, the user chooses overwrite (exportCSV with append false) or append.
	 * Otherwise the file is created first and then written from the start.
	 */
	public void fileExists(final String fileName) {
		try {		
			File mFile = new File(fileName);
			
			if (mFile.exists()) {
		    	AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
				confirmation.setTitle(R.string.overwrite_title);
				confirmation.setIcon(R.drawable.dia_question);
				confirmation.setMessage(getString(R.string.overwrite_msg) + "\n\n" + mFile);
				confirmation.setPositiveButton(R.string.overwrite,
					new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {	
			    			exportCSV(fileName, false);
			    		}
					});
				confirmation.setNegativeButton(R.string.append,
					new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {	
			    			exportCSV(fileName, true);
			    		}
					});
				confirmation.show();    	
				 	
			} else {
				mFile.createNewFile();
				exportCSV(fileName, false);
			}
		} catch (Exception e) {
			Toast.makeText(mContext, getString(R.string.export_error) + ": " + fileName, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one "name|number" line per row, the same format importCSV reads, so an exported file
	 * can be imported again. Text is encoded with the platform's default charset. The success
	 * toast appears only when at least one row was written.
	 */
	public void exportCSV(final String fileName, boolean append) {
		SQLiteDatabase mSQLiteDatabase = null;
		try {
			File mFile = new File(fileName);
			FileOutputStream fileOS = new FileOutputStream(mFile, append);
			mSQLiteDatabase = openOrCreateDatabase(
					   MY_DATABASE_NAME, 
						Context.MODE_PRIVATE, null);
			
			// create the tables if they do not already exist
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName +
					" (ID INTEGER PRIMARY KEY" +
					", NUMBER VARCHAR" +
					", NAME VARCHAR" +
					", METHOD VARCHAR" +
					", BLOCK_CALL VARCHAR" +
					", BLOCK_SMS VARCHAR" +
					", REPLY VARCHAR" +
					", REPLY_MSG VARCHAR" +
					", NOTIFICATION VARCHAR" +
			") ");
			
			Cursor cursor = mSQLiteDatabase.rawQuery("SELECT * FROM " +
					mTableName + ";", null);
			
			String mNumber;
			String mName;
			if (cursor.getCount() > 0) {
				int mNumberColumn = cursor.getColumnIndex("NUMBER");
				int mNameColumn = cursor.getColumnIndex("NAME");

				cursor.moveToFirst();
				
				if (cursor != null) {
					do {
						mNumber = cursor.getString(mNumberColumn);
						mName = cursor.getString(mNameColumn);
						if (mName == null || mName.equals(""))
							mName = PhoneNumberUtils.formatNumber(mNumber);
						// A null or empty name is replaced by the formatted number, so every line
						// has text before the "|".
						fileOS.write((mName + "|" + mNumber + "\n").getBytes());							
					} while (cursor.moveToNext()); // no more list items
				}
				Toast.makeText(mContext, getString(R.string.export_success) + ": " + fileName, Toast.LENGTH_LONG).show();
			}
			fileOS.close();
			cursor.close();
		} catch (Exception e) {
			Toast.makeText(mContext, getString(R.string.export_error) + ": " + fileName, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
	}
	
	/**
	 * Every picker uses request code 0; onActivityResult does not check the code.
	 */
	private void startForResult(Class<?> cls) {
		Intent intent = new Intent(mContext, cls);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * The column name is joined into the SQL text while the value and ID are bound, so callers
	 * pass only the fixed column names used in this class. The ID is bound as text, and SQLite's
	 * integer affinity on ID turns "3" into 3 for the comparison. An unknown ID updates no rows
	 * and raises no error.
	 */
	public void updateValue(String id, String columnName, String newValue) {				
		SQLiteDatabase mSQLiteDatabase = null;

		try {
			mSQLiteDatabase = openOrCreateDatabase(
					MY_DATABASE_NAME, 
					Context.MODE_PRIVATE, null);
			
			// create the tables if they do not already exist
			mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName +
					" (ID INTEGER PRIMARY KEY" +
					", NUMBER VARCHAR" +
					", NAME VARCHAR" +
					", METHOD VARCHAR" +
					", BLOCK_CALL VARCHAR" +
					", BLOCK_SMS VARCHAR" +
					", REPLY VARCHAR" +
					", REPLY_MSG VARCHAR" +
					", NOTIFICATION VARCHAR" +
			") ");	
			
			// values are stored as text, a missing value as the text "null"
			mSQLiteDatabase.execSQL("UPDATE " + mTableName +
				" SET " + columnName + " = ? WHERE ID = ?",
				new Object[] { String.valueOf(newValue), String.valueOf(id) });
        	        			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
	}

/******************************************************************************
 * Custom BaseAdapter for the list																*
 ******************************************************************************/
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		/**
		 * Besides the inflater, it fills the outer class's bitmap and drawable fields, which the
		 * toggle methods also use.
		 */
		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			// Icons used by the list
			mIconRing = BitmapFactory.decodeResource(context.getResources(), R.drawable.dia_ring);
			mAnswerEndIcon = BitmapFactory
					.decodeResource(getBaseContext().getResources(), R.drawable.dia_answer_and_end);
			mDeclineIcon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.dia_decline);
			mSilenceIcon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.dia_silence_ringer);
			
			mInOn = getResources().getDrawable(R.drawable.in_on);
			mInOff = getResources().getDrawable(R.drawable.in_off);
			mOutOn = getResources().getDrawable(R.drawable.out_on);
			mOutOff = getResources().getDrawable(R.drawable.out_off);
			mMsgOff = getResources().getDrawable(R.drawable.message_off);
			mMsgOn = getResources().getDrawable(R.drawable.message_on);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * entries in mNumberArray.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return mNumberArray == null ? 0 : mNumberArray.length;
		}

		/**
		 * Since the data comes from an array, just
		 * returning the index is sufficient to get at the data. If we were
		 * using a more complex data structure, we would return whatever object
		 * represents one row in the list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// A new row layout is inflated only when the list has no recycled view to reuse.
				convertView = mInflater.inflate(R.layout.block_list_item, null);

				// Creates a ViewHolder and store references to the children views
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.icon_in = (ImageView) convertView.findViewById(R.id.in);
				holder.icon_out = (ImageView) convertView.findViewById(R.id.out);
				holder.icon_msg = (ImageView) convertView.findViewById(R.id.msg);
				holder.divider = convertView.findViewById(R.id.call_log_divider);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The number is formatted only for display; the arrays and database keep the text as
			// entered.
			holder.name.setText(mNameArray[position]);
			holder.number.setText(PhoneNumberUtils.formatNumber(mNumberArray[position]));

			// Rows in the exception list always show the ring icon and hide the three toggles and
			// the divider. The toggle drawables below are still set on the hidden views.
			if (mTableName.equals(EXCEPTION_LIST_TABLE)) {
				// hide these columns
				holder.icon.setImageBitmap(mIconRing);
				holder.icon_in.setVisibility(View.GONE);
				holder.icon_out.setVisibility(View.GONE);
				holder.icon_msg.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			} else {
				// show the type of block

				holder.icon.setImageBitmap(getIcon(mMethodArray[position]));
			}
			
			// The position is stored as the content description so the toggle methods can find the
			// array index. Recycled views get it rewritten on every bind.
			holder.icon_in.setImageDrawable(getIcon(TYPE_CALL_IN, mInArray[position]));
			holder.icon_in.setContentDescription(Integer.toString(position));
				
			holder.icon_out.setImageDrawable(getIcon(TYPE_CALL_OUT, mOutArray[position]));
			holder.icon_out.setContentDescription(Integer.toString(position));
			
			holder.icon_msg.setImageDrawable(getIcon(TYPE_SMS, mSMSArray[position]));
			holder.icon_msg.setContentDescription(Integer.toString(position));

			return convertView;
		}

		/**
		 * Compares the stored METHOD text with three localized strings and returns null when none
		 * of them matches.
		 */
		private Bitmap getIcon(String method) {
						
			Bitmap mNewIcon = null;
			if (method.equals(getString(R.string.answer_end))) {
				mNewIcon = mAnswerEndIcon;
			} else if (method.equals(getString(R.string.decline))) {
				mNewIcon = mDeclineIcon;
			} else if (method.equals(getString(R.string.silence))) {
				mNewIcon = mSilenceIcon;
			}
			
			return mNewIcon;
		}
		
		/**
		 * For example, TYPE_CALL_OUT with blocked false returns mOutOn. Any type other than
		 * TYPE_CALL_IN or TYPE_CALL_OUT gets the message pair.
		 */
		private Drawable getIcon(int type, boolean blocked) {
			return (type == TYPE_CALL_IN ?
					(blocked ? mInOff : mInOn) : 
					type == TYPE_CALL_OUT ? 
					(blocked ? mOutOff : mOutOn) :
					(blocked ? mMsgOff : mMsgOn));
		}

		/**
		 * Kept in the row view's tag so a recycled row reuses these child references without
		 * searching the layout again.
		 */
		class ViewHolder {
			TextView name;
			TextView number;
			ImageView icon;
			ImageView icon_in;
			ImageView icon_out;
			ImageView icon_msg;
			View divider;
		}
		
	} // EfficientAdapter
} // BlockList
