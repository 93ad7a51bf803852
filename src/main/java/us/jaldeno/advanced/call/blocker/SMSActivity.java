/*
 * Displays one stored SMS thread, picked by the "ADDRESS" intent extra, as colored message bubbles
 * and lets the user reply, delete, move or inspect messages. onCreate loads the thread through
 * setupViews, which builds each bubble with createMessageObject and places it with
 * addMessageObject. Both rely on viewId and viewCount so that bubble ids run 1..n without gaps.
 * While the screen is resumed, a receiver appends bubbles for newly blocked messages from the same
 * address. Clicking a bubble opens a context menu that copies that bubble into the mSelected
 * fields; onContextItemSelected then updates storage and calls removeMessageObject, which
 * renumbers the remaining bubbles.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SMSActivity extends Activity {

	/**
	 * Base context used to build SMSManager, to get the layout inflater and to show toasts.
	 */
	private Context mContext;
	
	private RelativeLayout body, header, footer;
	private ScrollView scroll;
	private SMSManager mSMSManager;
	private LayoutInflater inflater;
	/**
	 * viewId is the id given to the newest bubble and viewCount is how many bubbles exist. Both
	 * start at 0, so the first bubble gets id 1, and removeMessageObject lowers both together.
	 */
	private int viewId = 0,
		viewCount = 0;
	/**
	 * Set by onCreateContextMenu to TYPE_SENT or TYPE_RECEIVED and read by onContextItemSelected
	 * to choose between the reply table and the blocked-message table.
	 */
	private int mSelectedType;
	/**
	 * Copied from the bubble when its menu opens. mSelectedTime is the raw millisecond string,
	 * which serves as the key for delete and move.
	 */
	private String mSelectedMessage, mSelectedTime, mSelectedAction;
	private View mSelectedView;
	private static final int TYPE_RECEIVED = 0,
	TYPE_SENT = 1;
	
	/**
	 * Shows the conversation with mReplyAddress as a chain of message views in a RelativeLayout,
	 * each placed below the view whose id is one less.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
        try{
        	// Any failure here is swallowed so the screen still opens. The request has to come
        	// before setContentView.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
		catch(Exception e){}
        
		setContentView(R.layout.sms_activity);

		mContext = getBaseContext();
		
		mSMSManager = new SMSManager(mContext);
		
		// Each instance of this screen keeps the address of its own thread.
		mReplyAddress = getIntent().getStringExtra("ADDRESS");
		
		try{
			body = (RelativeLayout) findViewById(R.id.body);
			header = (RelativeLayout) findViewById(R.id.header);
			footer = (RelativeLayout) findViewById(R.id.footer);
			scroll = (ScrollView) findViewById(R.id.scrollView1);
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// setTextWatcher needs footer and setHeader needs header, both assigned above.
			// setupViews sits outside this try, so the thread still loads if the header fails.
			setTextWatcher();
			Block mBlockUtils = new Block(mContext);
			setHeader(mBlockUtils.getBestName(mReplyAddress), mReplyAddress);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		setupViews();
	}
	
	public void setupViews(){
		Cursor cSMS = null;
		try{
			 
			// Columns are read by position: 0 is the message text, 1 the action label and 2 the
			// time in milliseconds as a string.
			cSMS = mSMSManager.getThread(mReplyAddress);
			if(cSMS != null && cSMS.moveToFirst()){
				do{
					String message = cSMS.getString(0), action = cSMS.getString(1);
					String time = cSMS.getString(2);
					// A time that is not a number makes parseLong throw; the catch ends the loop
					// and keeps the bubbles already added.
					View v = createMessageObject(message, Long.parseLong(time), action);
					addMessageObject(v);
				}while(cSMS.moveToNext());
			}
		}
		catch(Exception e){e.printStackTrace();}
		finally{
			// Closing in finally releases the cursor even when a row fails to parse.
			if(cSMS != null){
				cSMS.close();
			}
		}
	}
	
	protected void onResume(){
		super.onResume();
		// The receiver is live only between onResume and onPause. On API 33 and later it is
		// registered as not exported, so broadcasts from other apps are not delivered to it.
		IntentFilter tFilter = new IntentFilter(SMSManager.SMS_BLOCKED_INTENT);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(mSMSBlockedReceiver, tFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			registerReceiver(mSMSBlockedReceiver, tFilter);
		}
	}
	
	protected void onPause(){
		super.onPause();
		unregisterReceiver(mSMSBlockedReceiver);
	}
	
	public void setTextWatcher(){
		// Every editor listener calls scroll, so the bottom of the conversation stays in view
		// while typing or when the field gains focus.
		EditText textMessage = (EditText) footer.findViewById(R.id.editMessage);
		textMessage.addTextChangedListener(new TextWatcher(){
			
			public void afterTextChanged(Editable s){
				scroll();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			
			public void onTextChanged(CharSequence s, int start, int before, int count){
				scroll();
			}
		});
		
		textMessage.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus){
				if(hasFocus){
					scroll();
				}
			}
		});
	}
	
	private String mReplyAddress;
	
	/**
	 * Only broadcasts for the open address add a bubble. It is stamped with the stored time, or
	 * the receive time when the message was not stored.
	 */
	BroadcastReceiver mSMSBlockedReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals(SMSManager.SMS_BLOCKED_INTENT)){
				String address = intent.getStringExtra("ADDRESS");
				if(address.equals(mReplyAddress)){
					String message = intent.getStringExtra("MESSAGE");
					String messageType = intent.getStringExtra("ACTION");
					String time = intent.getStringExtra("TIME");
					// A broadcast without TIME is stamped with the current time; TIME, when
					// present, is a millisecond string.
					View m = createMessageObject(message, time == null ? now() : Long.parseLong(time), messageType);
					addMessageObject(m);
					scroll();
				}
			}
		}
	};
	
	public void setHeader(String name, String address){
		TextView headerName = (TextView) header.findViewById(R.id.textName);
		headerName.setText(name);
		TextView headerNumber = (TextView) header.findViewById(R.id.textNumber);
		// The header shows the resolved name above the number as formatted by PhoneNumberUtils.
		headerNumber.setText(PhoneNumberUtils.formatNumber(address));
	}
	
	/**
	 * Bubble id 1 sits at the top with no rule. Every later bubble is placed BELOW the view whose
	 * id is one less, with a 15 px top margin; for example, bubble 3 goes under bubble 2. The ids
	 * must therefore stay contiguous.
	 */
	public void addMessageObject(View v){

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if(v.getId() == 1){
			body.addView(v, params);
		}
		else{
			params.addRule(RelativeLayout.BELOW, v.getId() - 1);
			params.setMargins(0, 15, 0, 0);
			body.addView(v, params);
		}
	}
	
	/**
	 * When the bubble is not the last one (viewCount > id), each later bubble i becomes i-1 and is
	 * anchored below i-2. With 4 bubbles, removing 2 turns 3 into 2 under 1 and 4 into 3 under 2.
	 * The last bubble is simply removed, and removing the only bubble closes the screen.
	 */
	public void removeMessageObject(View v){

		int id = v.getId();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		View vr;
		
		if(viewCount > id){
			if(id == 1){
				// The first view anchors the others, so it is hidden instead of removed
				params.addRule(RelativeLayout.ALIGN_BASELINE, -1);
				v.setVisibility(View.INVISIBLE);
				body.updateViewLayout(v, params);
				return;
			}
			else{
				body.removeView(v);
				// Each view gets its own params, so every view keeps its own BELOW target.
				for(int i = (id + 1); i <= viewCount; i++){
					vr = body.findViewById(i);
					vr.setId(i - 1);
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, (i - 2));
					params.setMargins(0, 15, 0, 0);
					body.updateViewLayout(vr, params);

				}
				viewCount--;
				viewId--;
			}
		}
		else{
			if(id == 1){
				finish();
			}
			else{
				body.removeView(v);
				viewCount--;
				viewId--;
			}
		}
		
		// If the hidden first bubble is all that remains, nothing visible is left, so the screen
		// closes; otherwise the view scrolls to the bottom.
		vr = body.findViewById(1);
		if(vr.getVisibility() == View.INVISIBLE && viewCount == 1){
			finish();
		}
		else{
			scroll();
		}

	}
	
	public void scroll(){
		
		// The scroll is posted 100 ms later so that it runs after pending layout, when the new
		// bubble's height is known.
		scroll.postDelayed(new Runnable(){
			public void run(){
				scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 100);
	}
	
	/**
	 * Takes the next id on every call, so each created bubble has to be passed to
	 * addMessageObject, or the BELOW chain gets a gap. The action is stored as the view's content
	 * description, and it decides the background: blue for auto replies and user-sent messages,
	 * red for everything else.
	 */
	public View createMessageObject(String message, long time, String action){
		View messageView = inflater.inflate(R.layout.sms_message_item, null);
		
		viewId++;
		viewCount++;
		messageView.setId(viewId);
		
		TextView textView = (TextView) messageView.findViewById(R.id.message);
		textView.setText(message);
		TextView dateView = (TextView) messageView.findViewById(R.id.date);
		String stringTime = Long.toString(time);
		dateView.setText(Common.simpleFormat(stringTime));
		// The formatted text is for display. The raw millisecond string is kept here so that
		// onCreateContextMenu can read it back as the storage key.
		dateView.setContentDescription(stringTime);
		messageView.setContentDescription(action);
		if(action.equals(getString(R.string.auto_reply)) || action.equals(getString(R.string.sent_by_user))){
			messageView.setBackgroundResource(R.xml.rounded_edges_blue);
		}
		else{
			messageView.setBackgroundResource(R.xml.rounded_edges_red);
		}
		
		return messageView;
	}
	
	public long now(){
		return System.currentTimeMillis();
	}
	
	public void sendMessage(View v){
		
		EditText editMessageView = (EditText) findViewById(R.id.editMessage);
		String message = editMessageView.getText().toString();

		// Input that is empty or only whitespace is ignored. The bubble carries the time the
		// reply was stored with, or now when the send failed.
		if(!message.trim().equals("")){
			String time = mSMSManager.sendSMS(mReplyAddress, message, getString(R.string.sent_by_user));
			View messageView = createMessageObject(message, time == null ? now() : Long.parseLong(time), getString(R.string.sent_by_user));
			addMessageObject(messageView);
			editMessageView.setText("");
			scroll();
		}
	}
	
	public void messageClick(View v){
		// The bubble is registered only around openContextMenu, so a plain click opens the menu
		// and the registration does not persist.
		registerForContextMenu(v);
		openContextMenu(v);
		unregisterForContextMenu(v);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){

		// The stored action label picks the menu, using the same two labels that make a bubble
		// blue in createMessageObject.
		String action = view.getContentDescription().toString(), title;
		String[] actions_array;

		if(action.equals(getString(R.string.auto_reply)) || action.equals(getString(R.string.sent_by_user))){
			actions_array = getResources().getStringArray(R.array.sms_sent_message_entries);
			title = getString(R.string.sent_message);
			mSelectedType = TYPE_SENT;
		}
		else{
			actions_array = getResources().getStringArray(R.array.sms_blocked_message_entries);
			title = getString(R.string.blocked_message);
			mSelectedType = TYPE_RECEIVED;
		}
		
		menu.setHeaderTitle(title);

		for(int i = 0; i < actions_array.length; i++){
			// Each item id equals its array index, and onContextItemSelected switches on it: 0
			// delete, 1 move, 2 details. The array order must keep that meaning.
			menu.add(0, i, i, actions_array[i]);
		}
		
		TextView vMessage = (TextView) view.findViewById(R.id.message);
		mSelectedMessage = vMessage.getText().toString();
		TextView vDate = (TextView) view.findViewById(R.id.date);
		mSelectedTime = vDate.getContentDescription().toString();
		mSelectedAction = view.getContentDescription().toString();
		
		mSelectedView = view;
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		int menuItemIndex = item.getItemId();
		
		switch(menuItemIndex){
		case 0: // Delete
			if(mSelectedType == TYPE_SENT){
				// The stored record is removed by address and millisecond time before the bubble
				// is removed. Sent replies live in the reply table, blocked messages in the SMS
				// table.
				mSMSManager.deleteMessage(SMSManager.SMS_REPLY_TABLE, mReplyAddress, mSelectedTime);
			}
			else{
				mSMSManager.deleteMessage(SMSManager.SMS_TABLE, mReplyAddress, mSelectedTime);
			}
			removeMessageObject(mSelectedView);
			Toast(getString(R.string.message_deleted));
			break;
		case 1: // Move
			if(mSelectedType == TYPE_SENT){
				// The message is copied into the device's sent box or inbox first and only then
				// deleted from this app's table.
				mSMSManager.moveToBox(mReplyAddress, mSelectedMessage, mSelectedTime, true, SMSManager.SENTBOX);
				mSMSManager.deleteMessage(SMSManager.SMS_REPLY_TABLE, mReplyAddress, mSelectedTime);
			}
			else{
				mSMSManager.moveToBox(mReplyAddress, mSelectedMessage, mSelectedTime, true, SMSManager.INBOX);
				mSMSManager.deleteMessage(SMSManager.SMS_TABLE, mReplyAddress, mSelectedTime);
			}
			removeMessageObject(mSelectedView);
			Toast(getString(R.string.message_moved));
			break;
		case 2: // Details
			showDetails(mReplyAddress, mSelectedAction, mSelectedTime);
			break;
		}
		return false;
	}
	
	public void onWindowFocusChanged(boolean hasFocus){
		if(hasFocus){
			scroll();
		}
	}
	
	public void onConfigurationChanged(Configuration newConf){
		super.onConfigurationChanged(newConf);
		scroll();
	}
	
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver){
		try{
			super.unregisterReceiver(receiver);
		}
		catch(Exception e){}
	}
	
	/**
	 * Builds an info dialog for one message. The location is filled only when NANP data exists. An
	 * exception leaves the remaining fields empty, but the dialog is still shown.
	 */
	public void showDetails(String address, String action, String time){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(PhoneNumberUtils.formatNumber(address));
		alert.setIcon(android.R.drawable.ic_dialog_info);
		
		View tableView = LayoutInflater.from(this).inflate(R.layout.info_table, null);
		TextView mNameView = (TextView) tableView.findViewById(R.id.info_name);
		TextView mLocationView = (TextView) tableView.findViewById(R.id.info_location);
		TextView mActionView = (TextView) tableView.findViewById(R.id.info_action);
		TextView mTimeView = (TextView) tableView.findViewById(R.id.info_time);
		TextView mFormatTimeView = (TextView) tableView.findViewById(R.id.info_relative_time);
		TextView mNumberView = (TextView) tableView.findViewById(R.id.info_number);
		TextView mFormatNumberView = (TextView) tableView.findViewById(R.id.info_formatted_number);
		TextView mNumberLabel = (TextView) tableView.findViewById(R.id.label_number);
		TextView mFormatNumberLabel = (TextView) tableView.findViewById(R.id.label_formatted_number);
		
		try{
			NANP mNANP = new NANP(this);
			if(mNANP.nanpExists()){
				String mNPA = mNANP.getNPA(address);
				String mLocation = mNANP.getLocation(mNPA);
				mLocationView.setText(mLocation);
			}
	
			long mTimeLong = Long.parseLong(time);
			Block mBlock = new Block(this);
			String mContactName = mBlock.getContactName(address);
			// When the name lookup returns the block_contacts string, the contact's e-mail is
			// shown instead.
			if(mContactName.equals(mContext.getString(R.string.block_contacts))){
				mContactName = mBlock.getContactEmail(address);
			}
			
			mNameView.setText(mContactName);
			mActionView.setText(action);
			mTimeView.setText(Common.simpleFormat(time));
			// The time is shown relative to now, for example "5 minutes ago", with a minimum
			// resolution of 0 ms.
			mFormatTimeView.setText(DateUtils.getRelativeTimeSpanString(mTimeLong, System.currentTimeMillis(), 0).toString());
			boolean mIsEmail = mBlock.isEmail(address);
			// For e-mail addresses, the number label is relabeled and the formatted-number row is
			// blanked, since phone formatting does not apply.
			if(mIsEmail){
				mNumberLabel.setText("E-mail:");
				mFormatNumberLabel.setText("");
				mNumberView.setText(address);
				mFormatNumberView.setText("");
			}
			else{
				mNumberView.setText(address);
				mFormatNumberView.setText(PhoneNumberUtils.formatNumber(address));
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		alert.setView(tableView);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){}
		});
		alert.show();
	}
	
	public void Toast(String message){
		// Uses the base context with long duration; the method shares its name with the Toast
		// class.
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
}
