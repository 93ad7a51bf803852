/*
 * Sends the ordered NEW_OUTGOING_CALL broadcast through OutgoingCallReceiver with a last receiver
 * that records the result data. A null result means the call was cancelled. When the call is
 * cancelled, the receiver queues ShowMessage, whose dialog gives the formatted number and the
 * reason.
 */
package us.jaldeno.advanced.call.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

/**
 * Outgoing calls: OutgoingCallReceiver cancels a call to a blocked number and ShowMessage says why.
 */
public class OutgoingCallTest extends AppTest {

	/**
	 * The number the final receiver ends up with; a null means the call was not placed.
	 */
	private String placed;

	/** Dials: the ordered NEW_OUTGOING_CALL broadcast, whose result is the number to call. */
	private void dial(String number) {
		// The initial result data is the dialed number, and the final receiver reads whatever data
		// is left after the other receivers have run.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						placed = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		idle();
	}

	@Test
	public void aCallToABlockedNumberIsCancelledAndExplained() {
		// Until call_block_out is set, even a blocked number goes through and nothing is shown.
		block("5551234567");
		dial("5551234567");
		assertEquals("5551234567", placed);
		assertNull(nextActivity());

		put("call_block_out", true);
		dial("5557654321");
		assertEquals("5557654321", placed);
		dial("5551234567");
		// The blocked number's result is cleared, while the number that is not blocked passed
		// unchanged just before.
		assertNull(placed);

		ShowMessage message = open(ShowMessage.class, nextActivity());
		AlertDialog shown = dialog();
		assertEquals("This call was not placed: the number is blocked.\n\n555-123-4567 (On the block list)",
				shadowOf(shown).getMessage().toString());
		assertEquals(R.drawable.dia_block, shadowOf(shown).getIconId());
		click(shown, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(message.isFinishing());
	}
}
