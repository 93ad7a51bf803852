/*
 * Keeps a private SQLite log of blocked incoming texts (SMS_TABLE) and of outgoing replies
 * (SMS_REPLY_TABLE), sends replies through the platform SmsManager, and can copy one stored
 * conversation into the system SMS provider. Each database method opens the database, creates the
 * tables it needs if absent, runs its statements and closes the database in finally, so no handle
 * is kept between calls and errors are printed, not thrown. A row is found again by Address plus
 * Time, where Time is epoch milliseconds stored as text. sendSMSAuto throttles replies by reading
 * the newest reply Time through lastSentToAddress and ableToSend.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

public class SMSManager {
	private static final String MY_DATABASE_NAME = "dbSMSHistory";
	public static final String SMS_TABLE = "tSMSHistory";
	public static final String SMS_REPLY_TABLE = "tSMSReplyHistory";
	/**
	 * These are resource ids, not text; the Action column holds the resolved strings, which is
	 * what moveThreadToBox compares against.
	 */
	public static final int SENT_ACTION_AUTO = R.string.auto_reply;
	public static final int SENT_ACTION_USER = R.string.sent_by_user;
	
	
    /**
     * Minimum gap of 60,000 ms that ableToSend requires between two replies to the same address.
     */
    private static final long TIMEOUT = 60*1000; 
	
	/**
	 * Used to open the database, read preferences and resources, and reach the content resolver.
	 */
	Context mContext;
	
	public SMSManager(Context context) {
		mContext = context;
	}
	
	/**
	 * String.valueOf turns a null argument into the text "null", so no column is stored as NULL.
	 * Time is the current epoch milliseconds as decimal text, and is returned.
	 */
	public String addMessageToHistory(String table, String address, String message, String action) {
	    SQLiteDatabase mSQLiteDatabase = null;
	    String time = nowString();
	    try {
	    	mSQLiteDatabase = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
	    	// The table name is concatenated rather than bound, so it must be a plain identifier
	    	// such as one of the two table constants; both tables share this four-column layout so
	    	// the UNION queries can combine them.
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
	    	mSQLiteDatabase.execSQL("INSERT INTO " + table + " (Address, Message, Action, Time) VALUES (?, ?, ?, ?)",
	    			new Object[] { String.valueOf(address), String.valueOf(message), String.valueOf(action), time });
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    finally {
		      if(mSQLiteDatabase != null) {
		    	  mSQLiteDatabase.close();
		      }
	    }
	    return time;
	}
	
	public void deleteAllMessages(String table) {
	    SQLiteDatabase mSQLiteDatabase = null;
	    try {
	    	mSQLiteDatabase = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
	    	// LIKE '%' matches every non-NULL Time, and addMessageToHistory never stores NULL, so
	    	// this empties the table.
	    	mSQLiteDatabase.execSQL("DELETE FROM " + table +" WHERE Time LIKE '%'");
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    finally {
		      if(mSQLiteDatabase != null) {
		    	  mSQLiteDatabase.close();
		      }
	    }
	}	
	
	public void deleteMessage(String table, String number, String time) {
	    SQLiteDatabase mSQLiteDatabase = null;
	    try {
	    	mSQLiteDatabase = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
	    	// Both Address and Time must match exactly, so time should be the text
	    	// addMessageToHistory returned for that row.
	    	mSQLiteDatabase.execSQL("DELETE FROM " + table +" WHERE Address = ? AND Time = ?",
	    			new Object[] { String.valueOf(number), String.valueOf(time) });
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    finally {
		      if(mSQLiteDatabase != null) {
		    	  mSQLiteDatabase.close();
		      }
	    }
	}
	
	public void deleteThread(String number) {
	    SQLiteDatabase mSQLiteDatabase = null;
	    try {
	    	mSQLiteDatabase = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tSMSReplyHistory (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + SMS_TABLE + " (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
			// This literal is the same name as SMS_REPLY_TABLE, so both logs lose every row for
			// the address.
			mSQLiteDatabase.execSQL("DELETE FROM tSMSReplyHistory WHERE Address = ?", new Object[] { String.valueOf(number) });
	    	mSQLiteDatabase.execSQL("DELETE FROM " + SMS_TABLE +" WHERE Address = ?", new Object[] { String.valueOf(number) });
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    finally {
		      if(mSQLiteDatabase != null) {
		    	  mSQLiteDatabase.close();
		      }
	    }
	}
	
	public static final String SMS_SENT_INTENT = "advanced.call.blocker.SMS_SENT";
	public static final String INBOX = "content://sms/inbox";
	public static final String SENTBOX = "content://sms/sent";
	
	
	public Cursor getMessages() {
	    SQLiteDatabase mSQLiteDatabase = null;
	    try {
	    	mSQLiteDatabase = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tSMSReplyHistory (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + SMS_TABLE + " (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
			// Groups both tables by Address to give one row per sender with count(Message) over
			// both logs; Message, Time and Action are bare columns, so SQLite takes them from one
			// row of each group without a guaranteed choice.
			String queryString = "SELECT tmp.Address, count(tmp.Message), tmp.Message, tmp.Time, tmp.Action" +
			" FROM (SELECT Address, Message, Time, Action FROM " + SMS_TABLE +
			" UNION ALL SELECT Address, Message, Time, Action FROM tSMSReplyHistory ORDER BY Time ASC )" +
			" tmp GROUP BY tmp.Address";
			Cursor cursor = mSQLiteDatabase.rawQuery(queryString, null);
			int count = cursor.getCount();
			// An empty result is closed and turned into null, so callers test for null instead of
			// a zero count.
			if (count > 0) {
				return cursor;
			}
			else {
				cursor.close();
				return null;
			}
		}
	    catch (Exception e) {
		      e.printStackTrace();
		}
	    finally {
		      if(mSQLiteDatabase != null) {
		    	  mSQLiteDatabase.close();
		      }
	    }
	    return null;
	}
	
	public Cursor getThread(String number) {
	    SQLiteDatabase mSQLiteDatabase = null;
	    try {
	    	mSQLiteDatabase = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tSMSReplyHistory (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + SMS_TABLE + " (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
			// The ORDER BY applies to the whole union; Time is text, so ordering is lexical and
			// matches time order while all stamps have the same digit count.
			String queryString = "SELECT Message, Action, Time FROM " + SMS_TABLE + " WHERE Address = ?" +
			" UNION ALL SELECT Message, Action, Time FROM tSMSReplyHistory WHERE Address = ? ORDER BY TIME ASC;";
			// The number is bound twice, once for each SELECT's placeholder.
			Cursor cursor = mSQLiteDatabase.rawQuery(queryString, new String[] { String.valueOf(number), String.valueOf(number) });
			int count = cursor.getCount();
			if (count > 0) {
				return cursor;
			}
			else {
				cursor.close();
				return null;
			}
		}
	    catch (Exception e) {
		      e.printStackTrace();
		}
	    finally {
		      if(mSQLiteDatabase != null) {
		    	  mSQLiteDatabase.close();
		      }
	    }
	    return null;
	}
	
	public String nowString() {
		return Long.toString(System.currentTimeMillis());
	}
	
	public long nowLong() {
		return System.currentTimeMillis();
	}
	
    public static final String SMS_BLOCKED_INTENT = "advanced.call.blocker.SMS_BLOCKED";

	
	/**
	 * The history row is written only after sendTextMessage returns without throwing. No sent or
	 * delivery intents are passed, so the row does not confirm delivery. Returns the row's Time,
	 * or null when the send failed.
	 */
	public String sendSMS(String phoneNumber, String message, String action) {
		try {
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(phoneNumber, null, message, null, null);
			return addMessageToHistory(SMS_REPLY_TABLE, phoneNumber, message, action);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void sendSMSAuto(String phoneNumber) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Auto replies stay off unless the send_sms preference has been set to true.
		boolean enabled = sharedPreferences.getBoolean("send_sms", false);
		if(enabled) {
			
			//SMS message throttling
			boolean sendable = ableToSend(phoneNumber);
			
			if(!sendable) {
				Common.Logv("AUTO-REPLY FAILED: TOO SOON");
			}
			else {
				// The reply text comes from the set_sms preference, falling back to the app's
				// default message resource.
				String message = sharedPreferences.getString("set_sms", mContext.getString(R.string.sms_default_msg));			
				Common.Logv("SENDING SMS: " + message);
				// The Action stored is the resolved auto_reply text, which moveThreadToBox later
				// treats as outgoing.
				sendSMS(phoneNumber, message, mContext.getString(R.string.auto_reply));
			}
		}
	}
	
	/**
	 * 
	 * @param number
	 * @return whether or not it's been TIMEOUT ms since the last reply
	 */
	public boolean ableToSend(String number) {
		long lastSent = lastSentToAddress(number);
		// Zero means no reply is recorded for this address or the lookup failed, and both cases
		// allow a send.
		if(lastSent == 0) {
			return true;
		}
		long now = nowLong();
		// Strict comparison: with lastSent 1,000,000, a call at now 1,060,000 gives 1,060,000 <
		// 1,060,000, false, so sending waits until now exceeds 1,060,000.
		if (lastSent + TIMEOUT < now) {
			return true;
		}
		return false;
	}
	
	
	public long lastSentToAddress(String number) {
		SQLiteDatabase mSQLiteDatabase = null;
	    try {
	    	mSQLiteDatabase = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
	    	mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tSMSReplyHistory (Address VARCHAR, Message VARCHAR, Action VARCHAR, Time VARCHAR) ");
	    	// Only the reply table is read, so any reply to the address, automatic or user-sent,
	    	// resets the throttle; DESC with LIMIT 1 picks the newest stamp.
	    	Cursor cursor = mSQLiteDatabase.rawQuery("SELECT Time FROM tSMSReplyHistory WHERE Address = ? ORDER BY Time DESC LIMIT 1",
	    			new String[] { String.valueOf(number) });
	    	int count = cursor.getCount();
	    	if(count != 1) {
	    		cursor.close();
	    		return 0;
	    	}
	    	cursor.moveToFirst();
	    	String timeStr = cursor.getString(0);
	    	cursor.close();
	    	// A Time that is not a decimal long throws here; the catch below then makes the method
	    	// return 0.
	    	return Long.parseLong(timeStr);
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    finally {
		      if(mSQLiteDatabase != null) {
		    	  mSQLiteDatabase.close();
		      }
	    }
	    return 0;
	}
	
	/**
	 * Inserts one row into the system SMS provider at the given URI string (INBOX or SENTBOX),
	 * with date taken from the stored epoch-millisecond text.
	 */
	public void moveToBox(String address, String message, String time, boolean unread, String inbox) {
	    ContentValues values = new ContentValues();
	    values.put("address", address);
	    values.put("body", message);
	    values.put("date", String.valueOf(time));
	    values.put("read", unread);
	    
	    mContext.getContentResolver().insert(Uri.parse(inbox), values);
	}
	
	/**
	 * Walks the stored conversation and, per row, inserts it into the system provider and then
	 * deletes that row from the log table it came from; a null cursor means there is nothing to
	 * move.
	 */
	public void moveThreadToBox(String address) {
		Cursor cursor = getThread(address);
		if(cursor != null) {
			cursor.moveToFirst();
			do {
				String message = cursor.getString(0);
				String action = cursor.getString(1);
				String time = cursor.getString(2);
				// Rows whose Action is the auto_reply or sent_by_user text are outgoing and go to
				// the sent box; every other row, such as a blocked-message reason, goes to the
				// inbox.
				if(action.equals(mContext.getString(R.string.auto_reply)) || action.equals(mContext.getString(R.string.sent_by_user))) {
					moveToBox(address, message, time, true, SENTBOX);
					deleteMessage(SMS_REPLY_TABLE, address, time);
				}
				else {
					moveToBox(address, message, time, true, INBOX);
					deleteMessage(SMS_TABLE, address, time);
				}
			}
			while(cursor.moveToNext());
			cursor.close();
		}
	}
}
