/*
 * Holds constants: the private preferences file and keys where AccountActivity stores the selected
 * account's token pair, three tag strings, and the consumer key pair MakeOAuthRequest sets on the
 * client.
 */
package com.bravitra.serna.twindarrow;

public final class ApplicationSettings {

	final static String PreferenceAccountName = "AccountPreference";
	final static String KeyAccountToken = "token";
	final static String KeyAccountTokenSecret = "tokenSecret";

	final static String TagTimeline = "timeline";
	final static String TagMentions = "mentions";
	final static String TagDirectMessages = "direct_messages";

	// Insert your Consumer Key and Secret (required for authentication)
	final static String consumerKey = "YOUR_CONSUMER_KEY";
	final static String consumerSecret = "YOUR_CONSUMER_SECRET";

}
