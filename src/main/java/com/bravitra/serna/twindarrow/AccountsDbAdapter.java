package com.bravitra.serna.twindarrow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps the accounts table. open() must be called before any other method.
 */
public class AccountsDbAdapter {

	/**
	 * _id stores the account's user id rather than a generated key. The _id name is what the list
	 * adapter reads item ids from.
	 */
	public static final String KEY_USERID = "_id";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_TOKENSECRET = "tokensecret";
	public static final String KEY_SCREENNAME = "screenname";

	private static final String TAG = "AccountsDbAdapter";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "accounts.db";
	private static final String DATABASE_TABLE = "accounts";
	/**
	 * Raising this version runs onUpgrade, which deletes every stored account.
	 */
	private static final int DATABASE_VERSION = 2;

	private final Context mContext;

	private static final String DATABASE_CREATE = "create table accounts "
			+ "(_id integer primary key, token text not null, "
			+ "tokensecret text not null, screenname text not null);";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// All accounts are dropped and the table is recreated empty, so users must add them
			// again.
			db.execSQL("DROP TABLE IF EXISTS accounts");
			onCreate(db);
		}
	}

	public AccountsDbAdapter(Context context) {
		mContext = context;
	}

	public AccountsDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Create a new user using the token and tokensecret provided. If the user is
	 * successfully created return the new rowId for that user, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param userid
	 *            the user id
	 * @param token
	 *            the token
	 * @param tokensecret
	 *            the tokensecret
	 * @param screenname
	 *            the screenname
	 * @return rowId or -1 if failed
	 */
	public long createAccount(int userid, String token, String tokensecret,
			String screenname) {
		ContentValues initialValues = new ContentValues();
		// userid is the primary key, so inserting an existing user fails and insert returns -1.
		initialValues.put(KEY_USERID, userid);
		initialValues.put(KEY_TOKEN, token);
		initialValues.put(KEY_TOKENSECRET, tokensecret);
		initialValues.put(KEY_SCREENNAME, screenname);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the user with the given userId
	 * 
	 * @param userId
	 *            id of user to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAccount(long userId) {
		// The numeric id is concatenated into the clause. The string lookup below uses bound
		// arguments instead.
		return mDb.delete(DATABASE_TABLE, KEY_USERID + "=" + userId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all users in the database
	 * 
	 * @return Cursor over all users
	 */
	public Cursor fetchAllAccounts() {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_USERID, KEY_TOKEN,
				KEY_TOKENSECRET, KEY_SCREENNAME }, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the user that matches the given userId
	 * 
	 * @param userId
	 *            id of user to retrieve
	 * @return Cursor positioned to matching user, if found
	 */
	public Cursor fetchAccount(long userId) throws SQLException {
		// _id is the primary key, so this returns at most one row.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_USERID, KEY_TOKEN, KEY_TOKENSECRET, KEY_SCREENNAME },
				KEY_USERID + "=" + userId, null, null, null, null, null);
		if (cursor != null) {
			// With no match the cursor is empty. Callers that may miss, like the duplicate check,
			// test getCount() first.
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Retrieving account by token tokensecret
	 * 
	 * @param token
	 *            the token
	 * @param tokensecret
	 *            the tokensecret
	 * @return Cursor
	 */
	public Cursor fetchAccountsByTokenTokensecret(String token, String tokensecret) {
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_USERID,
				KEY_TOKEN, KEY_TOKENSECRET, KEY_SCREENNAME }, KEY_TOKEN
				+ "=? AND " + KEY_TOKENSECRET + "=?",
				new String[] { token, tokensecret },
				null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
}
