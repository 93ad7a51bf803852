/*
 * Builds the app's main menu as a nine-row list and sends row taps to the other screens. onCreate
 * starts area-code and call-log setup, creates a Block, syncs the monitor service with the
 * "enabled" and "use_service" preferences, and shows the what's-new dialog once. onResume rebuilds
 * the adapter, so the rows reflect preferences changed elsewhere. Row 0 toggles "enabled" in
 * place; row 1 opens the method chooser and registers mMethodReceiver, which saves the chosen
 * "method" and repaints the remembered row. The adapter's row order, getCount and the click switch
 * must stay aligned.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Main activity.  Displays the main menu of the application and handles the starting of
 * the appropriate activity when a menu item is clicked.
 */
public class Main extends ListActivity {
	
	 /**
	  * The row view last tapped for the blocking method. mMethodReceiver repaints its subtitle and
	  * icon when the chooser reports back, so it must be set before that receiver can fire.
	  */
	 public View mView;
	 private Context mContext;
	 private SharedPreferences sharedPreferences;
	 /**
	  * Preference key for the one-time what's-new dialog. A missing key reads as true, meaning
	  * first run, and checkVersion flips it to false after showing.
	  */
	 private static final String versionPreference = "rc55_first_run";
	
     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getBaseContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // Build area code lists in a separate thread
        try {
        	new NANPBuilder().execute(mContext);	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
        // Initialize call log in a separate thread
        try {
        	new HistoryManager().execute(mContext);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
        // Instantiate the block handler once at startup
        try {
        	new Block(mContext);	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
        // Check/start any necessary services
        checkServices();
        
        // Show what's new window on first run
        checkVersion(mContext);
        
    }
        
    /**
     * The monitor service runs only while both "enabled" (default true) and "use_service" (default
     * false) are on; every other combination stops it. Stopping it is also the condition under
     * which MMSReceiver does its own blocking. Called at startup and after every toggle.
     */
    private void checkServices() {
    	// Start or stop the monitor service according to the preferences
         boolean mEnabled = sharedPreferences.getBoolean("enabled", true);
         if (sharedPreferences.getBoolean("use_service", false) && mEnabled) {
     		Intent mMonitorService = new Intent(mContext, MonitorService.class);
     		mContext.startService(mMonitorService);
     	} else {
     		Intent mMonitorService = new Intent(mContext, MonitorService.class);
     		mContext.stopService(mMonitorService);
     	} 	
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// A fresh adapter on every resume re-reads "enabled", "method" and the last incoming call,
		// so changes made in screens launched from here show up on return.
		try {
			setContentView(R.layout.main_header);
			ListAdapter mListAdapter = new EfficientAdapter(mContext);
			setListAdapter(mListAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** List adapter for creating menu items */
	private class EfficientAdapter extends BaseAdapter {
		    /**
		     * Each bitmap is decoded once per adapter and reused on every bind; only the method
		     * icon is decoded per bind, through getIcon.
		     */
		    private LayoutInflater mInflater;
		    private Bitmap mIconBlockLast;
		    private Bitmap mIconAreaCodes;
		    private Bitmap mIconDisabled;
		    private Bitmap mIconEnabled;
		    private Bitmap mIconBlockList;
		    private Bitmap mIconPrefs;
		    private Bitmap mIconHistory;
		    private Bitmap mIconSMS;
		    private Bitmap mIconFilter;
		
		    public EfficientAdapter(Context context) {
		        mInflater = LayoutInflater.from(context);
		        // Icons bound to the rows.
		        mIconBlockLast = BitmapFactory.decodeResource(context.getResources(),
		                R.drawable.dia_block);
		        mIconBlockList = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.dia_block_list);
		        mIconHistory = BitmapFactory.decodeResource(context.getResources(),
		                R.drawable.dia_history);
		        mIconSMS = BitmapFactory.decodeResource(context.getResources(),
		                R.drawable.dia_sms_block);
		        mIconAreaCodes = BitmapFactory.decodeResource(context.getResources(),
		                R.drawable.dia_map);
		        mIconPrefs = BitmapFactory.decodeResource(context.getResources(),
		                R.drawable.dia_prefs);
		        mIconFilter = BitmapFactory.decodeResource(context.getResources(),
		                R.drawable.dia_filter);
		        mIconDisabled = BitmapFactory.decodeResource(getBaseContext().getResources(),
		        		R.drawable.dia_blocked);
		        mIconEnabled = BitmapFactory.decodeResource(getBaseContext().getResources(),
        				R.drawable.dia_allowed);
		    }
		
		    /**
		     * Fixed row count. Positions 0 to 8 must match both the switch in getView and
		     * onListItemClick.
		     */
		    public int getCount() {
		        return 9;
		    }
		
		    /**
		     * Rows carry no data beyond their position, which also serves as the id.
		     */
		    public Object getItem(int position) {
		        return position;
		    }
		
		    public long getItemId(int position) {
		        return position;
		    }
		
		    public View getView(int position, View convertView, ViewGroup parent) {
		        // A ViewHolder keeps references to children views to avoid unneccessary calls
		        // to findViewById() on each row.
		        ViewHolder holder;
		
		        // When convertView is not null, we can reuse it directly, there is no need
		        // to reinflate it. We only inflate a new View when the convertView supplied
		        // by ListView is null.
		        if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.list_item_icon_text2, null);
		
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
		
		        // Get call blocking method preference for display
		        String mMethod = sharedPreferences.getString("method", getString(R.string.answer_end));
		        // Read on every bind, with the same default as toggleEnabled and checkServices, so
		        // row 0 always shows the stored state.
		        boolean mEnabled = sharedPreferences.getBoolean("enabled", true);
		        switch (position) {
                case 0:
                    // Row 0 has no subtitle. setHeight(0) collapses the number line, and the top
                    // padding of 14 moves the title down into the freed space.
                    holder.number.setHeight(0);
                    holder.name.setPadding(0, 14, 0, 0);
                    if (!mEnabled) {
                    	holder.name.setText(getString(R.string.disabled));
                    	holder.icon.setImageBitmap(mIconDisabled);
                    } else {
                    	holder.name.setText(getString(R.string.enabled));
                    	holder.icon.setImageBitmap(mIconEnabled);
                    }
                    break;
                case 1:
                    holder.name.setText(getString(R.string.method));
                    holder.name.setPadding(0, 0, 0, 0);
                    // A recycled row view may have had its subtitle flattened
                    holder.number.setMaxHeight(Integer.MAX_VALUE);
                    holder.number.setText(mMethod);
                    holder.icon.setImageBitmap(getIcon(mMethod));
                    break;
                case 2:
                    holder.name.setText(getString(R.string.block_last));
                    // When a last incoming call exists, row 2 shows it formatted under the title
                    // and restores the subtitle height; with none, the subtitle collapses.
                    String lastCall = Common.getLastIncomingCall(mContext);
                    if (lastCall != null) {
                    	holder.name.setPadding(0, 0, 0, 0);
                    	holder.number.setMaxHeight(Integer.MAX_VALUE);
                    	holder.number.setText(PhoneNumberUtils.formatNumber(lastCall));
                    } else {
                    	holder.number.setHeight(0);
                    }
                    holder.icon.setImageBitmap(mIconBlockLast);
                    break;
                case 3:
                    holder.name.setText(getString(R.string.filters));
                    // Rows 3 to 8 show only a title and an icon. Each collapses its subtitle in
                    // case the recycled view came from row 1 or 2, where it was shown.
                    holder.number.setHeight(0);
                    holder.icon.setImageBitmap(mIconFilter);
                    break;
                case 4:
                    holder.name.setText(getString(R.string.prefs));
                    holder.number.setHeight(0);
                    holder.icon.setImageBitmap(mIconPrefs);
                    break;
                case 5:
                    holder.name.setText(getString(R.string.block_list));
                    holder.number.setHeight(0);
                    holder.icon.setImageBitmap(mIconBlockList);
                    break;
                case 6:
                    holder.name.setText(getString(R.string.history));
                    holder.number.setHeight(0);
                    holder.icon.setImageBitmap(mIconHistory);
                    break;
                case 7:
                    holder.name.setText(getString(R.string.sms_messages));
                    holder.number.setHeight(0);
                    holder.icon.setImageBitmap(mIconSMS);
                    break;
                case 8:
                    holder.name.setText(getString(R.string.area_codes));
                    holder.number.setHeight(0);
                    holder.icon.setImageBitmap(mIconAreaCodes);
                    break;
                default:
                    break;
		        }
		        return convertView;
		    }
		
		    class ViewHolder {
		        TextView name;
		        TextView number;
		        ImageView icon;
		    }
		}

	/**
	 * Flips "enabled" (default true) and commits it synchronously. It then updates the tapped
	 * row's icon and title directly instead of rebinding the list, and finally syncs the service
	 * with the new value.
	 */
	public void toggleEnabled(ImageView imageview, TextView textview) {
		if (sharedPreferences.getBoolean("enabled", true)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putBoolean("enabled", false);
    		editor.commit();
    	    Bitmap mNewIcon = BitmapFactory.decodeResource(getBaseContext().getResources(),
    	                R.drawable.dia_blocked);
    	    imageview.setImageBitmap(mNewIcon);
   		    textview.setText(getString(R.string.disabled));
		} else {
			SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putBoolean("enabled", true);
    		editor.commit();
    		Bitmap mNewIcon = BitmapFactory.decodeResource(getBaseContext().getResources(),
    				R.drawable.dia_allowed);
    		imageview.setImageBitmap(mNewIcon);
    		textview.setText(getString(R.string.enabled));
		}
		
		// Start or stop the monitor service to match the new state
		checkServices();
	}
	
	/** Returns instance of icon for current call blocking method preference*/
	public Bitmap getIcon(String method) {
		// Maps the stored method text back to an icon by comparing it with the three localized
		// method names. Any other text returns null, which clears the row's icon.
		Bitmap mNewIcon = null;
    	if (method.equals(getString(R.string.answer_end))) {
    		mNewIcon = BitmapFactory.decodeResource(getBaseContext().getResources(),
                R.drawable.dia_answer_and_end);
    	} else if (method.equals(getString(R.string.decline))) {
    		mNewIcon = BitmapFactory.decodeResource(getBaseContext().getResources(),
                	R.drawable.dia_decline);
    	} else if (method.equals(getString(R.string.silence))) {
    		mNewIcon = BitmapFactory.decodeResource(getBaseContext().getResources(),
                	R.drawable.dia_silence_ringer);
    	}
    	return mNewIcon;
	}
	
	/** Handles the different click events for each list item in the menu */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    // Positions match the adapter rows: 0 toggles in place, 1 opens the method chooser and
	    // waits for its result, and 2 to 8 open their screens.
	    switch (position) {
	    case 0:
	    	ImageView img = (ImageView) v.findViewById(R.id.icon);
	    	TextView status = (TextView) v.findViewById(R.id.name);
	    	
	       	// Enable or disable the application
	    	toggleEnabled(img, status);
	    	
	    	break;
	    case 1:
	    	startActivity(BlockMethod.class);
	    	// Keep the clicked row for later access
	    	this.mView = v;
	 	   	// Create the event receiver to be notified when the activity closes
	    	IntentFilter methodChange = new IntentFilter("us.jaldeno.advanced.call.blocker.CALL_BLOCK_METHOD_CHANGED");
	 	    // The receiver unregisters itself once it handles a result, so it is registered again
	 	    // on each tap of this row.
	 	    registerReceiver(mMethodReceiver, methodChange);
	 	    break;
	    case 2:
	    	startActivity(Confirmation.class);
	        break;
	    case 3:
	    	startActivity(Filters.class);
	    	break;
	    case 4:
	    	startActivity(Preferences.class);
	        break;
	    case 5:
	    	startActivity(BlockListActivity.class);
	        break;
	    case 6:
	    	startActivity(History.class);
	        break;
	    case 7:
	    	startActivity(SMSInboxActivity.class);
	    	break;
	    case 8:
	    	NANP mNANP = new NANP(mContext);
	    	// The area-code screen opens only when NANP reports that its data exists; otherwise
	    	// tapping this row does nothing.
	    	if (mNANP.nanpExists()) {
		    	startActivity(NANPActivity.class);
	    	}
	        break;
	    default:
	        super.onListItemClick(l, v, position, id);
	        break;
	    }
	}

	/** Releases the method receiver when the chooser is still open as this screen goes */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which is the normal case once a result has been handled; the empty catch
			// absorbs that.
			unregisterReceiver(mMethodReceiver);
		} catch (Exception ex) {
		}
	}

