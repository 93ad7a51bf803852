/*
 * Trims the call log table in the background so it keeps only about the newest LIMIT entries. The
 * task is started with a Context, and doInBackground passes the first one to manageHistory.
 * manageHistory finds the Time of the LIMIT-th newest row and deletes every row with an earlier
 * Time. onPostExecute only logs that cleanup ended.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class HistoryManager extends AsyncTask<Context, Void, Void> {

    /**
     * Number of newest entries kept.
     */
    private static final int LIMIT = 100;

    @Override
    protected Void doInBackground(Context... ctx) {
        Common.Logv("START HISTORY CLEANUP");
        manageHistory(ctx[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        Common.Logv("FINISH HISTORY CLEANUP");
    }

    // Keeps only the newest LIMIT entries of the call log
    private static void manageHistory(Context context) {
        final String CALL_LOG_TABLE = "tCallLog";
        SQLiteDatabase sqlDatabase = null;
        try {
            sqlDatabase = context.openOrCreateDatabase(Common.DATABASE_NAME, Context.MODE_PRIVATE, null);	
            sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + CALL_LOG_TABLE + " (Phone VARCHAR, Action VARCHAR, Time VARCHAR) ");
            // Newest first and capped at LIMIT, so the last row of this cursor is the oldest entry
            // that should survive.
            String statement = "SELECT Time FROM " + CALL_LOG_TABLE + " ORDER BY Time DESC LIMIT " + LIMIT + ";";
            Cursor timeCursor = sqlDatabase.rawQuery(statement, null);
            if (timeCursor == null) {
                return;
            }
            int count = timeCursor.getCount();
            Common.Log("total:"+Integer.toString(count));
            // Fewer than LIMIT rows means there is nothing to trim.
            if (count < LIMIT) {
                timeCursor.close();
                return;
            } else {
                timeCursor.moveToLast();
                String highestTime = timeCursor.getString(0);
                Common.Log("highest string:"+highestTime);				
                Common.Log("date:"+Common.simpleFormat(highestTime));
                timeCursor.close();
                Cursor currentCursor = sqlDatabase.rawQuery("SELECT * FROM " + CALL_LOG_TABLE + " WHERE Time < " + highestTime + ";", null);
                int cursorCount = currentCursor.getCount();
                Common.Log("Total count greater:"+Integer.toString(cursorCount));
                currentCursor.close();
                // For example, with 150 rows the cursor holds the 100 newest and its last Time is
                // the cutoff. The 50 rows with an earlier Time are deleted, and rows whose Time
                // equals the cutoff stay.
                sqlDatabase.execSQL("DELETE FROM " + CALL_LOG_TABLE + " WHERE Time < " + highestTime + ";");
            }
        } catch (Exception e) { e.printStackTrace();
        } finally {
            if (sqlDatabase != null) {
                sqlDatabase.close();
            }
        }
    }
}
