package us.jaldeno.advanced.call.blocker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules and cancels the call log idle timeout broadcast.
 */
public class IdleTimerCallLog {
  private static final int REQUEST_ID = 0;

  // ---------------------------------------------------------------------------
  // Member variables
  // --------------------------------------------------------------------------
  private static final long DEFAULT_TIMEOUT    = 3500;

  // ---------------------------------------------------------------------------
  // Methods
  // --------------------------------------------------------------------------
  /**
   * @param ctx Context
   * @return the "start" intent.
   */
  private static PendingIntent buildIntent(final Context ctx) {
    // This action has no us.jaldeno prefix. A receiver must register exactly this string.
    final Intent intent = new Intent("advanced.call.blocker.IDLE_TIMEOUT_CALL_LOG");
    final PendingIntent sender = PendingIntent.getBroadcast(ctx, REQUEST_ID, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);
    return sender;
  }

  public static void start(final Context ctx) {
    // The broadcast fires 3500 ms after start by wall clock. RTC does not wake a sleeping device.
    final long triggerTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

    am.set(AlarmManager.RTC, triggerTime, buildIntent(ctx));
  }

  public static void cancel(final Context ctx) {
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // cancel rebuilds the same action and REQUEST_ID, which AlarmManager needs to match and remove
    // the pending alarm.
    am.cancel(buildIntent(ctx));
  }

}
