/*
 * Tests adding accounts through AddAccountActivity and managing them in AccountActivity, against
 * the ApiServer that AppTest starts for each test. The add tests read the authorization URL that
 * the activity's WebView loaded with page(), fetch the PIN that this page gives for a screen name,
 * and enter it with confirm(), which settles background work before the assertions run. The list
 * test writes tokens straight into the database with add(). It then sends RESULT_OK results so
 * that AccountActivity reloads, and checks the selection through the preference token that
 * selected() reads.
 */
package com.bravitra.serna.twindarrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import twitter4j.http.AccessToken;

public class AccountsTest extends AppTest {
	/**
	 * Set by each add test before page() or confirm() is used.
	 */
	private AddAccountActivity add;

	/**
	 * Null when the WebView loaded nothing, as after a retry while the external-browser toggle is
	 * on.
	 */
	private String page() {
		return shadowOf((WebView) add.findViewById(R.id.add_account_webview)).getLastLoadedUrl();
	}

	/**
	 * Settling lets the token exchange finish, so the toast and finishing state reflect its
	 * result.
	 */
	private void confirm(String pin) {
		((EditText) add.findViewById(R.id.add_account_edittext_pin)).setText(pin);
		add.findViewById(R.id.add_account_button_confirm).performClick();
		Ui.settle();
	}

	@Test
	public void addsTheAccountWithThePinFromTheSignInPage() throws Exception {
		// setup() creates, starts and resumes the activity, and settling lets the request token
		// arrive and the sign-in page load before page() is read.
		add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		Ui.settle();
		confirm(pin(page(), "alice"));

		assertEquals("Account alice added.", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		// Columns are checked by index: 0 is read as an int that, followed by "-", prefixes the
		// string in column 1; 2 must be non-empty and 3 is the screen name.
		Cursor account = new AccountsDbAdapter(app).open().fetchAllAccounts();
		assertEquals(1, account.getCount());
		account.moveToFirst();
		assertEquals("alice", account.getString(3));
		assertTrue(account.getString(1).startsWith(account.getInt(0) + "-"));
		assertFalse(account.getString(2).isEmpty());
	}

	@Test
	public void aWrongPinLoadsANewPageAndTheSameAccountAgainCloses() throws Exception {
		// Alice is stored first, so that signing in as alice again takes the duplicate path.
		store(signIn("alice"));
		add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		Ui.settle();
		String first = page();
		confirm("1");
		assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast());
		// A different URL shows a fresh sign-in page, so the next try needs a new PIN from it.
		assertNotEquals(first, page());
		assertFalse(add.isFinishing());

		// The PIN is valid but alice exists, so the duplicate toast shows and the activity still
		// finishes.
		confirm(pin(page(), "alice"));
		assertEquals("This account already exists.", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
	}

	@Test
	public void withTheServerDownRetryStartsOverAndTheToggleOpensABrowser() throws Exception {
		// Stopped before the activity is built, so its first connection fails.
		server.stop();
		add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		Ui.settle();
		assertEquals("Connecting failed.",
				((TextView) add.findViewById(R.id.add_account_textview_connecting)).getText().toString());
		View toggle = add.findViewById(R.id.add_account_togglebutton_external_browser);
		// With no authorization URL yet, turning the toggle on starts no browser.
		toggle.performClick();
		assertNull(shadowOf(add).getNextStartedActivity());

		// Replaces the field, so that AppTest's @After stops the new server.
		server = ApiServer.start();
		add.findViewById(R.id.add_account_button_retry).performClick();
		Ui.settle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.add_account_layout_connected).getVisibility());
		// The toggle is on, so the URL goes to a browser intent instead of the WebView.
		assertNull(page());
		String url = shadowOf(add).getNextStartedActivity().getDataString();
		// Off and then on again reopens the browser with the same URL.
		toggle.performClick();
		toggle.performClick();
		Intent browser = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		assertTrue(url.startsWith(ApiServer.BASE + "oauth/authorize?oauth_token="));
	}

	/**
	 * Returns the selected account's token, or "" when none is selected.
	 */
	private String selected() {
		return app.getSharedPreferences(ApplicationSettings.PreferenceAccountName, Context.MODE_PRIVATE)
				.getString(ApplicationSettings.KeyAccountToken, "");
	}

	@Test
	public void listsSelectsAndDeletesAccounts() throws Exception {
		AccessToken alice = signIn("alice"), bob = signIn("bob");
		AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
		TextView label = accounts.findViewById(R.id.account_textview_selected_user);
		for (AccessToken added : new AccessToken[] { alice, bob }) {
			add(added);
			// Each RESULT_OK stands for AddAccountActivity returning; the first account added
			// becomes selected and the second leaves it.
			shadowOf(accounts).callOnActivityResult(0, Activity.RESULT_OK, null);
		}
		assertEquals(alice.getToken(), selected());
		assertEquals("Selected account: alice", label.getText().toString());

		ListView list = accounts.getListView();
		assertEquals("alice", Ui.row(list, 0));
		assertEquals("bob", Ui.row(list, 1));
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		assertEquals(bob.getToken(), selected());
		assertEquals("Selected account: bob", label.getText().toString());

		// Deleting the selected bob moves the selection to alice, the only account left.
		Ui.longPress(accounts, list, 1, "account_context_menu_delete");
		assertEquals(1, list.getCount());
		assertEquals(alice.getToken(), selected());
		assertEquals("Selected account: alice", label.getText().toString());
		// Deleting the last account clears the selection to "".
		Ui.longPress(accounts, list, 0, "account_context_menu_delete");
		assertEquals("", selected());
		assertEquals("No account selected", label.getText().toString());

		// Bob is in the database but not selected, and a new AccountActivity does not pick him by
		// itself.
		add(bob);
		accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
		label = accounts.findViewById(R.id.account_textview_selected_user);
		assertEquals("No account selected", label.getText().toString());
	}
}
