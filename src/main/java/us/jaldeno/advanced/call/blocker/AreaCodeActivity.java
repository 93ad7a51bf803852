/*
 * Shows the caller's area-code location as a toast while an incoming call rings over the in-call
 * screen. onCreate reads the "number" extra, moves its task to the back, resolves the area code
 * and location, builds the toast, then checks whether the in-call screen tops one of the two most
 * recent tasks. showLocation shows the toast and starts IdleTimerAreaCode only if the phone is
 * ringing and that screen was found, and otherwise finishes. Each IDLE_INTENT broadcast runs
 * showLocation again, so the toast repeats until ringing stops.
 */
package us.jaldeno.advanced.call.blocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import java.util.List;

@SuppressLint("ShowToast")
public class AreaCodeActivity extends Activity {

	private Context mContext;
	private static final String IDLE_INTENT = "us.jaldeno.advanced.call.blocker.IDLE_TIMEOUT_AREA_CODE";
	/**
	 * Set once by findInCallScreen in onCreate; later broadcasts reuse this result and do not look
	 * again.
	 */
	private boolean mFound = false;
	private static final String IN_CALL_SCREEN = "com.android.phone.InCallScreen";
	private String mNumber;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = AreaCodeActivity.this.getApplicationContext();
		mNumber = getIntent().getStringExtra("number");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sends this task behind the others so the call screen stays in front.
		moveTaskToBack(true);
		
		String mAreaCode = getAreaCode(mNumber);
		Common.Logv("AREA CODE: " + mAreaCode);
		String mLocation = getLocation(mAreaCode);
		Common.Logv("LOCATION: " + mLocation);

		// Built once and shown again on every repeat.
		mToast = Toast.makeText(mContext, mLocation,Toast.LENGTH_SHORT);
		
		findInCallScreen();
		// Registered once; each idle timeout shows the location again
		IntentFilter idleFinish = new IntentFilter(IDLE_INTENT);
		// Registered before showLocation starts the timer, so the first timeout broadcast reaches
		// this receiver.
		registerReceiver(mIdleReceiver,idleFinish);
		showLocation();
	}

	public String getAreaCode(String number) {
		Block mBlock = new Block(mContext);
		return new NANP(mContext).getNPA(mBlock.getStrippedNumber(number));
	}

	public String getLocation(String npa) {
		NANP mNANP = new NANP(mContext);
		return mNANP.getLocation(npa);
	}

	/**
	 * Looks at just the two most recent tasks; setting i to size ends the loop at the first match.
	 */
	public void findInCallScreen() {
		ActivityManager mActivityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> mTaskList = mActivityManager
				.getRunningTasks(2);
		int size = mTaskList.size();
		for (int i = 0; i < size; i++) {
			ActivityManager.RunningTaskInfo mTaskInfo = mTaskList.get(i);
			ComponentName mComp = mTaskInfo.topActivity;
			String mClassName = mComp.getClassName();
			Common.Log(Integer.toString(i) + " - " + mClassName);

			if (mClassName.equals(IN_CALL_SCREEN)) {
				mFound = true;
				i = size;
			}
		}
	}

	public void showLocation() {
		// Either test failing ends the activity, and onDestroy then unregisters the receiver.
		if (isRinging() && mFound) {
			mToast.show();

			IdleTimerAreaCode.start(mContext);
			
		} else {
			finish();
			Common.Log("Exiting");
		}
	}

	public boolean isRinging() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
	}
	
    BroadcastReceiver mIdleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(IDLE_INTENT)) {
				showLocation();
			}
		}
    };
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Guarded so that a failed unregister does not break teardown.
			unregisterReceiver(mIdleReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
