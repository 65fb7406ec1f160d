/*
 * Tests the context menus on timeline and direct message rows, and the user stream that adds posts
 * as they arrive. main(account) stores the account, opens the main screen and keeps its compose
 * box. choose long-presses a row, picks an item by id name or title, then settles so the effect
 * can be checked. Menu actions that report by toast are awaited with waitForToast. The stream test
 * reads the server's "streams" list by reflection to know when a stream connection opens or
 * closes.
 */
package com.bravitra.serna.twindarrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.http.AccessToken;

public class MenusAndStreamTest extends AppTest {
	private MainActivity main;
	private EditText box;

	/**
	 * Sets the fields that choose and the assertions use.
	 */
	private MainActivity main(AccessToken account) {
		store(account);
		main = main();
		box = main.findViewById(R.id.main_edittext_compose);
		return main;
	}

	private void choose(ListView list, int row, String item) {
		Ui.longPress(main, list, row, item);
		Ui.settle();
	}

	/**
	 * Polls until the latest toast matches, within Ui.waitFor's limit.
	 */
	private static void waitForToast(String text) {
		Ui.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void statusMenuRepliesMentionsRetweetsQuotesMessagesFavoritesAndOpensLinks() throws Exception {
		AccessToken alice = signIn("alice"), carol = signIn("carol"), pat = signIn("pat&protected=on");
		signIn("bob");
		signIn("dave");
		as(pat).updateStatus("private");
		Status hi = as(carol).updateStatus("hi @bob @dave http://example.org/a");
		as(alice).updateStatus("mine");
		// Row 0 is alice's own post, row 1 carol's post with the link and row 2 the protected post
		// by pat.
		ListView timeline = list(main(alice), "timeline");

		choose(timeline, 1, "status_context_menu_reply_to_this_tweet");
		assertEquals("@carol @bob @dave ", box.getText().toString());
		// Offsets 7 to 18 select "@bob @dave " after "@carol ", so the extra names can be typed
		// over.
		assertEquals(7, box.getSelectionStart());
		assertEquals(18, box.getSelectionEnd());
		main.findViewById(R.id.main_button_compose_send).performClick();
		Ui.settle();
		// Sending after a reply keeps the target: alice's newest status answers carol's.
		assertEquals(hi.getId(), ((Status) as(alice).getHomeTimeline().get(0)).getInReplyToStatusId());

		box.setText("hey");
		choose(timeline, 1, "status_context_menu_mention_these_users");
		// Mentioning appends the users after the existing text instead of replacing it.
		assertEquals("hey @carol @bob @dave ", box.getText().toString());
		choose(timeline, 1, "status_context_menu_retweet_with_comment");
		assertEquals(" RT @carol: hi @bob @dave http://example.org/a", box.getText().toString());
		// The cursor sits before the leading space, so a comment is typed in front of the quote.
		assertEquals(0, box.getSelectionStart());
		choose(timeline, 1, "status_context_menu_send_direct_message");
		assertEquals("D carol ", box.getText().toString());
		box.append("psst");
		main.findViewById(R.id.main_button_compose_send).performClick();
		Ui.settle();
		assertEquals("psst", ((DirectMessage) as(carol).getDirectMessages().get(0)).getText());

		choose(timeline, 1, "status_context_menu_favorite");
		waitForToast("Added to favorites.");
		assertTrue(((Status) as(alice).getHomeTimeline().get(2)).isFavorited());
		// A link in the post appears as a menu item titled with its URL and opens a VIEW intent.
		choose(timeline, 1, "http://example.org/a");
		Intent browser = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/a", browser.getDataString());

		// Rows 0 and 2, alice's own post and the protected one, offer no retweet item, so
		// longPress throws.
		assertThrows(IllegalArgumentException.class, () -> choose(timeline, 0, "status_context_menu_retweet"));
		assertThrows(IllegalArgumentException.class, () -> choose(timeline, 2, "status_context_menu_retweet"));
		choose(timeline, 1, "status_context_menu_retweet");
		waitForToast("Retweeted.");
		main.findViewById(R.id.main_button_refresh).performClick();
		Ui.settle();
		assertEquals("RT @carol: hi @bob @dave http://example.org/a", ((Status) timeline.getItemAtPosition(0)).getText());
		// Quoting the retweet now on top still names carol, the original author.
		choose(timeline, 0, "status_context_menu_retweet_with_comment");
		assertTrue(box.getText().toString().startsWith(" RT @carol: "));
		server.stop();
		// With the server stopped, the retweet fails and reports by toast.
		choose(timeline, 3, "status_context_menu_retweet");
		waitForToast("Retweet failed.");
	}

	@Test
	public void directMessageMenuAddressesTheSender() throws Exception {
		AccessToken alice = signIn("alice"), carol = signIn("carol");
		as(carol).updateStatus("D alice psst");
		ListView messages = list(main(alice), "direct_messages");
		// On a direct message row, each choice addresses the sender.
		choose(messages, 0, "status_context_menu_reply_to_this_user");
		assertEquals("@carol ", box.getText().toString());
		box.setText("x");
		choose(messages, 0, "status_context_menu_mention_this_user");
		assertEquals("x @carol ", box.getText().toString());
		choose(messages, 0, "status_context_menu_send_direct_message");
		assertEquals("D carol ", box.getText().toString());
	}

	@Test
	public void theUserStreamAddsNewPostsOnTopUntilSwitchedOffOrClosed() throws Exception {
		AccessToken alice = signIn("alice"), carol = signIn("carol");
		as(carol).updateStatus("old");
		main(alice);
		ListView timeline = list(main, "timeline");
		main.findViewById(R.id.main_togglebutton_userstream).performClick();
		// The list is non-empty while a stream connection is open.
		List<?> streams = ReflectionHelpers.getField(server, "streams");
		Ui.waitFor(() -> !streams.isEmpty());

		as(carol).updateStatus("yo @alice");
		// Each new post arrives through the stream without a refresh; the mention also lands in
		// the mentions tab.
		Ui.waitFor(() -> timeline.getCount() == 2);
		as(carol).updateStatus("plain");
		Ui.waitFor(() -> timeline.getCount() == 3);
		// 13 characters cover "carol | plain", the newest row.
		assertEquals("carol | plain", Ui.row(timeline, 0).substring(0, 13));
		ListView mentions = list(main, "mentions");
		assertEquals(1, mentions.getCount());
		assertTrue(Ui.row(mentions, 0).startsWith("carol | yo @alice | "));
		as(carol).updateStatus("D alice psst");
		ListView messages = list(main, "direct_messages");
		Ui.waitFor(() -> messages.getCount() == 1);
		assertTrue(Ui.row(messages, 0).startsWith("carol | psst | "));

		main.findViewById(R.id.main_togglebutton_userstream).performClick();
		// Once the stream is switched off, a later post adds no row.
		Ui.waitFor(streams::isEmpty);
		as(carol).updateStatus("late");
		Ui.settle();
		assertEquals(3, timeline.getCount());

		main.findViewById(R.id.main_togglebutton_userstream).performClick();
		Ui.waitFor(() -> !streams.isEmpty());
		// Destroying the activity closes the stream it opened.
		screen.pause().stop().destroy();
		Ui.waitFor(streams::isEmpty);
	}
}
