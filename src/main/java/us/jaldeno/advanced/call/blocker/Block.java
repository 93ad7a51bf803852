/*
 * Decides whether an incoming call, an outgoing call or a text is blocked, gives the string id of
 * the reason, and finds display names for numbers and e-mail addresses in the contacts. The
 * constructor makes sure the two list tables exist. isBlocked then checks the exception table, the
 * block table and the boolean filter preferences in that fixed order, and stops at the first rule
 * that decides. Each list lookup opens the app database, runs every row through match, and closes
 * the database again. A matching block entry's METHOD is kept in mBlockMethod, which
 * getBlockMethod returns until the next isBlocked call.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Decides whether a call or a text is blocked, from the exception list, the block list and the
 * filters, and names the numbers it is given from the contacts.
 */
public class Block {

	/**
	 * These are the values of isBlocked's type argument; any type other than 2 or 3 is handled as
	 * an incoming call, both by checkList and by the filters.
	 */
	private static final int TYPE_CALL_IN = 0;
	private static final int TYPE_SMS = 2;
	private static final int TYPE_CALL_OUT = 3;

	/**
	 * Both tables get the same schema from createTable, so checkList reads the same columns from
	 * either one.
	 */
	private final String BLOCK_LIST_TABLE_EXT = "tBlockListExt";
	private final String EXCEPTION_LIST_TABLE = "tExceptionList";

	// How a list entry matched a number
	private static final int MATCH_NONE = 0;
	/**
	 * match returns one of these values; checkList turns range and group matches into their own
	 * reason ids and a plain number match into the list reason.
	 */
	private static final int MATCH_NUMBER = 1;
	private static final int MATCH_RANGE = 2;
	private static final int MATCH_GROUP = 3;

	private Context mContext;
	private SharedPreferences mPreferences;
	/**
	 * METHOD of the block-list entry that decided the last isBlocked, or null.
	 */
	private String mBlockMethod;

	/**
	 * The result of isBlocked: blocked is the decision and code is the string resource id of the
	 * reason_* text. As an inner class, each instance is tied to its Block.
	 */
	public class BlockQuery {
		public boolean blocked;
		public int code;
	}

