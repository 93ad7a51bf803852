/*
 * Places an outgoing call through the hidden ITelephony interface, and only when the phone is
 * idle. call checks the call state, fetches the interface by reflectively invoking
 * TelephonyManager's non-public getITelephony method, then dials through it. Failures are printed
 * and never reach the caller. It is built directly with a Context rather than started as a
 * service, and onBind returns null.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class Telephony extends Service {
	public Context mContext;
    private TelephonyManager tmanager;
    private ITelephony telephonyService;

	public Telephony(Context context) {
        try {
        	mContext = context;
        	tmanager = null;        	
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void call(String number) {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    // With a call ringing or active, call does nothing at all.
	    if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
	        connectToTelephonyService();
	        callAidl(number);
	    }
	}
	
    private void callAidl(String number) {
        try {
            telephonyService.call(number);
        } 
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            // No service was reached by the lookup below, so nothing is dialed
            e.printStackTrace();
        }
    }
	
    private void connectToTelephonyService() {
        tmanager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The runtime class name gives the concrete TelephonyManager class, and
            // getDeclaredMethod finds only methods declared on that exact class; setAccessible is
            // needed because the method is not public.
            Class<?> c = Class.forName(tmanager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            // If the lookup throws, telephonyService keeps its previous value, null on first use,
            // and callAidl's general catch handles the failed call.
            telephonyService = (ITelephony) m.invoke(tmanager);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
