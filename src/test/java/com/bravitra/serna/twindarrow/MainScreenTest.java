/*
 * Tests MainActivity's tabs, refresh, compose box and account switching against the ApiServer.
 * Each test signs users in and posts as them through twitter4j to build the server data. It stores
 * the account and only then opens main(), since the activity loads its lists on start.
 * silentServer() takes the server's port with a socket that accepts connections but never answers,
 * so a request hangs and cancel can be pressed. Closing the socket at the end of
 * try-with-resources ends the hung request, and settle then lets its cleanup run.
 */
package com.bravitra.serna.twindarrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import twitter4j.Status;
import twitter4j.http.AccessToken;

public class MainScreenTest extends AppTest {
	/**
	 * The row must start and end with the given parts; the middle of the row is not checked, and a
	 * failure message shows the whole row.
	 */
	private static void assertRow(ListView list, int position, String start, String end) {
		String row = Ui.row(list, position);
		assertTrue(row, row.startsWith(start) && row.endsWith(end));
	}

	private static int background(ListView list, int position) {
		// Builds a fresh row view and reads its background color; the cast fails if the background
		// is not a ColorDrawable.
		return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
	}

	/** A server that takes connections and never answers, so that a request hangs until it closes. */
	private ServerSocket silentServer() throws Exception {
		// The server is stopped first, so that its port is free to bind on the loopback address.
		server.stop();
		return new ServerSocket(ApiServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void theTabsShowTheAccountsListsFromTheServer() throws Exception {
		// The extra parameter makes bob protected, which the row shows as "bob (protected)".
		AccessToken alice = signIn("alice"), carol = signIn("carol"), bob = signIn("bob&protected=on");
		Status hello = as(carol).updateStatus("hello @alice");
		as(bob).updateStatus("quiet");
		// Alice replies to carol's hello, and carol retweets that reply.
		as(carol).retweetStatus(as(alice).updateStatus("@carol hi", hello.getId()).getId());
		as(carol).updateStatus("D alice psst");
		store(alice);
		MainActivity main = main();

		ListView timeline = list(main, "timeline");
		// Four rows: the retweet, the reply, bob's post and carol's hello; the direct message is
		// not in the timeline.
		assertEquals(4, timeline.getCount());
		assertRow(timeline, 0, "alice | RT @alice: @carol hi | ", " from Twitter4J, retweeted by carol");
		assertRow(timeline, 1, "alice | @carol hi | ", " from Twitter4J, in reply to carol");
		assertRow(timeline, 2, "bob (protected) | quiet | ", " from Twitter4J");
		assertRow(timeline, 3, "carol | hello @alice | ", " from Twitter4J");
		// Carol's hello mentions alice and gets a dark gray background, while bob's row stays
		// transparent.
		assertEquals(Color.DKGRAY, background(timeline, 3));
		assertEquals(Color.TRANSPARENT, background(timeline, 2));
		File picture = new File(app.getFilesDir(), "images_" + carol.getUserId() + ".png");
		// The profile picture is saved in the background under the user id, so the test polls for
		// the file.
		Ui.waitFor(picture::exists);

		ListView mentions = list(main, "mentions");
		assertEquals(2, mentions.getCount());
		assertRow(mentions, 1, "carol | hello @alice | ", "");
		assertRow(list(main, "direct_messages"), 0, "carol | psst | ", "");
	}

	@Test
	public void refreshReloadsCancelStopsAndAFailureKeepsTheList() throws Exception {
		AccessToken alice = signIn("alice");
		store(alice);
		MainActivity main = main();
		ListView timeline = list(main, "timeline");
		as(alice).updateStatus("new");
		Button refresh = main.findViewById(R.id.main_button_refresh);
		// The refresh loads alice's new post, giving one row.
		refresh.performClick();
		Ui.settle();
		assertEquals(1, timeline.getCount());

		View bar = ((View) timeline.getParent()).findViewById(R.id.status_list_layout_refreshing);
		try (ServerSocket silent = silentServer()) {
			// While the socket holds requests, refresh is cancelled twice in a row; a cancel
			// reports no toast and leaves the list as it was.
			refresh.performClick();
			Ui.waitFor(() -> bar.getVisibility() == View.VISIBLE);
			Ui.find(main, "status_list_button_cancel_refresh").performClick();
			refresh.performClick();
			Ui.find(main, "status_list_button_cancel_refresh").performClick();
		}
		Ui.settle();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(1, timeline.getCount());
		assertEquals(0, ShadowToast.shownToastCount());

		// The socket is closed and the server stopped, so this refresh fails, shows a toast and
		// keeps the row.
		refresh.performClick();
		Ui.settle();
		assertEquals("Refresh failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, timeline.getCount());
	}

	@Test
	public void composeSendsRefusesClearsAndCancels() throws Exception {
		AccessToken alice = signIn("alice");
		Status first = as(alice).updateStatus("first");
		store(alice);
		MainActivity main = main();
		EditText box = main.findViewById(R.id.main_edittext_compose);
		Button send = main.findViewById(R.id.main_button_compose_send);

		// 141 characters are refused before anything is sent.
		box.setText("x".repeat(141));
		send.performClick();
		Ui.settle();
		assertEquals("Too long: 140 characters at most.", ShadowToast.getTextOfLatestToast());
		// A single space is sent but refused, so the box keeps it and the timeline still holds
		// only "first".
		box.setText(" ");
		send.performClick();
		Ui.settle();
		assertEquals("Sending failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(" ", box.getText().toString());
		assertEquals(1, as(alice).getHomeTimeline().size());

		Ui.longPress(main, list(main, "timeline"), 0, "status_context_menu_reply_to_this_tweet");
		// Compose-down after a reply clears the box and, as the -1 below shows, the reply target
		// too.
		main.findViewById(R.id.main_button_compose_down).performClick();
		assertEquals("", box.getText().toString());
		box.setText("hello");
		send.performClick();
		Ui.settle();
		assertEquals("Sent.", ShadowToast.getTextOfLatestToast());
		assertEquals("", box.getText().toString());
		Status sent = (Status) as(alice).getHomeTimeline().get(0);
		assertEquals("hello", sent.getText());
		assertEquals(-1, sent.getInReplyToStatusId());
		assertTrue(first.getId() < sent.getId());

		try (ServerSocket silent = silentServer()) {
			// While the request hangs, the send button turns into Cancel; pressing it keeps the
			// text and restores the box and button.
			box.setText("wait");
			send.performClick();
			assertEquals("Cancel", send.getText().toString());
			send.performClick();
		}
		Ui.settle();
		assertEquals("wait", box.getText().toString());
		assertTrue(box.isEnabled());
		assertEquals("Send", send.getText().toString());
	}

	@Test
	public void switchingAccountRebuildsTheTabsAndNoneLeftCloses() throws Exception {
		AccessToken alice = signIn("alice"), bob = signIn("bob");
		as(alice).updateStatus("D bob for bob");
		store(alice, bob);
		MainActivity main = main();
		ToggleButton stream = main.findViewById(R.id.main_togglebutton_userstream);
		// The stream is turned on to check whether it survives a cancelled account screen.
		stream.performClick();
		ShadowActivity shadow = shadowOf((Activity) main);
		shadow.clickMenuItem(R.id.main_menu_account);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(AccountActivity.class.getName(), started.intent.getComponent().getClassName());

		ListView before = list(main, "direct_messages");
		// The selection is unchanged, so the tabs keep the same list object and the stream stays
		// on.
		shadow.callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		assertSame(before, list(main, "direct_messages"));
		assertTrue(stream.isChecked());

		select(bob);
		// Once bob is selected, the same result rebuilds the tabs with bob's messages and turns
		// the stream off.
		shadow.callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		Ui.settle();
		ListView after = list(main, "direct_messages");
		assertNotSame(before, after);
		assertRow(after, 0, "alice | for bob | ", "");
		assertFalse(stream.isChecked());

		new AccountsDbAdapter(app).open().deleteAccount(bob.getUserId());
		app.getSharedPreferences(ApplicationSettings.PreferenceAccountName, Context.MODE_PRIVATE).edit().clear().commit();
		// With bob deleted and no selection left, the result makes the main screen finish.
		shadow.callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}
}
