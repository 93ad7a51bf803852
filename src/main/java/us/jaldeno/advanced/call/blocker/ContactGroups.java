/*
 * Wraps contact-provider queries that resolve a phone number to a contact id and a group title to
 * a group id, read a group's count of members with phones, and test group membership. A caller can
 * chain them: getContactId and getGroupId produce the ids that isContactInGroup takes. Each query
 * closes its cursor before returning and returns null or false when no row matches.
 */
package us.jaldeno.advanced.call.blocker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactGroups {

	private Context mContext;
	private ContentResolver mContentResolver;

	public ContactGroups(Context pContext) {
		super();
		try {
			this.mContext = pContext;
			this.mContentResolver = mContext.getContentResolver();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the contact id of the number
	 * @param pNumber Raw number
	 * @return contact id or null
	 */
	public String getContactId(String pNumber) {
		String mId = null;
		// The number is URI-encoded and appended to the phone lookup filter URI, which matches it
		// against stored numbers; when several contacts match, only the first row's id is
		// returned.
		Uri mUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(pNumber));
		Cursor mCursor = mContentResolver.query(mUri,
				new String[] {
						ContactsContract.PhoneLookup._ID },
						null, null, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			mId = mCursor.getString(mCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
			Common.Logv("CONTACT ID FOUND FOR " + pNumber + ": " + mId);
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return mId;
	}

	/**
	 * Get the group id from the group name
	 * @return Group id or null
	 */
	public String getGroupId(String pGroupTitle){
		String mId = null;
		Uri mUri = ContactsContract.Groups.CONTENT_URI;
		// The title must match exactly through a bound argument; if more than one group has that
		// title, the id from the first returned row is used.
		Cursor mCursor = mContentResolver.query(mUri,
				new String[] {
						ContactsContract.Groups._ID },
						ContactsContract.Groups.TITLE + "=?",
						new String[] { pGroupTitle }, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			mId = mCursor.getString( mCursor.getColumnIndex(ContactsContract.Groups._ID));
			Common.Logv("GROUP ID FOUND FOR " + pGroupTitle + ": " + mId);
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return mId;
	}


	/**
	 * Returns the group's SUMMARY_WITH_PHONES value as a string for the group whose id is pId, or
	 * null when no group has that id.
	 */
	public String getGroupSummaryPhones(String pId){
		String mPhoneSummary = null;
		String where = ContactsContract.Groups._ID + "=?";
		Cursor mCursor = mContentResolver.query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
				new String[] {
						ContactsContract.Groups.SUMMARY_WITH_PHONES },
						where,
						new String[] { pId },
						null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			mPhoneSummary = mCursor.getString(
					mCursor.getColumnIndex(ContactsContract.Groups.SUMMARY_WITH_PHONES));
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return mPhoneSummary;
	}

	/**
	 * Checks to see if the contact is in a group
	 * @return true if a member of the group, else false
	 */
	public boolean isContactInGroup(String pContactId, String pGroupId){
		boolean mInGroup = false;
		// A null or empty id on either side returns false without running a query.
		if (pContactId != null && !pContactId.equals(Common.EMPTY)){
			if (pGroupId != null && !pGroupId.equals(Common.EMPTY)){
				// Group membership rows store the group's row id in DATA1, so this filter matches
				// rows of the membership MIME type that link this contact to this group; any
				// matching row counts as membership.
				String where = ContactsContract.Data.DATA1 + "=?"
						+ " AND "
						+ ContactsContract.Data.MIMETYPE + "=?"
						+ " AND "
						+ ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID
						+ "=?";
				String[] whereArgs = new String[] {
						pGroupId,
						ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
						pContactId };

				Cursor mCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
						new String[] {
								ContactsContract.Data.DATA1,
								ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
						}, where, whereArgs, null);
				if (mCursor != null && mCursor.getCount() > 0) {
					mInGroup = true;
					mCursor.close();
				} else {
					if (mCursor != null) {
						mCursor.close();
					}
				}
			}
		}
		return mInGroup;
	}
}
