/*
 * Schedules a one-shot broadcast of IDLE_INTENT a fixed delay after start, and cancels it on
 * request. Both methods build the same PendingIntent, so AlarmManager treats them as one alarm and
 * only the latest start can fire.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class IdleTimerAnswerCall {
  // ---------------------------------------------------------------------------
  // Member variables
  // --------------------------------------------------------------------------
  public static final String IDLE_INTENT = "us.jaldeno.advanced.call.blocker.IDLE_TIMEOUT_ANSWER_CALL";

  /**
   * Delay in milliseconds: a start at time T fires at T + 5000.
   */
  private static final long DEFAULT_TIMEOUT    = 5000;

  /**
   * The same request code is used in every buildIntent call, so start and cancel refer to one
   * PendingIntent.
   */
  private static final int REQUEST_ID = 1;

  // ---------------------------------------------------------------------------
  // Methods
  // --------------------------------------------------------------------------
  /**
   * @param ctx Context
   * @return the "start" intent.
   */
  private static PendingIntent buildIntent(final Context ctx) {
    final Intent intent = new Intent(IDLE_INTENT);
    // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this action and request code
    // before creating a new one.
    final PendingIntent sender = PendingIntent.getBroadcast(ctx, REQUEST_ID, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);
    return sender;
  }

  public static void start(final Context ctx) {
    final long triggerTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

    // RTC uses wall-clock time and does not wake a sleeping device; the alarm fires once.
    am.set(AlarmManager.RTC, triggerTime, buildIntent(ctx));
  }

  public static void cancel(final Context ctx) {
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // Removes the alarm whose intent matches this action and request code; it has no effect if the
    // alarm already fired.
    am.cancel(buildIntent(ctx));
  }

}
