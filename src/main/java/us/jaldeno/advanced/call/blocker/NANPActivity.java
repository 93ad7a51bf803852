/*
 * Shows every row of the local area-code table as a list and lets the user flip each code between
 * blocked and allowed. onCreate shows a progress dialog and starts a thread whose run loads the
 * table into three parallel arrays through updateList. run then posts an empty message, and
 * IncomingHandler carries it back to the main thread, where handleMessage builds the layout, the
 * search box and the adapter and dismisses the dialog. The adapter reads the arrays on each bind,
 * and a row tap changes the array entry, the row icon and the database row together. The options
 * menu item resets the table to its defaults and closes the screen.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class NANPActivity extends ListActivity implements Runnable {

	final private String NANP_DATABASE_NAME = "dbNANP";
	final private String NANP_TABLE_NAME = "tNANP";
	/**
	 * Parallel arrays filled by updateList in cursor order: one index holds a row's area code, its
	 * built description and its blocked flag, which is "Yes" or some other value. They stay null
	 * until a non-empty table has been read.
	 */
	public String[] mNpaArray;
	public String[] mDescriptionArray;
	public String[] mBlockedArray;

	private ProgressDialog progressDialog;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there; the worker thread only posts to it.
	 */
	private IncomingHandler handler = new IncomingHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Indeterminate and not cancelable, so the list cannot be used until the worker thread
		// reports back.
		progressDialog = ProgressDialog.show(this, getString(R.string.progress_title), getString(R.string.progress_msg), true, false);
		Thread thread = new Thread(this);
		thread.start();

	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The list position is used as the array index, since the adapter binds row n to entry n
        // of each array.
        String mNPA = mNpaArray[position];
        String mBlocked = mBlockedArray[position];
		ImageView mIcon = (ImageView) v.findViewById(R.id.icon);
        
    	// The array entry and icon are flipped here so the row changes at once without a reload;
    	// any value other than "Yes" counts as allowed and becomes "Yes".
    	if (mBlocked.equals("Yes")) { 
    		mBlockedArray[position] = "No";
    		Bitmap mIconAllowed = BitmapFactory.decodeResource(getBaseContext().getResources(),
    				R.drawable.dia_allowed);
    		mIcon.setImageBitmap(mIconAllowed);
    	} else {
    		mBlockedArray[position] = "Yes";
    		Bitmap mIconBlocked = BitmapFactory.decodeResource(getBaseContext().getResources(),
    				R.drawable.dia_blocked);
    		mIcon.setImageBitmap(mIconBlocked);
    	}
    	// mBlocked still holds the flag from before the tap, which is what switchBlockFlag
    	// expects: it inverts the flag it is given, so passing the new value would write the old
    	// state back.
    	switchBlockFlag(mNPA, mBlocked);
  
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.nanpmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		boolean mReturn = false;

		switch (item.getItemId()) {
	        case R.id.nanp_default:
	            
	    		// Defaults are written only when area-code data already exists; the screen
	    		// finishes in either case, so the list is read again from the database the next
	    		// time it opens.
	    		NANP mNANP = new NANP(getBaseContext());
	    	    boolean mNANPExists = mNANP.nanpExists();
	    		if (mNANPExists) {
	    			mNANP.setDefaults();
	        		Toast.makeText(this, getString(R.string.nanp_def_toast), Toast.LENGTH_SHORT).show();
	    		}
				finish();
	            
	            mReturn = true;
	            break;
	        default:
	        	mReturn = super.onOptionsItemSelected(item);
		}
	
		return mReturn;
	
	}
	
	/**
	 * Writes the opposite of the given flag to every row whose npa matches: "Yes" becomes "No",
	 * and anything else becomes "Yes". The table is created first so the UPDATE has a table to run
	 * against; with no matching row nothing changes. Failures are printed and the database is
	 * still closed.
	 */
	public void switchBlockFlag(String npa, String blocked) {
		
		// npa = area code string
		// blocked = existing black/white flag
		
		SQLiteDatabase mSQLiteDatabase = null;

		try{
			// create and open database
			mSQLiteDatabase = openOrCreateDatabase(NANP_DATABASE_NAME, Context.MODE_PRIVATE, null);
			// create table if not exists
			String mCreate = "CREATE TABLE IF NOT EXISTS " +
			                NANP_TABLE_NAME + " " +
			                "(npa VARCHAR, " +
			                "location VARCHAR, " +
			                "country VARCHAR, " +
			                "in_service VARCHAR, " +
			                "blocked VARCHAR) ";
			mSQLiteDatabase.execSQL(mCreate);
			// update
			if (blocked.equals("Yes")) {
				blocked = "No";
				// The flag is one of two fixed strings, while the area code goes in as a bound
				// argument.
				mSQLiteDatabase.execSQL("UPDATE " + NANP_TABLE_NAME + " SET blocked = '" + blocked + "' WHERE npa=?;", new Object[] { npa });
			} else {
				blocked = "Yes";
				mSQLiteDatabase.execSQL("UPDATE " + NANP_TABLE_NAME + " SET blocked = '" + blocked + "' WHERE npa=?;", new Object[] { npa });
			}
			mSQLiteDatabase.close();
			// Nulling after the close keeps the finally block from closing it a second time; it
			// only closes there when an exception skipped this line.
			mSQLiteDatabase = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
	
	}
	
	/**
	 * Runs on the worker thread and replaces the three arrays with a fresh read of the whole
	 * table. An empty table leaves the arrays as they were, so on first load they stay null, the
	 * adapter reports zero rows and the empty view shows. Exceptions are printed and not rethrown.
	 */
	public void updateList() {
		
		SQLiteDatabase mSQLiteDatabase = null;
 
		try{
			// create and open database
			mSQLiteDatabase = openOrCreateDatabase(NANP_DATABASE_NAME, Context.MODE_PRIVATE, null);
			// create table if not exists
			String mCreate = "CREATE TABLE IF NOT EXISTS " +
			                NANP_TABLE_NAME + " " +
			                "(npa VARCHAR, " +
			                "location VARCHAR, " +
			                "country VARCHAR, " +
			                "in_service VARCHAR, " +
			                "blocked VARCHAR) ";
			mSQLiteDatabase.execSQL(mCreate);
			// select
			Cursor mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + NANP_TABLE_NAME + ";", null);
			int mCount = mCursor.getCount();
			
			if (mCount > 0) {
				
				mNpaArray = new String[mCount];
				mDescriptionArray = new String[mCount];
				mBlockedArray = new String[mCount];
								  
				int i = 0;
				String mNPA = "";
				String mLocation = "";
				String mCountry = "";
				String mInService = "";
				String mBlocked = "";
				String mDescription = "";
				
				mCursor.moveToFirst();
		 
				if (mCursor != null) {
					do {
				    	mNPA = mCursor.getString(mCursor.getColumnIndex("npa"));
				    	mLocation = mCursor.getString(mCursor.getColumnIndex("location"));
				    	mCountry = mCursor.getString(mCursor.getColumnIndex("country"));
				    	mInService = mCursor.getString(mCursor.getColumnIndex("in_service"));
				    	mBlocked = mCursor.getString(mCursor.getColumnIndex("blocked"));
				    	//extract
				    	mDescription = "";
				    	// For example, location "Toronto" and country "Canada" give "Toronto,
				    	// Canada"; only one of them gives just that one; both empty give an empty
				    	// description. An in_service value of "No" then appends " - Not in
				    	// Service", or gives "Not in Service" alone when the description is empty.
				    	if (!mLocation.equals("") && !mCountry.equals("")) {
				    		mDescription = mLocation + ", " + mCountry;
				    	} else if (mLocation.equals("") && !mCountry.equals("")) {
				    		mDescription = mCountry;
				    	} else if (!mLocation.equals("") && mCountry.equals("")) {
				    		mDescription = mLocation;
				    	}
				    	if (mInService.equals("No")) {
				    		if (mDescription.equals("")) {
				    			mDescription = "Not in Service";
				    		} else {
				    			mDescription = mDescription + " - Not in Service";
				    		}
				    	}
				    	mNpaArray[i] = mNPA;
				    	mDescriptionArray[i] = mDescription;
				    	mBlockedArray[i] = mBlocked;
				    	i += 1;
					} while (mCursor.moveToNext());
					
				}
	    	
			}
			
			mCursor.close();
			mSQLiteDatabase.close();
			mSQLiteDatabase = null;
	    
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
		
	}
	
	/**
	 * Worker thread body. The message is sent even after a caught load failure, so the dialog is
	 * still dismissed and the screen built, possibly with no rows.
	 */
	public void run() {

		try {
		    updateList();
		} catch (Exception e) {
			e.printStackTrace();
		}

		handler.sendEmptyMessage(0);
		
	}

	/**
	 * Called on the main thread by IncomingHandler once loading ends; view setup waits until here
	 * because the arrays are not filled yet in onCreate.
	 */
	public void handleMessage(Message msg) {
		
		Context mContext = getBaseContext();
		setContentView(R.layout.nanp_browser);
		
		// Shown by the ListView when the adapter reports zero rows, for example when the table is
		// empty.
		getListView().setEmptyView(findViewById(R.id.empty));
		
		EditText mEditText = (EditText)findViewById(R.id.edit_search);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				//jump to position
				try {
					// Jumps the list for a typed area-code prefix, treating the row index as the
					// area code minus 200. One digit d selects d*100-200 (5 gives 300), two digits
					// give hundreds*100+tens*10-200 (73 gives 530), and a full code from 200 to
					// 999 gives code-200 (734 gives 534). Input from 100 to 199 moves nothing, and
					// text that is not a number throws and is caught, so the list stays where it
					// was.
					int mInt = Integer.parseInt(s.toString());
					ListView mListView = getListView(); 
					if (mInt < 10) {
						mListView.setSelection((mInt * 100) - 200);
					} else if ((mInt > 9) && (mInt < 100)) {
						int mHundreds = Integer.parseInt( s.subSequence(0,1).toString() );
						int mTens = Integer.parseInt( s.subSequence(1,2).toString() );
						mListView.setSelection((mHundreds * 100) + (mTens * 10) - 200);
					} else if ((mInt > 199) && (mInt < 1000)) {
						mListView.setSelection(mInt - 200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			
		});
		
    	ListAdapter mListAdapter = new EfficientAdapter(mContext);
		setListAdapter(mListAdapter);
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached, for example if the activity went away during loading; that case is ignored.
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
	}
    
    /**
     * Static and holding the activity only weakly, so a pending message does not keep a finished
     * activity alive; if the activity has been collected, the message is dropped.
     */
    static class IncomingHandler extends Handler {
    	
	    private final WeakReference<NANPActivity> mService; 

	    IncomingHandler(NANPActivity service) { 
	        mService = new WeakReference<NANPActivity>(service); 
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	        NANPActivity service = mService.get(); 
	        if (service != null) {
	        	service.handleMessage(msg); 
	        }
	    }
	    
	}
    
    /**
     * Binds row n to entry n of the three arrays and reads the fields at bind time, so in-place
     * changes from a row tap show on the next rebind. The two icon bitmaps are decoded once here
     * and shared by every row.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap mIconAllowed;
        private Bitmap mIconBlocked;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            // Icons bound to the rows.
            mIconAllowed = BitmapFactory.decodeResource(context.getResources(), R.drawable.dia_allowed);
            mIconBlocked = BitmapFactory.decodeResource(context.getResources(), R.drawable.dia_blocked);
        }

        /**
         * The number of items in the list is determined by the number of area codes
         * in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // Zero while the arrays are still null, for example after reading an empty table.
            return mNpaArray == null ? 0 : mNpaArray.length;
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficent to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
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
                convertView = mInflater.inflate(R.layout.list_item_icon_text, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.name.setText(mNpaArray[position]);
            holder.number.setText(mDescriptionArray[position]);
            
            // Only the exact string "Yes" shows the blocked icon; "No" or any other value shows
            // the allowed icon, the same reading onListItemClick and switchBlockFlag use.
            boolean mFlag = mBlockedArray[position].equals("Yes");
            if (mFlag) { 
            	holder.icon.setImageBitmap(mIconBlocked);
            } else {
                holder.icon.setImageBitmap(mIconAllowed);
            }

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView number;
            ImageView icon;
        }
    }

}
