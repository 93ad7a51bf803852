package us.jaldeno.advanced.call.blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * This class handles switching the screen timeout
 * to a shorter overall time and resetting it back
 * to the user's original screen off timeout
 *
 */
public class ScreenManager
{
    private static final int TIMEOUT_DEFAULT = 60000;
    private static final int TIMEOUT_SHORT = 5000;
    private Context mContext;
	private SharedPreferences mSharedPreferences;
    private int mUserSetting = 0;

    public ScreenManager(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /** Sets the screen timeout to a short period of time */
    public synchronized void saveScreenTimeout()
    {	
    	try {
        	// A second call before the restore finds the short timeout in place and keeps the
        	// setting the first call saved.
        	int userSetting = getScreenTimeout();
        	if (userSetting == TIMEOUT_SHORT)
        		userSetting = mSharedPreferences.getInt("screenTimeout", TIMEOUT_DEFAULT);
        	mUserSetting = userSetting;
        	
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// Also persisted so that a new ScreenManager, whose in-memory value starts at 0, can
			// still restore.
			editor.putInt("screenTimeout", userSetting);
			editor.commit();

    		setScreenTimeout(TIMEOUT_SHORT);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /** Resets the screen timeout back to the user's original setting */
    public synchronized void restoreScreenTimeout()
    {
    	try {
			//Falls back to the saved preference when no setting was kept in memory
			if(mUserSetting != 0) {
				setScreenTimeout(mUserSetting);
			}
			else {
		    	int mScreenTimeout = mSharedPreferences.getInt("screenTimeout", TIMEOUT_DEFAULT);
				setScreenTimeout(mScreenTimeout);
			}    		
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

	/** Get/Set the device's screen timeout settings */
    private int getScreenTimeout()
    {
        return Settings.System.getInt(mContext.getContentResolver(), 
                Settings.System.SCREEN_OFF_TIMEOUT, 
                TIMEOUT_DEFAULT);
    }
    
    private void setScreenTimeout(int timeout) {
    	// Writing system settings can throw without the needed permission. Callers catch it and
    	// only log.
    	Settings.System.putInt(mContext.getContentResolver(),
        Settings.System.SCREEN_OFF_TIMEOUT, 
        timeout);
    	Common.Logv("SCREEN TIMEOUT: " + Integer.toString(timeout));
    }
}
