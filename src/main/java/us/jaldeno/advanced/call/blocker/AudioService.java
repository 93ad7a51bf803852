package us.jaldeno.advanced.call.blocker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class AudioService extends Service {

	private Context mContext;
	private AudioManager mAudioManager;
	/**
	 * 99 means no mute since the last unmute has captured a ringer mode. unMuteRingStream then
	 * falls back to the saved preference. Shared by all instances, so a mute that is not undone yet
	 * keeps the mode it captured.
	 */
	private static int mUserSetting = 99;
	private SharedPreferences mSharedPreferences;

	/**
	 * This constructor leaves mAudioManager null, so mute and unmute return without effect.
	 */
	public AudioService() {
	}

	public AudioService(Context context) {
		try {
			mContext = context;
			mAudioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	synchronized public void muteRingStream() {
		if (mAudioManager == null)
			return;

		try {
			// The prior mode is kept in memory and in preferences before silencing. Another
			// instance can then restore it, and RINGER_MODE_NORMAL is used if nothing was saved. A
			// second mute before the unmute keeps the mode the first one captured.
			int ringerMode = mUserSetting != 99 ? mUserSetting : mAudioManager.getRingerMode();
			mUserSetting = ringerMode;

			if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
				setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
			SharedPreferences.Editor eSharedPreferences = mSharedPreferences
					.edit();
			eSharedPreferences.putInt("ringerMode", ringerMode);
			eSharedPreferences.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	synchronized public void unMuteRingStream() {
		if (mAudioManager == null)
			return;

		try {
			
			if (mUserSetting != 99) {
				setRingerMode(mUserSetting);
				mUserSetting = 99;
			} else {
				int ringerMode = mSharedPreferences.getInt("ringerMode",
						AudioManager.RINGER_MODE_NORMAL);

				setRingerMode(ringerMode);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setRingerMode(int setting) {
		mAudioManager.setRingerMode(setting);
		Common.Logv("RINGER MODE: " + Integer.toString(setting));
	}

	public boolean isInCall() {
		return mAudioManager.getMode() == AudioManager.MODE_IN_CALL;

	}

}
