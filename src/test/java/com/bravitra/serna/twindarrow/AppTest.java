/*
 * Base for the app tests: under Robolectric it starts an ApiServer before each test and stops it
 * after. Its helpers sign users in through the server's PIN page, write accounts into the app's
 * database and preferences, and open the main screen. signIn gets a request token, reads that
 * token's PIN with pin() and exchanges it for an access token. store, add and select write the
 * state that activities read when they start, so they run before main() or before an activity is
 * built.
 */
package com.bravitra.serna.twindarrow;

import android.content.Context;
import android.widget.ListView;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/** Runs each test against a fresh stand-in server; users sign in through its PIN page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static {
		// Runs once when the class loads, before any test creates a twitter4j client.
		ApiServer.configureClient();
	}

	final Context app = RuntimeEnvironment.getApplication();
	ApiServer server;

	@Before
	public void startServer() throws IOException {
		server = ApiServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The PIN that the sign-in page at the authorization URL shows for that screen name. */
	static String pin(String authorizationUrl, String screenName) throws IOException {
		// The screen name is appended as a query parameter, so a value such as "bob&protected=on"
		// adds a further parameter; the "\A" delimiter reads the whole page as one token.
		try (Scanner page = new Scanner(new URL(authorizationUrl + "&screen_name=" + screenName).openStream())) {
			// Takes the digits that follow pin">; if there is no match, group(1) throws
			// IllegalStateException.
			Matcher pin = Pattern.compile("pin\">(\\d+)").matcher(page.useDelimiter("\\A").next());
			pin.find();
			return pin.group(1);
		}
	}

	static AccessToken signIn(String screenName) throws Exception {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(ApplicationSettings.consumerKey, ApplicationSettings.consumerSecret);
		RequestToken requestToken = twitter.getOAuthRequestToken();
		// The PIN comes from the authorization page of this same request token, so the exchange
		// succeeds.
		return twitter.getOAuthAccessToken(requestToken, pin(requestToken.getAuthorizationURL(), screenName));
	}

	static Twitter as(AccessToken token) {
		return new TwitterFactory().getOAuthAuthorizedInstance(ApplicationSettings.consumerKey,
				ApplicationSettings.consumerSecret, token);
	}

	/** Stores the accounts as AddAccountActivity does, and selects the first. */
	void store(AccessToken... tokens) {
		for (AccessToken token : tokens) {
			add(token);
		}
		// Selects the first token; calling with no tokens throws ArrayIndexOutOfBoundsException.
		select(tokens[0]);
	}

	void add(AccessToken token) {
		new AccountsDbAdapter(app).open().createAccount(token.getUserId(), token.getToken(), token.getTokenSecret(),
				token.getScreenName());
	}

	void select(AccessToken token) {
		app.getSharedPreferences(ApplicationSettings.PreferenceAccountName, Context.MODE_PRIVATE).edit()
				.putString(ApplicationSettings.KeyAccountToken, token.getToken())
				.putString(ApplicationSettings.KeyAccountTokenSecret, token.getTokenSecret()).commit();
	}

	/**
	 * Controller of the last screen opened by main(); tests use it to drive the lifecycle, such as
	 * destroying the activity.
	 */
	ActivityController<MainActivity> screen;

	MainActivity main() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Settling lets the loads that start with the activity finish before it is returned.
		Ui.settle();
		return screen.get();
	}

	/** Switches to the tab as the user does and returns its list. */
	static ListView list(MainActivity main, String tag) {
		// Only the current tab's list is shown, and Ui.find skips hidden views, so this returns
		// the list of the tab just clicked.
		Ui.find(main, tag).performClick();
		return Ui.find(main, "status_list_listview");
	}
}
