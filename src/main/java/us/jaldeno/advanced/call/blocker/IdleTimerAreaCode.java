/*
 * start sets an RTC alarm that sends the IDLE_TIMEOUT_AREA_CODE broadcast 2000 ms later. cancel
 * removes it by rebuilding an identical PendingIntent. A repeated start replaces the earlier
 * alarm, so only one broadcast is pending.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules and cancels the area code idle timeout broadcast.
 */
public class IdleTimerAreaCode {
  // ---------------------------------------------------------------------------
  // Member variables
  // --------------------------------------------------------------------------
  private static final long DEFAULT_TIMEOUT = 2000L;

  /**
   * The request code, together with the action string, identifies the PendingIntent for both start
   * and cancel.
   */
  private static final int REQUEST_ID = 0;

  // ---------------------------------------------------------------------------
  // Methods
  // --------------------------------------------------------------------------
  /**
   * @param ctx Context
   * @return the "start" intent.
   */
  private static PendingIntent buildIntent(final Context ctx) {
    // The action is spelled out here, so a receiver must register the same string.
    final Intent intent = new Intent("us.jaldeno.advanced.call.blocker.IDLE_TIMEOUT_AREA_CODE");
    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this action and code, so a replaced
    // alarm cannot still fire.
    final PendingIntent sender = PendingIntent.getBroadcast(ctx, REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    return sender;
  }

  public static void start(final Context ctx) {
    // For example, when called at wall-clock time T, the broadcast is due at T + 2000 ms.
    final long triggerTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    am.set(AlarmManager.RTC, triggerTime, buildIntent(ctx));
  }

  public static void cancel(final Context ctx) {
    final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // Matches by action and request code; it has no effect once the alarm has fired or if none was
    // set.
    am.cancel(buildIntent(ctx));
  }
}
