/*
 * Base of the stand-ins for the phone's content providers, which Robolectric lacks: each serves a
 * few URIs of one authority from tables of an in-memory SQLite database and notifies the
 * observers of every URI it changes.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class TableProvider extends ContentProvider {

	protected SQLiteDatabase mDatabase;
	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<String> mTables = new ArrayList<String>();

	/** The statements that make the tables and views. */
	protected abstract String[] schema();

	/** Serves content://authority/path from the table or view. */
	protected void serve(String authority, String path, String table) {
		mMatcher.addURI(authority, path, mTables.size());
		mTables.add(table);
	}

	protected String table(Uri uri) {
		int match = mMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Not served by the stand-in: " + uri);
		}
		return mTables.get(match);
	}

	@Override
	public boolean onCreate() {
		mDatabase = SQLiteDatabase.create(null);
		for (String statement : schema()) {
			mDatabase.execSQL(statement);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The sort order may carry a LIMIT, as the app's queries put it there.
		return mDatabase.query(table(uri), projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDatabase.insert(table(uri), null, values);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDatabase.update(table(uri), values, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDatabase.delete(table(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the real providers give the MIME type of the rows.
		return null;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
