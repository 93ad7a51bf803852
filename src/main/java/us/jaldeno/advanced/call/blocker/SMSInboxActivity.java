/*
 * Lists one row per stored SMS thread with its newest message, its time and whether it was sent or
 * blocked, and opens SMSActivity for a thread when tapped. refreshList reloads everything: getSMS
 * copies the cursor into five parallel arrays indexed by list position, then a new
 * EfficientAdapter reads those arrays. Context-menu actions work on mSelectedAddress. Delete asks
 * for confirmation, while move runs on a worker thread (run) and reports back through
 * IncomingHandler, which dismisses the progress dialog and refreshes on the main thread. A
 * blocked-message broadcast starts a repeating refresh that runs only while the screen is resumed.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class SMSInboxActivity extends ListActivity implements Runnable {

	/**
	 * Parallel arrays of equal length whose index is the list position. They are all null when the
	 * cursor is null.
	 */
	private String[] mAddressArray,
					mMessageArray,
					mTimeArray,
					mNameArray,
					mActionArray;
	/**
	 * Address of the row whose context menu opened. It is read by the menu actions and by run on
	 * the worker thread.
	 */
	private String mSelectedAddress;
	private Context mContext;
	private SMSManager mSMSManager;
	private Bitmap mIconBlock, mIconSend;
	private ProgressDialog progressDialog;
	/**
	 * Created on the main thread when the activity is built; mRefresher is posted to it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Stays null until the first broadcast. Once set, onResume restarts it and onPause removes it.
	 */
	private Runnable mRefresher;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        mContext = getBaseContext();
		mSMSManager = new SMSManager(mContext);
	}
	
	protected void onResume(){
		super.onResume();
		// The list is reloaded on every resume, so deletes and moves made in SMSActivity show up
		// on return.
		refreshList();
		IntentFilter tFilter = new IntentFilter(SMSManager.SMS_BLOCKED_INTENT);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(mSMSBlockedReceiver, tFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			registerReceiver(mSMSBlockedReceiver, tFilter);
		}
		if(mRefresher != null){
			mHandler.postDelayed(mRefresher, 2000);
		}
	}
	
	protected void onPause(){
		super.onPause();
		unregisterReceiver(mSMSBlockedReceiver);
		mHandler.removeCallbacks(mRefresher);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater mMenuInflater = getMenuInflater();
		mMenuInflater.inflate(R.menu.smsmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.sms_delete:
			// Clears both tables and closes the screen instead of refreshing the list.
			mSMSManager.deleteAllMessages(SMSManager.SMS_TABLE);
			mSMSManager.deleteAllMessages(SMSManager.SMS_REPLY_TABLE);
			Toast(getString(R.string.sms_toast));
			finish();
			break;
		default: return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	BroadcastReceiver mSMSBlockedReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			// Acts only while mRefresher is null, so repeated broadcasts never stack a second
			// refresher.
			if(intent.getAction().equals(SMSManager.SMS_BLOCKED_INTENT) && mRefresher == null){
				// The first broadcast starts a refresher that reloads the list after 2 seconds and
				// then reposts itself every 2 seconds while the screen is in front.
				mRefresher = new Runnable(){
					public void run(){
						refreshList();
						mHandler.postDelayed(this, 2000);
					}
				};
				mHandler.postDelayed(mRefresher, 2000);
			}
		}
	};
	
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		// Only the list gets this menu. info.position indexes the parallel arrays, which line up
		// with the adapter positions.
		if(view.getId() == getListView().getId()){
			String[] actions_array = getResources().getStringArray(R.array.sms_thread_entries);
	
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	
			mSelectedAddress = mAddressArray[info.position];
			
			menu.setHeaderTitle(PhoneNumberUtils.formatNumber(mAddressArray[info.position]));
			
			for(int i = 0; i < actions_array.length; i++){
				// Item ids follow the array index and match the switch below: 0 view, 1 delete, 2
				// move.
				menu.add(0, i, i, actions_array[i]);
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id){
		super.onListItemClick(list, view, position, id);
		String address = mAddressArray[position];
		openThread(address);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		int selectedAction = item.getItemId();
		
		switch(selectedAction){
			case 0: // View
				openThread(mSelectedAddress);
				break;
			case 1: // Delete
				deleteThread();
				break;
			case 2: // Move
				moveThread();
				break;
		}
		return false;
	}
	
	public void moveThread(){
		// Shows an indeterminate, non-cancelable dialog while run moves the thread off the main
		// thread; handleMessage dismisses it.
		progressDialog = ProgressDialog.show(this, getString(R.string.progress_title), getString(R.string.progress_thread_move_msg), true, false);
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public void openThread(String address){
		Intent mIntent = new Intent(getBaseContext(), SMSActivity.class);
		mIntent.putExtra("ADDRESS", address);
		startActivity(mIntent);
	}
	
	public void deleteThread(){		
		deleteThread(PhoneNumberUtils.formatNumber(mSelectedAddress), getString(R.string.delete_thread));
	}
	
	public void refreshList(){
		getSMS();
        mContext = getBaseContext();

        // The whole content view and a fresh adapter are rebuilt each time, so the new ListView
        // must be registered again for context menus.
        setContentView(R.layout.sms_inbox);
        getListView().setEmptyView(findViewById(R.id.empty));

        ListAdapter mListAdapter = new EfficientAdapter(mContext);
        setListAdapter(mListAdapter);

        ListView mList = getListView();
        registerForContextMenu(mList);
	}

	public void getSMS(){

		// Columns are read by position: 0 address, 1 a value shown in parentheses after the name,
		// 2 message, 3 time string, 4 action label.
		Cursor mCursor = mSMSManager.getMessages();
		if(mCursor == null){
			mAddressArray = null;
			mMessageArray = null;
			mTimeArray = null;
			mNameArray = null;
			mActionArray = null;
		}
		else{
			int mSize = mCursor.getCount();
			mAddressArray = new String[mSize];
			mMessageArray = new String[mSize];
			mActionArray = new String[mSize];
			mTimeArray = new String[mSize];
			mNameArray = new String[mSize];
			int i = 0;
			
			// An empty cursor leaves zero-length arrays, so getCount returns 0 and the empty view
			// shows.
			if(mSize == 0){
				mCursor.close();
			}
			else{
				
		        Block mBlockUtils = new Block(mContext);
				
				mCursor.moveToFirst();
				if(mCursor != null){
					do{
						mAddressArray[i] = mCursor.getString(0);
						// String.valueOf turns a null name into the text "null", followed by the
						// column-1 value in parentheses.
						mNameArray[i] = new StringBuilder(String.valueOf(mBlockUtils.getBestName(mCursor.getString(0)))).append(" (").append(mCursor.getString(1)).append(")").toString();
						mMessageArray[i] = mCursor.getString(2);
						mTimeArray[i] = mCursor.getString(3);
						mActionArray[i] = mCursor.getString(4);
						i++;
					}
					while(mCursor.moveToNext());
				}
				mCursor.close();
			}
		}
	}
	
	public void deleteThread(String title, String message){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setIcon(R.drawable.dia_question);
		alert.setMessage(message);
		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				// Runs only on the yes button; the thread for mSelectedAddress is deleted, then
				// the list is rebuilt.
				mSMSManager.deleteThread(mSelectedAddress);
				refreshList();
				Toast(getString(R.string.thread_deleted));
			}
		});
		alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				// Canceled.
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				
			}
		});
		alert.show();
	}

    public void Toast(String message){
    	Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }
    
    private class EfficientAdapter extends BaseAdapter{
    	private LayoutInflater mInflater;
    	
    	/**
    	 * Besides the inflater, the constructor decodes both row icons into the activity's fields,
    	 * so every row reuses the same two bitmaps.
    	 */
    	public EfficientAdapter(Context context){
    		mInflater = LayoutInflater.from(context);
    		mIconBlock = BitmapFactory.decodeResource(context.getResources(), R.drawable.dia_sms_block);
    		mIconSend = BitmapFactory.decodeResource(context.getResources(), R.drawable.dia_sms);
    	}
    	
    	public int getCount(){
    		// A null cursor leaves the arrays null, which counts as an empty list.
    		return (mAddressArray == null) ? 0 : mAddressArray.length;
    	}

    	public Object getItem(int position){
    		return position;
    	}

    	public long getItemId(int position){
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent){
    		ViewHolder mViewHolder;
    		
    		// Recycled rows reuse their ViewHolder, so the four findViewById lookups happen once
    		// per row view.
    		if(convertView == null){
    			convertView = mInflater.inflate(R.layout.list_item_icon_text_detail, null);
    			
    			mViewHolder = new ViewHolder();
    			mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
    			mViewHolder.number = (TextView) convertView.findViewById(R.id.number);
    			mViewHolder.detail = (TextView) convertView.findViewById(R.id.detail);
    			mViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
    			
    			convertView.setTag(mViewHolder);
    		}
    		else{
    			mViewHolder = (ViewHolder) convertView.getTag();
    		}
    		
    		mViewHolder.name.setText(mNameArray[position]);
    		try{
    			// If formatting fails, the error is printed and the row keeps whatever time text
    			// the view already had.
    			mViewHolder.number.setText(Common.simpleFormat(mTimeArray[position]));
    		}
    		catch(Exception e){e.printStackTrace();}
    		// A 25-character message shows its first 20 characters plus "..."; messages of 20
    		// characters or fewer are shown whole.
    		if(mMessageArray[position].length() > 20){
    			mViewHolder.detail.setText(mMessageArray[position].substring(0, 20).concat("..."));
    		}
    		else{
    			mViewHolder.detail.setText(mMessageArray[position]);
    		}
    		
    		// Uses the send icon for auto replies and user-sent messages and the block icon
    		// otherwise, the same split SMSActivity uses for bubble colors.
    		if(mActionArray[position].equals(getString(R.string.auto_reply)) || mActionArray[position].equals(getString(R.string.sent_by_user))){
    			mViewHolder.icon.setImageBitmap(mIconSend);
    		}
    		else{
    			mViewHolder.icon.setImageBitmap(mIconBlock);
    		}
    		
			return convertView;
    	}
    	
    	class ViewHolder{
    		TextView name;
    		TextView number;
    		TextView detail;
    		ImageView icon;
    	}
    	
    }

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver){
		try{
			super.unregisterReceiver(receiver);
		}
		catch(Exception e){}
	}

	@Override
	public void run() {
    	try{
    		mSMSManager.moveThreadToBox(mSelectedAddress);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		handler.sendEmptyMessage(1);
    		return;
    	}
		handler.sendEmptyMessage(0);
	}

	private IncomingHandler handler = new IncomingHandler(this);
	
	/**
	 * Holds the activity only weakly, so a pending message does not keep a finished activity
	 * alive. If the activity is gone, the message is dropped.
	 */
	static class IncomingHandler extends Handler{
		private final WeakReference<SMSInboxActivity> mService;
		
		IncomingHandler(SMSInboxActivity service){
			mService = new WeakReference<SMSInboxActivity>(service);
		}
		@Override
		public void handleMessage(Message msg){
			SMSInboxActivity service = mService.get();
			if(service != null){
				service.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Dismisses the progress dialog, rebuilds the list and toasts "moved" for what 0 or the error
	 * text otherwise. An IllegalArgumentException is ignored silently; other exceptions are
	 * printed.
	 */
	public void handleMessage(Message msg){
		try{
			progressDialog.dismiss();
			refreshList();
			Toast(getString(msg.what == 0 ? R.string.thread_moved : R.string.error));
		}
		catch(IllegalArgumentException e){}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