	/**
	 * Creates both list tables if they are missing, so checkList's SELECT finds them even before
	 * anything has been listed; a database failure is only printed, and the constructor still
	 * completes.
	 */
	public Block(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SQLiteDatabase mSQLiteDatabase = null;
		try {
			mSQLiteDatabase = mContext.openOrCreateDatabase(Common.DATABASE_NAME,
					Context.MODE_PRIVATE, null);
			createTable(mSQLiteDatabase, BLOCK_LIST_TABLE_EXT);
			createTable(mSQLiteDatabase, EXCEPTION_LIST_TABLE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
	}

	/**
	 * Every column is VARCHAR, so flags such as BLOCK_CALL are stored as text and read back
	 * through Boolean.parseBoolean in checkList.
	 */
	private void createTable(SQLiteDatabase pDatabase, String pTable) {
		pDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + pTable +
				" (ID INTEGER PRIMARY KEY" +
				", NUMBER VARCHAR" +
				", NAME VARCHAR" +
				", METHOD VARCHAR" +
				", BLOCK_CALL VARCHAR" +
				", BLOCK_SMS VARCHAR" +
				", REPLY VARCHAR" +
				", REPLY_MSG VARCHAR" +
				", NOTIFICATION VARCHAR" +
				") ");
	}

	/**
	 * @param type 0 an incoming call, 2 a text message (SMS or MMS), 3 an outgoing call
	 * @return whether to block, and the id of the reason_* string that explains it
	 */
	public BlockQuery isBlocked(String number, int type) {
		// Cleared first, so a method left from an earlier call never survives a decision that no
		// block entry made.
		mBlockMethod = null;
		BlockQuery mQuery = new BlockQuery();
		// Concealed callers skip both lists, since there is no number to compare, and only the
		// filters can catch them.
		boolean mConcealed = isConcealed(number);

		// 1. The exception list allows
		if (!mConcealed && checkList(EXCEPTION_LIST_TABLE, number, type, mQuery)) {
			return mQuery;
		}
		// 2. The block list decides by the entry's flag for this type
		if (!mConcealed && checkList(BLOCK_LIST_TABLE_EXT, number, type, mQuery)) {
			// A block entry decides even when its flag allows, so a number listed with blocking
			// off bypasses every filter below.
			return mQuery;
		}
		// 3. Outgoing calls go through the lists only
		if (type == TYPE_CALL_OUT) {
			return result(mQuery, false, R.string.reason_pass);
		}
		// 4. Texts from e-mail addresses
		if (type == TYPE_SMS && isEmail(number)) {
			// sms_email wins when both switches are on; with both off, the text falls through to
			// the filters.
			if (filter("sms_email")) {
				return result(mQuery, true, R.string.reason_email);
			} else if (filter("sms_email_allow")) {
				return result(mQuery, false, R.string.reason_pass);
			}
		}
		// 5. The filters, for calls, and for texts when they use the call filters
		if (type != TYPE_SMS || filter("use_call_filters")) {
			// The stripped form is computed once for the filters below; concealed numbers are not
			// stripped.
			String mStripped = mConcealed ? Common.EMPTY : getStrippedNumber(number);
			if (filter("block_unknown") && mConcealed) {
				return result(mQuery, true, R.string.reason_concealed);
			}
			// exception_mode blocks everything that got this far, which is every call that no list
			// entry decided.
			if (filter("exception_mode")) {
				return result(mQuery, true, R.string.reason_not_exception);
			}
			// getName returns null for concealed numbers without a query, so with block_contacts
			// on, a concealed caller is blocked here when the two filters above are off.
			if (filter("block_contacts") && getName(number) == null) {
				return result(mQuery, true, R.string.reason_noncontact);
			}
			// With country code "1": "+447700900123" and "01144..." are foreign, "+15551234567" is
			// not, and "5551234567", which has no international prefix, never is.
			if (filter("block_intl") && isForeign(mStripped)) {
				return result(mQuery, true, R.string.reason_intl);
			}
			// Only an optional leading "+" followed by digits passes, so a stripped number that
			// still holds "*" or "#" is blocked as invalid.
			if (filter("block_invalid") && !mStripped.matches("\\+?[0-9]+")) {
				return result(mQuery, true, R.string.reason_invalid);
			}
			// NANP reads the area code from the stripped number; concealed numbers are left out
			// because they have no stripped form here.
			if (filter("block_nanp") && !mConcealed) {
				NANP mNANP = new NANP(mContext);
				if (mNANP.isNPABlocked(mNANP.getNPA(mStripped))) {
					return result(mQuery, true, R.string.reason_nanp);
				}
			}
		}
		// 6. Nothing objects
		return result(mQuery, false, R.string.reason_pass);
	}

	/**
	 * Every filter preference is off until the user sets it.
	 */
	private boolean filter(String pKey) {
		return mPreferences.getBoolean(pKey, false);
	}

	/**
	 * Fills in the query in place and returns it, so callers can return result(...) directly.
	 */
	private BlockQuery result(BlockQuery pQuery, boolean pBlocked, int pCode) {
		pQuery.blocked = pBlocked;
		pQuery.code = pCode;
		return pQuery;
	}

	/**
	 * A null, the two CLID_ texts and the app's empty, unknown and private constants all count as
	 * concealed.
	 */
	private boolean isConcealed(String pNumber) {
		return pNumber == null || pNumber.equals(Common.EMPTY) || pNumber.equals("CLID_NULL")
				|| pNumber.equals("CLID_EMPTY") || pNumber.equals(Common.UNKNOWN_NUMBER)
				|| pNumber.equals(Common.PRIVATE_NUMBER);
	}

	/**
	 * An international number whose country code is not the user's: "+44..." or "01144..."
	 * with country code 1. Country codes are prefix-free, so a prefix test compares them.
	 */
	private boolean isForeign(String pStripped) {
		String mRest;
		if (pStripped.startsWith("+")) {
			mRest = pStripped.substring(1);
		} else if (pStripped.startsWith("011")) {
			mRest = pStripped.substring(3);
		} else {
			return false;
		}
		// The country code comes from the country_code preference, or from the
		// country_code_default string when the preference is unset.
		String mCountryCode = mPreferences.getString("country_code",
				mContext.getString(R.string.country_code_default));
		return !mRest.startsWith(mCountryCode);
	}

	/**
	 * Looks the number up in one list. On a match, fills in the query and returns true.
	 */
	private boolean checkList(String pTable, String pNumber, int pType, BlockQuery pQuery) {
		// Rows are read in the order the query returns them, and the first row that matches
		// decides; later matches are never looked at. An exception while reading counts as no
		// match, so isBlocked moves on to its next step.
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor mCursor = null;
		try {
			mSQLiteDatabase = mContext.openOrCreateDatabase(Common.DATABASE_NAME,
					Context.MODE_PRIVATE, null);
			mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + pTable + ";", null);
			while (mCursor.moveToNext()) {
				int mMatch = match(mCursor.getString(mCursor.getColumnIndex("NUMBER")),
						mCursor.getString(mCursor.getColumnIndex("NAME")), pNumber);
				if (mMatch == MATCH_NONE) {
					continue;
				}
				// Exception entries carry no flag: any match allows.
				if (pTable.equals(EXCEPTION_LIST_TABLE)) {
					result(pQuery, false, mMatch == MATCH_RANGE ? R.string.reason_exception_range
							: mMatch == MATCH_GROUP ? R.string.reason_exception_group
							: R.string.reason_exception_list);
					return true;
				}
				// BlockList keeps the outgoing flag in NOTIFICATION
				String mFlag;
				boolean mDefault;
				// Picks the flag column and its default by type. For example, a text whose entry
				// has BLOCK_SMS NULL while sms_block is unset falls back to true and is blocked
				// with reason_block_list.
				if (pType == TYPE_SMS) {
					mFlag = mCursor.getString(mCursor.getColumnIndex("BLOCK_SMS"));
					mDefault = mPreferences.getBoolean("sms_block", true);
				} else if (pType == TYPE_CALL_OUT) {
					mFlag = mCursor.getString(mCursor.getColumnIndex("NOTIFICATION"));
					mDefault = mPreferences.getBoolean("call_block_out", false);
				} else {
					mFlag = mCursor.getString(mCursor.getColumnIndex("BLOCK_CALL"));
					mDefault = mPreferences.getBoolean("call_block", true);
				}
				boolean mBlocked = isUnset(mFlag) ? mDefault : Boolean.parseBoolean(mFlag);
				String mMethod = mCursor.getString(mCursor.getColumnIndex("METHOD"));
				// The method is recorded whether the entry blocks or allows.
				mBlockMethod = isUnset(mMethod) ? null : mMethod;
				if (mBlocked) {
					result(pQuery, true, mMatch == MATCH_RANGE ? R.string.reason_block_range
							: mMatch == MATCH_GROUP ? R.string.reason_group
							: R.string.reason_block_list);
				} else {
					result(pQuery, false, R.string.reason_block_list_allow);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
			if (mSQLiteDatabase != null)
				mSQLiteDatabase.close();
		}
		return false;
	}

	/**
	 * BlockList stores a missing value as NULL, "" or the text "null".
	 */
	private boolean isUnset(String pValue) {
		// Any of the three forms selects the preference default in checkList.
		return pValue == null || pValue.equals(Common.EMPTY) || pValue.equals("null");
	}

	/**
	 * An entry is a contact group (its number holds the contacts_with_phone text and its name is
	 * the group's title), a range (each "*" stands for any run of digits) or a number.
	 */
	private int match(String pEntry, String pName, String pNumber) {
		// An entry with a NULL NUMBER never matches.
		if (pEntry == null) {
			return MATCH_NONE;
		}
		// For a group entry, ContactGroups resolves the number's contact id and the id of the
		// group titled by the entry's NAME.
		if (pEntry.contains(mContext.getString(R.string.contacts_with_phone))) {
			ContactGroups mGroups = new ContactGroups(mContext);
			return mGroups.isContactInGroup(mGroups.getContactId(pNumber),
					mGroups.getGroupId(pName)) ? MATCH_GROUP : MATCH_NONE;
		}
		if (pEntry.contains("*")) {
			StringBuilder mRegex = new StringBuilder();
			// Split with limit -1 keeps a trailing empty part. So "555*" gives "555" and "", the
			// regex \Q555\E[0-9]*\Q\E, which matches "5551234" but not "4555"; quoting keeps every
			// other character literal.
			for (String mPart : getStrippedNumber(pEntry).split("\\*", -1)) {
				if (mRegex.length() > 0) {
					mRegex.append("[0-9]*");
				}
				mRegex.append(Pattern.quote(mPart));
			}
			NANP mNANP = new NANP(mContext);
			String mStripped = getStrippedNumber(pNumber);
			// If the stripped number fails, a second try uses the number after NANP's
			// removeTOASymbol and removeLeadingOne, so either form can fit the range.
			return mStripped.matches(mRegex.toString()) || mNANP.removeLeadingOne(
					mNANP.removeTOASymbol(mStripped)).matches(mRegex.toString())
					? MATCH_RANGE : MATCH_NONE;
		}
		// PhoneNumberUtils.compare tolerates formatting differences between the stored entry and
		// the number.
		return PhoneNumberUtils.compare(pEntry, pNumber) ? MATCH_NUMBER : MATCH_NONE;
	}

	/**
	 * The method of the block-list entry that decided the last isBlocked, or null to use the
	 * default method.
	 */
	public String getBlockMethod() {
		return mBlockMethod;
	}

	/**
	 * The contact's name, the private or unknown label, or the formatted number.
	 */
	public String getBestName(String number) {
		// UNKNOWN_NUMBER is tested before isConcealed because isConcealed also accepts it; this
		// way it gets the unknown label and every other concealed form gets the private label.
		String mName = getName(number);
		if (mName != null) {
			return mName;
		} else if (Common.UNKNOWN_NUMBER.equals(number)) {
			return mContext.getString(R.string.unknown_number);
		} else if (isConcealed(number)) {
			return mContext.getString(R.string.private_number);
		} else if (isEmail(number)) {
			// E-mail addresses are returned unchanged because formatNumber applies only to phone
			// numbers.
			return number;
		}
		return PhoneNumberUtils.formatNumber(number);
	}

	/**
	 * The contact's name, or the block_contacts text when the number is no contact.
	 */
	public String getContactName(String number) {
		String mName = getPhoneName(number);
		return mName == null ? mContext.getString(R.string.block_contacts) : mName;
	}

	/**
	 * The name of the contact with this e-mail address, or the block_contacts text.
	 */
	public String getContactEmail(String address) {
		String mName = getEmailName(address);
		return mName == null ? mContext.getString(R.string.block_contacts) : mName;
	}

	public boolean isEmail(String address) {
		return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
	}

	public String getStrippedNumber(String number) {
		return PhoneNumberUtils.stripSeparators(number);
	}

	/**
	 * The contact's name for a number or an e-mail address, or null when it is no contact.
	 */
	private String getName(String pAddress) {
		return isEmail(pAddress) ? getEmailName(pAddress) : getPhoneName(pAddress);
	}

	private String getPhoneName(String pNumber) {
		return lookup(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, pNumber,
				ContactsContract.PhoneLookup.DISPLAY_NAME);
	}

	private String getEmailName(String pAddress) {
		return lookup(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, pAddress,
				ContactsContract.Contacts.DISPLAY_NAME);
	}

	/**
	 * Concealed addresses are never queried. The address is URI-encoded into the filter URI's
	 * path, the first row's only column is taken, and a failed query gives null.
	 */
	private String lookup(Uri pFilterUri, String pAddress, String pColumn) {
		if (isConcealed(pAddress)) {
			return null;
		}
		String mName = null;
		Cursor mCursor = null;
		try {
			mCursor = mContext.getContentResolver().query(
					Uri.withAppendedPath(pFilterUri, Uri.encode(pAddress)),
					new String[] { pColumn }, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				mName = mCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
		return mName;
	}
}
