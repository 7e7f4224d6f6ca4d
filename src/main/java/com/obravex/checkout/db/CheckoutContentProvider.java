/*
 * Exposes the single "record" table of the checkout database through one content URI, sending
 * every query, insert, update and delete to a shared SQLiteDatabase opened in onCreate. A static
 * UriMatcher maps the record table URI from DBConst to one code, and an unmatched URI makes query,
 * insert and delete throw IllegalArgumentException. Each write calls notifyChange, and query
 * registers its URI on the returned cursor, so observers of that URI learn about changes. onCreate
 * must run before any other call, because it sets the static db that all of them use.
 */
package com.obravex.checkout.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obravex.checkout.utils.LogUtil;

public class CheckoutContentProvider extends ContentProvider {
	private static final String TAG = CheckoutContentProvider.class.getSimpleName();
	private static final int CODE_RECORD_TABLE = 1;

	private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static CheckoutDBHelper checkoutDBHelper;
	/**
	 * Static, so the connection from the most recent onCreate is shared by every instance of this
	 * provider.
	 */
	private static SQLiteDatabase db;

	static {
		matcher.addURI(DBConst.CHECKOUT_CONTENT_PROVIDER_AUTHORITY, DBConst
				.getUriPath(DBConst.RECORD_TABLE_URI),
				CODE_RECORD_TABLE);
	}

	public CheckoutContentProvider() {

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = matcher.match(uri);

		int deleteCount = 0;
		switch (code) {
			case CODE_RECORD_TABLE:
				deleteCount = db.delete("record", selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException();
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return deleteCount;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = matcher.match(uri);

		Uri insertUri = null;
		switch (code) {
			case CODE_RECORD_TABLE:
				long id = db.insert("record", null, values);
				// SQLiteDatabase.insert returns -1 on failure, so this method then returns null
				// and notifies no one.
				if (id > 0)
					insertUri = ContentUris.withAppendedId(uri, id);
				break;
			default:
				throw new IllegalArgumentException();
		}
		if (insertUri != null)
			getContext().getContentResolver().notifyChange(insertUri, null);

		return insertUri;
	}

	@Override
	public boolean onCreate() {
		LogUtil.i(TAG, "onCreate");
		checkoutDBHelper = new CheckoutDBHelper(getContext());
		db = checkoutDBHelper.getWritableDatabase();

		// Foreign key enforcement is a per-connection SQLite setting, so it is turned on at every
		// open and not only when the helper first creates the file.
		db.execSQL("PRAGMA foreign_keys=ON");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
		int code = matcher.match(uri);

		Cursor cursor = null;
		switch (code) {
			case CODE_RECORD_TABLE:
				cursor = db.query("record", projection, selection, selectionArgs,
						null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException();
		}
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs) {
		int code = matcher.match(uri);

		int updateCount = 0;
		// There is no default branch here, so an unmatched URI updates nothing and returns 0 but
		// still notifies observers.
		switch (code) {
			case CODE_RECORD_TABLE:
				updateCount = db.update("record", values, selection, selectionArgs);
				break;
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return updateCount;
	}
}
