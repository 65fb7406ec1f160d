/*
 * Lists stored accounts by screen name and keeps one of them selected, recorded as its token and
 * token secret in a private preferences file, with a header showing the selected screen name or a
 * not-selected message. onCreate fills the list and looks the stored pair up in the table;
 * clicking a row stores that row's pair; deleting the selected row moves the selection to the
 * first remaining row, or clears the pair when none remain; returning from the add screen selects
 * the first row only if the list had been empty. Every cursor is handed to startManagingCursor,
 * and the database adapter is closed in onDestroy.
 */
package com.bravitra.serna.twindarrow;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class AccountActivity extends ListActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; every account query and delete in this activity
	 * goes through it, so it must be open before fillData runs.
	 */
	private AccountsDbAdapter mDbHelper;
	private TextView mTextViewSelectedUser;
	private Resources mResources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		mResources = getResources();
		mTextViewSelectedUser = (TextView) findViewById(R.id.account_textview_selected_user);

		// create database yourself (using AccountsDbAdapter)
		mDbHelper = new AccountsDbAdapter(this);
		mDbHelper.open();

		// getListAdapter has no adapter until fillData sets one, and the count check below reads
		// it.
		fillData();

		if (getListAdapter().getCount() == 0) {
			mTextViewSelectedUser
					.setText(R.string.account_textview_selected_user_notselected);
		} else {
			SharedPreferences settings = getSharedPreferences(
					ApplicationSettings.PreferenceAccountName, MODE_PRIVATE);
			String token = settings.getString(
					ApplicationSettings.KeyAccountToken, "");
			String tokenSecret = settings.getString(
					ApplicationSettings.KeyAccountTokenSecret, "");
			// The adapter moves the cursor to its first row, so getString below reads that row
			// when the count is above zero.
			Cursor accountCursor = mDbHelper.fetchAccountsByTokenTokensecret(token,
					tokenSecret);
			startManagingCursor(accountCursor);
			// A pair that matches no row, such as the empty pair while the first added account is
			// not selected yet, means no account is selected.
			if (accountCursor.getCount() == 0) {
				mTextViewSelectedUser
						.setText(R.string.account_textview_selected_user_notselected);
			} else {
				mTextViewSelectedUser
						.setText(mResources
								.getString(R.string.account_textview_selected_user_selected_front)
								+ accountCursor.getString(accountCursor
										.getColumnIndex(AccountsDbAdapter.KEY_SCREENNAME))
								+ mResources
										.getString(R.string.account_textview_selected_user_selected_back));
			}
		}

		// Long-pressing a row then opens account_context_menu, whose delete item is handled in
		// onContextItemSelected.
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// save selected account to preference
		Cursor accountCursor = mDbHelper.fetchAccount(id);
		startManagingCursor(accountCursor);

		// The id SimpleCursorAdapter passes is the row's _id column, and fetchAccount has moved
		// its cursor onto that row before these reads.
		String token = accountCursor.getString(accountCursor
				.getColumnIndex(AccountsDbAdapter.KEY_TOKEN));
		String tokensecret = accountCursor.getString(accountCursor
				.getColumnIndex(AccountsDbAdapter.KEY_TOKENSECRET));

		SharedPreferences settings = getSharedPreferences(
				ApplicationSettings.PreferenceAccountName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(ApplicationSettings.KeyAccountToken, token);
		editor.putString(ApplicationSettings.KeyAccountTokenSecret, tokensecret);
		// commit writes synchronously, so the pair is stored before the header is updated and
		// before any later read of the preferences.
		editor.commit();

		// The screen name is read from a row found by the pair just stored, which includes the
		// clicked row.
		accountCursor = mDbHelper.fetchAccountsByTokenTokensecret(token,
				tokensecret);
		startManagingCursor(accountCursor);

		mTextViewSelectedUser
				.setText(mResources
						.getString(R.string.account_textview_selected_user_selected_front)
						+ accountCursor.getString(accountCursor
								.getColumnIndex(AccountsDbAdapter.KEY_SCREENNAME))
						+ mResources
								.getString(R.string.account_textview_selected_user_selected_back));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.account_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.account_context_menu_delete:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			Cursor accountCursor = mDbHelper.fetchAccount(info.id);
			startManagingCursor(accountCursor);

			String deletingToken = accountCursor.getString(accountCursor
					.getColumnIndex(AccountsDbAdapter.KEY_TOKEN));
			String deletingTokenSecret = accountCursor.getString(accountCursor
					.getColumnIndex(AccountsDbAdapter.KEY_TOKENSECRET));

			SharedPreferences settings = getSharedPreferences(
					ApplicationSettings.PreferenceAccountName, MODE_PRIVATE);
			String token = settings.getString(
					ApplicationSettings.KeyAccountToken, "");
			String tokenSecret = settings.getString(
					ApplicationSettings.KeyAccountTokenSecret, "");

			boolean needsToResetSettings = false;

			// Compared before the delete, while the row can still be read: needsToResetSettings is
			// true only when the deleted account is the selected one.
			if ((token.equals(deletingToken))
					&& (tokenSecret.equals(deletingTokenSecret))) {
				needsToResetSettings = true;
			}

			mDbHelper.deleteAccount(info.id);
			// Refilling requeries the table, so the count below reflects the deletion.
			fillData();

			// Example: deleting the only account gives count 0, so the pair is cleared to empty
			// strings and the header shows no selection.
			if (getListAdapter().getCount() == 0) {
				SharedPreferences.Editor editor = settings.edit();

				editor.putString(ApplicationSettings.KeyAccountToken, "");
				editor.putString(ApplicationSettings.KeyAccountTokenSecret, "");
				editor.commit();

				// not select account
				mTextViewSelectedUser
						.setText(R.string.account_textview_selected_user_notselected);
			} else if (needsToResetSettings) {
				// getItemId(0) is the _id of the first row in query order, which becomes the new
				// selection; when a different account was deleted, the stored pair and header stay
				// unchanged.
				accountCursor = mDbHelper.fetchAccount(getListAdapter()
						.getItemId(0));
				startManagingCursor(accountCursor);

				SharedPreferences.Editor editor = settings.edit();

				editor.putString(ApplicationSettings.KeyAccountToken,
						accountCursor.getString(accountCursor
								.getColumnIndex(AccountsDbAdapter.KEY_TOKEN)));
				editor.putString(
						ApplicationSettings.KeyAccountTokenSecret,
						accountCursor
								.getString(accountCursor
										.getColumnIndex(AccountsDbAdapter.KEY_TOKENSECRET)));
				editor.commit();

				mTextViewSelectedUser
						.setText(mResources
								.getString(R.string.account_textview_selected_user_selected_front)
								+ accountCursor
										.getString(accountCursor
												.getColumnIndex(AccountsDbAdapter.KEY_SCREENNAME))
								+ mResources
										.getString(R.string.account_textview_selected_user_selected_back));
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode: 0 (AddAccountActivity)
		boolean isEmpty = (getListAdapter().getCount() == 0);
		// isEmpty is taken before this refill, so it describes the list as it was before the add
		// screen opened.
		fillData();

		// Only an empty-to-non-empty change selects automatically: with one existing account,
		// adding a second refills the list but keeps the current selection.
		if ((isEmpty) && (getListAdapter().getCount() > 0)) {
			// if account added first time
			Cursor accountCursor = mDbHelper.fetchAccount(getListAdapter()
					.getItemId(0));
			startManagingCursor(accountCursor);

			SharedPreferences settings = getSharedPreferences(
					ApplicationSettings.PreferenceAccountName, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString(ApplicationSettings.KeyAccountToken, accountCursor
					.getString(accountCursor
							.getColumnIndex(AccountsDbAdapter.KEY_TOKEN)));
			editor.putString(ApplicationSettings.KeyAccountTokenSecret,
					accountCursor.getString(accountCursor
							.getColumnIndex(AccountsDbAdapter.KEY_TOKENSECRET)));
			editor.commit();

			mTextViewSelectedUser
					.setText(mResources
							.getString(R.string.account_textview_selected_user_selected_front)
							+ accountCursor.getString(accountCursor
									.getColumnIndex(AccountsDbAdapter.KEY_SCREENNAME))
							+ mResources
									.getString(R.string.account_textview_selected_user_selected_back));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
	}

	public void onButtonAddAccountClick(View v) {
		Intent intent = new Intent(this, AddAccountActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Builds a new adapter over all accounts on each call and replaces the list adapter, binding
	 * screenname to the single text view of the built-in one-line row layout.
	 */
	private void fillData() {
		Cursor accountCursor = mDbHelper.fetchAllAccounts();
		startManagingCursor(accountCursor);

		// create an array to specify which fields we want to display
		String[] from = { AccountsDbAdapter.KEY_SCREENNAME };

		// create an array of the fields we want to bind those fields to
		int[] to = { android.R.id.text1 };

		// now create a simple cursor adapter and set it to display
		SimpleCursorAdapter accounts = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, accountCursor, from, to);
		setListAdapter(accounts);
	}

}
