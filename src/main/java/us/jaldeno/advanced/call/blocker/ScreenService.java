/*
 * Shortens the system screen-off timeout for a while and puts it back on whichever comes first,
 * the idle-timer broadcast or screen off. onStartCommand saves the user's timeout and shortens it
 * through ScreenManager, registers both receivers and starts IdleTimerScreen. Either receiver
 * restores the timeout, unregisters both receivers and stops the service; onDestroy unregisters
 * again, which the overridden unregisterReceiver turns into a no-op.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ScreenService extends Service{
    private Context mContext;
    private static final String IDLE_INTENT = "us.jaldeno.advanced.call.blocker.IDLE_TIMEOUT";
    private ScreenManager mScreenManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Common.Logv("SCREEN SERVICE STARTED");
		
	    // Both receivers use mContext and mScreenManager, so these must be set before either
	    // receiver is registered.
	    mContext = getBaseContext();
	    mScreenManager = new ScreenManager(mContext);
	    
	    //Change the screen timeout to something shorter
	    mScreenManager.saveScreenTimeout();	
	    
	    //Start idle timer to change the timeout back
        IntentFilter intentFilter = new IntentFilter(IDLE_INTENT);
        // Registered before the timer starts so its broadcast cannot arrive with nothing
        // listening.
        registerReceiver(mIdleReceiver, intentFilter);
        IdleTimerScreen.start(mContext); 
        
        //Or we might get SCREEN_OFF first
        IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOffReceiver, mScreenOffFilter);
        
		// START_STICKY lets the system recreate the service after it is killed. Each start shortens
		// the timeout again and keeps the user's saved setting.
		return START_STICKY;
	}

	BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	    		Common.Logv("SCREEN OFF - RESTORE SCREEN TIMEOUT");
	    		mScreenManager.restoreScreenTimeout();
	    		// Only the screen-off path cancels the idle timer; on the idle path the timer has
	    		// already fired.
	    		IdleTimerScreen.cancel(mContext);
	    	    unregisterAll();
	    	    stopSelf();
	    	}
	    }
	};
	
	BroadcastReceiver mIdleReceiver = new BroadcastReceiver() {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals(IDLE_INTENT)) {
	    		Common.Logv("IDLE TIMER - RESTORE SCREEN TIMEOUT");
	    		mScreenManager.restoreScreenTimeout();
	    	    unregisterAll();
	    	    stopSelf();
	    	}
	    }
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterAll();
	    Common.Logv("SCREEN SERVICE DESTROYED");
	}
	
	public void unregisterAll() {
	    unregisterReceiver(mScreenOffReceiver);
	    unregisterReceiver(mIdleReceiver);
		
	}

	/**
	 * Overridden so unregisterAll can run from a receiver and again from onDestroy without the
	 * second call throwing.
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
		}
		catch(Exception e) {
			//receiver is probably already unregistered
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
