/*
 * Installs the phone's stand-ins under Robolectric: the telephony service and the content
 * providers that the app reads and writes, and makes the SD card folder that BlockList imports
 * from and exports to.
 */
package standins;

import android.content.Context;

import org.robolectric.Robolectric;

import java.io.File;

public final class Device {

	private Device() {
	}

	public static TelephonyService install(Context context) {
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		return TelephonyService.install(context);
	}

	/** The folder /mnt/storage, made when missing. */
	public static File storage(String storage) {
		File folder = new File("/mnt/" + storage);
		folder.mkdirs();
		return folder;
	}
}