	/**
	 * Handles one result from the method chooser. "CANCELLED" in the METHOD extra only
	 * unregisters; any other value becomes the stored "method" and the new subtitle and icon of
	 * mView.
	 */
	BroadcastReceiver mMethodReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("us.jaldeno.advanced.call.blocker.CALL_BLOCK_METHOD_CHANGED")) {
				String mMethod = intent.getExtras().getString("METHOD");
				
				if (mMethod.equals("CANCELLED")) {
					unregisterReceiver(this);
				} else {
					try {
				    	SharedPreferences.Editor editor = sharedPreferences.edit();	

				    	// mView was set when row 1 was tapped, so these are the views repainted.
				    	// The adapter reads the same "method" key, so later binds show the same
				    	// value.
				    	ImageView mIcon = (ImageView) mView.findViewById(R.id.icon);
				    	
				    	TextView mDescription = (TextView) mView.findViewById(R.id.number);
				    	mDescription.setText(mMethod);
				    	
				    	editor.putString("method", mMethod);
				    	
				    	editor.commit();
				    	
				    	// Update method icon
				        mIcon.setImageBitmap(getIcon(mMethod));
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					
					unregisterReceiver(this);
				}
			}
		}
	};
	
    /** Starts the given activity */
    public void startActivity(Class<?> clazz) {
    	// Builds an explicit intent to a screen in this app and hands it to the framework's
    	// startActivity(Intent).
    	Intent  intent = new Intent(this, clazz);
    	startActivity(intent);
    }
    
    /** Shows a message dialog */
    public void showMessage(String title, String message) {
		// A general info dialog: it can be cancelled, and its single OK button only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(message)
			.setCancelable(true)
			.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener(){
				  public void onClick(DialogInterface dialog, int id) {
					  dialog.dismiss();
				  }});
		AlertDialog mAlert = builder.create();
		mAlert.show();
    }
    
    /** Show what's changed in this version */
    public void showWhatsNew() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.whats_new_title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.whats_new)
			.setCancelable(true)
			.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener(){
				  public void onClick(DialogInterface dialog, int id) {
					  dialog.dismiss();
				  }});
		AlertDialog welcomeAlert = builder.create();
		// show() must come first, because the message view looked up below is only available from
		// the shown dialog. Setting LinkMovementMethod on that view makes links in the whats_new
		// text tappable.
		welcomeAlert.show();

		((TextView)welcomeAlert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /** Shows the what's new message on the first run of this version */
    public void checkVersion(Context context) {
    	// The flag is cleared only after the dialog was shown without error. A failure leaves it
    	// true, so the dialog is tried again on the next launch.
    	if (sharedPreferences.getBoolean(versionPreference, true)) {
    		try {
    			showWhatsNew();
		    	SharedPreferences.Editor mEditor = sharedPreferences.edit();
		    	mEditor.putBoolean(versionPreference, false);
		    	mEditor.commit();
    		} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}	
    }
}
