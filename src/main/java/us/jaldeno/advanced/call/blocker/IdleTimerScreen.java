/*
 * Sets and clears a one-shot alarm that broadcasts IDLE_INTENT ten seconds after start is called.
 * start and cancel both rebuild the PendingIntent from the same action and request code, so cancel
 * refers to the alarm that start set.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules and cancels the screen idle timeout broadcast that makes ScreenService restore the
 * user's screen timeout.
 */
public class IdleTimerScreen {
  // ---------------------------------------------------------------------------
  // Member variables
  // --------------------------------------------------------------------------
  public static final String IDLE_INTENT = "us.jaldeno.advanced.call.blocker.IDLE_TIMEOUT";

  /**
   * In milliseconds: the broadcast comes 10 000 ms after the wall-clock time at which start runs.
   */
  private static final long DEFAULT_TIMEOUT = 10000L;

  private static final int REQUEST_ID = 0;

  // ---------------------------------------------------------------------------
  // Methods
  // --------------------------------------------------------------------------
  /**
   * @param ctx Context
   * @return the "start" intent.
   */
  private static PendingIntent buildIntent(final Context ctx) {
    final Intent intent = new Intent(IDLE_INTENT);
    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same action and request code
    // before making a new one.
    final PendingIntent sender = PendingIntent.getBroadcast(ctx, REQUEST_ID, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);
    return sender;
  }

  public static void start(final Context ctx) {
    final long triggerTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // An RTC alarm uses wall-clock time and does not wake a sleeping device; it is delivered once
    // the device wakes.
    am.set(AlarmManager.RTC, triggerTime, buildIntent(ctx));
  }

  public static void cancel(final Context ctx) {
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    am.cancel(buildIntent(ctx));
  }
}
