/*
 * Reads and updates a private SQLite table of npa rows, each with location, country, in_service
 * and blocked text columns. Every query method opens the database into the shared mNANPDatabase
 * field, runs its statement and closes it again, so no connection is kept between calls. getNPA
 * and its two helpers reduce a phone number to the three-digit prefix that isNPABlocked and
 * getLocation look up.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

public class NANP {
	private final Context mContext;
	/**
	 * Reassigned and closed by each method; never held open between calls.
	 */
	private SQLiteDatabase mNANPDatabase;

	private final String NANP_DATABASE_NAME = "dbNANP";
	private final String NANP_TABLE_NAME = "tNANP";
	
	public NANP(Context context) {
		mContext = context;
	}
	
	public boolean nanpExists() {
		boolean result = false;
		
		try {
			mNANPDatabase = mContext.openOrCreateDatabase(NANP_DATABASE_NAME, Context.MODE_PRIVATE, null);
			// Creating the table first means a fresh database yields zero rows, and so false,
			// rather than an error.
			mNANPDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
	        		+ NANP_TABLE_NAME + " (npa VARCHAR, location VARCHAR, country VARCHAR, in_service VARCHAR, blocked VARCHAR) ");
	        Cursor mCursor = mNANPDatabase.rawQuery("SELECT npa FROM " + NANP_TABLE_NAME + ";", null);
	        
	        int mCount = mCursor.getCount();
	        
	        mCursor.close();
	        mNANPDatabase.close();
	        // The table counts as present only when it holds exactly 800 rows; any other count, or
	        // any failure, returns false.
	        if (mCount == 800) {
	        	result = true;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public boolean isNPABlocked(String npa) {
		boolean result = false;
		
		// Anything other than three characters is reported as not blocked, without touching the
		// database.
		if(npa.length() != 3)
			return result;
		
		try {
			mNANPDatabase = mContext.openOrCreateDatabase(NANP_DATABASE_NAME, Context.MODE_PRIVATE, null);
			// Matches only rows whose blocked column is exactly 'Yes'.
			Cursor mCursor = mNANPDatabase.rawQuery("SELECT * FROM " + NANP_TABLE_NAME + " WHERE npa = ? and blocked='Yes';", new String[] { npa });
			
			int mCount = mCursor.getCount();
			
			mCursor.close();
			if (mNANPDatabase != null) {
				mNANPDatabase.close();
			}
			
			if(mCount != 0) {
				result = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			if (mNANPDatabase != null) {
				mNANPDatabase.close();
			}
			// A database failure is treated as blocked.
			result = true;
		}
		
		return result;
	}
	
	public String getLocation(String npa) {
		String mLocationFull = "Area Unknown";
		try {
			mNANPDatabase = mContext.openOrCreateDatabase(NANP_DATABASE_NAME, Context.MODE_PRIVATE, null);
			Cursor mCursor = mNANPDatabase
					.rawQuery("SELECT * FROM " + NANP_TABLE_NAME + " WHERE npa = ?;", new String[] { npa });

			int mCount = 0;
			String mLocation = "";
			String mCountry = "";

			mCount = mCursor.getCount();
			if (mCount > 0) {
				mCursor.moveToFirst();
				mLocation = mCursor.getString(mCursor.getColumnIndex("location"));
				mCountry = mCursor.getString(mCursor.getColumnIndex("country"));

				mCursor.close();
				// Joins the non-empty parts: location "X" with an empty country gives "X", and
				// both present give "X, Y". A missing row, or two empty values, keeps "Area
				// Unknown".
				if (mLocation.equals("") && mCountry.equals("")) {
					mLocationFull = "Area Unknown";
				} else if (mLocation.equals("") && !mCountry.equals("")) {
					mLocationFull = mCountry;
				} else if (!mLocation.equals("") && mCountry.equals("")) {
					mLocationFull = mLocation;
				} else {
					mLocationFull = mLocation + ", " + mCountry;
				}
			}
			
			if(mCursor != null) {
				mCursor.close();
			}
			
			if (mNANPDatabase != null) {
				mNANPDatabase.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
			if (mNANPDatabase != null) {
				mNANPDatabase.close();
			}
		}
        return mLocationFull;
	}
	
	public void setDefaults() {
		try {
			Log.v(Common.LOG_TAG, "SETTING DEFAULTS");
			mNANPDatabase = mContext.openOrCreateDatabase(NANP_DATABASE_NAME, Context.MODE_PRIVATE, null);
			mNANPDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
	        		+ NANP_TABLE_NAME + " (npa VARCHAR, location VARCHAR, country VARCHAR, in_service VARCHAR, blocked VARCHAR) ");
			// In-service rows are unblocked and out-of-service rows are blocked; rows with any
			// other in_service value keep their blocked setting.
			mNANPDatabase.execSQL("UPDATE " + NANP_TABLE_NAME + " SET blocked = 'No' WHERE in_service='Yes';");
			mNANPDatabase.execSQL("UPDATE " + NANP_TABLE_NAME + " SET blocked = 'Yes' WHERE in_service='No';");
			
			if (mNANPDatabase != null) {
				mNANPDatabase.close();
			}
			Log.v(Common.LOG_TAG, "FINISHED SETTING DEFAULTS");
		} catch (Exception e) {
			e.printStackTrace();
			if (mNANPDatabase != null) {
				mNANPDatabase.close();
			}
		}
	}
	
	public String getNPA(String number) {
		// Example: "+1 (555) 123-4567" strips to "+15551234567", then loses the plus and the
		// leading one to become "5551234567", so "555" is returned.
		String strippedNumber = PhoneNumberUtils.stripSeparators(number);
		strippedNumber = removeLeadingOne(removeTOASymbol(strippedNumber));
		
		if(strippedNumber.length() == 10) {
			return strippedNumber.substring(0, 3);
		} 
		
		// A number that does not reduce to ten digits is returned unchanged, separators and all,
		// so isNPABlocked rejects it unless it is three characters long.
		return number;
	}
	
	public String removeLeadingOne(String number) {
		// Strings of zero or one character, including "1" itself, are returned as they are.
		if(number.length() <= 1) return number;
		else {
			if(number.substring(0, 1).equals("1")) {
				return number.substring(1, number.length());
			} else {
				return number;
			}
		}
	}
	
	public String removeTOASymbol(String number) {
		return number.replace("+", "");
	}
}
