/*
 * Lists the remote telephony operations for answering, ending, silencing and placing calls and for
 * clearing the missed-call notice; every method can fail with RemoteException.
 */
package us.jaldeno.advanced.call.blocker;

import android.os.RemoteException;

/**
 * The hidden telephony service calls that CallBlockService and Telephony make on the object that
 * TelephonyManager.getITelephony() returns. Declared in the app's package because the
 * framework's own com.android.internal.telephony.ITelephony no longer has these methods.
 */
public interface ITelephony {

	void answerRingingCall() throws RemoteException;

	void endCall() throws RemoteException;

	void silenceRinger() throws RemoteException;

	void cancelMissedCallsNotification() throws RemoteException;

	void call(String number) throws RemoteException;
}
