/*
 * Adds an account through Twitter's PIN-based OAuth flow using twitter4j. onCreate opens the
 * accounts database and starts MakeOAuthRequest, which sets the consumer key pair and fetches a
 * request token off the UI thread, then shows the authorization page in the embedded WebView, or
 * in an external browser when the toggle is checked. Confirm starts VerifyOAuth, which trades the
 * request token and typed PIN for an access token and inserts a row keyed by the user id unless
 * one exists. Starting a request cancels a pending or running verification, Retry cancels a
 * pending or running request first, and failed verifications other than a duplicate fetch a new
 * token.
 */
package com.bravitra.serna.twindarrow;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class AddAccountActivity extends Activity {

	/**
	 * Gives the anonymous WebChromeClient in setWebView a reference to this activity for
	 * setProgress.
	 */
	private final Activity mActivity = this;

	private WebView mWebView;
	private EditText mEditTextPIN;
	private Button mButtonConfirm;
	private ToggleButton mToggleButtonExternalBrowser;
	private ViewGroup mLayoutConnecting, mLayoutConnected;
	private ProgressBar mProgressBarConnecting;
	private TextView mTextViewConnecting;
	/**
	 * mTwitter and mRequestToken are set on MakeOAuthRequest's background thread and read later by
	 * VerifyOAuth and the external-browser toggle.
	 */
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private AccessToken mAccessToken;
	private AccountsDbAdapter mDbHelper;
	private MakeOAuthRequest mMakeOAuthRequest;
	private VerifyOAuth mVerifyOAuth;
	private Resources mResources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; this enables the title progress
		// that the WebChromeClient feeds.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.add_account);

		mResources = getResources();

		// create database yourself (using AccountsDbAdapter)
		mDbHelper = new AccountsDbAdapter(this);
		mDbHelper.open();

		// create: view objects
		mLayoutConnecting = (ViewGroup) findViewById(R.id.add_account_layout_connecting);
		mLayoutConnected = (ViewGroup) findViewById(R.id.add_account_layout_connected);
		mProgressBarConnecting = (ProgressBar) findViewById(R.id.add_account_progressbar_connecting);
		mTextViewConnecting = (TextView) findViewById(R.id.add_account_textview_connecting);
		mWebView = (WebView) findViewById(R.id.add_account_webview);
		mEditTextPIN = (EditText) findViewById(R.id.add_account_edittext_pin);
		mButtonConfirm = (Button) findViewById(R.id.add_account_button_confirm);
		mToggleButtonExternalBrowser = (ToggleButton) findViewById(R.id.add_account_togglebutton_external_browser);

		// initialize: some of them
		setWebView();

		mMakeOAuthRequest = new MakeOAuthRequest();
		mMakeOAuthRequest.execute();
	}

	public void onButtonConfirmClick(View v) {
		mVerifyOAuth = new VerifyOAuth();
		// The typed PIN is the OAuth verifier; doInBackground reads it as oAuthVerifier[0].
		mVerifyOAuth.execute(mEditTextPIN.getText().toString());
	}

	public void onButtonRetryClick(View v) {
		// cancel previous request when PENDING, RUNNING
		if ((mMakeOAuthRequest != null) && (!mMakeOAuthRequest.isCancelled())
				&& ((mMakeOAuthRequest.getStatus() == Status.PENDING)
						|| (mMakeOAuthRequest.getStatus() == Status.RUNNING))) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old request
			// cannot switch the layouts after the new one starts.
			mMakeOAuthRequest.cancel(true);
		}

		mMakeOAuthRequest = new MakeOAuthRequest();
		mMakeOAuthRequest.execute();
	}

	public void onToggleButtonExternalBrowserClick(View v) {
		// Opens the browser only when a request token exists and the toggle has just been turned
		// on; a failed request leaves the connected layout gone, so nothing opens.
		if ((mMakeOAuthRequest != null)
				&& (mMakeOAuthRequest.getStatus() == Status.FINISHED)
				&& (mLayoutConnected.getVisibility() == View.VISIBLE)
				&& (mToggleButtonExternalBrowser.isChecked())) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(mRequestToken.getAuthorizationURL()));
			startActivity(intent);
		}
	}

	private void setWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Focusing on touch lets input fields in the page receive the keyboard; returning
				// false leaves the touch for the WebView to handle.
				case MotionEvent.ACTION_DOWN:
					v.requestFocus();
					break;
				}
				return false;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebChromeClient reports 0 to 100 while window progress runs 0 to 10000, so 45
				// becomes 4500.
				mActivity.setProgress(progress * 100);
				super.onProgressChanged(view, progress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link inside this WebView instead of handing it to another app;
				// returning true marks the URL as handled.
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * Class: MakeOAuthRequest class for making OAuthRequest
	 */
	private class MakeOAuthRequest extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				mTwitter = new TwitterFactory().getInstance();
				mTwitter.setOAuthConsumer(ApplicationSettings.consumerKey,
						ApplicationSettings.consumerSecret);
				// Any exception from this network call turns into false, which shows the failure
				// text.
				mRequestToken = mTwitter.getOAuthRequestToken();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			mLayoutConnecting.setVisibility(View.VISIBLE);
			mLayoutConnected.setVisibility(View.GONE);
			mProgressBarConnecting.setVisibility(View.VISIBLE);
			mTextViewConnecting
					.setText(R.string.add_account_textview_connecting_ongoing);

			// cancel previous request when this request executed and PENDING, RUNNING
			if ((mVerifyOAuth != null) && (!mVerifyOAuth.isCancelled())
					&& ((mVerifyOAuth.getStatus() == Status.PENDING)
							|| (mVerifyOAuth.getStatus() == Status.RUNNING))) {
				// A verification still working against the previous request token is stopped; its
				// onCancelled re-enables Confirm.
				mVerifyOAuth.cancel(true);
			}
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			if (bool) {
				mLayoutConnecting.setVisibility(View.GONE);
				mLayoutConnected.setVisibility(View.VISIBLE);

				if (mToggleButtonExternalBrowser.isChecked()) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(mRequestToken.getAuthorizationURL()));
					startActivity(intent);
				} else {
					mWebView.loadUrl(mRequestToken.getAuthorizationURL());
				}

				mEditTextPIN.setText("");
			} else {
				mProgressBarConnecting.setVisibility(View.GONE);
				// The connecting layout stays visible with the failure text; onButtonRetryClick
				// starts a new request.
				mTextViewConnecting.setText(R.string.add_account_textview_connecting_failed);
			}
		}
	}

	/**
	 * Class: VerifyOAuth class for verifying OAuth
	 */
	private class VerifyOAuth extends AsyncTask<String, Void, Boolean> {
		/**
		 * Holds the background failure for onPostExecute, which runs on the UI thread.
		 */
		private Exception mException;

		@Override
		protected Boolean doInBackground(String... oAuthVerifier) {
			try {
				mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken,
						oAuthVerifier[0]);

				// The Twitter user id is the table's _id, so a row with it means this account is
				// stored; the duplicate is thrown as a plain Exception whose message is the string
				// resource that onPostExecute compares against.
				if (mDbHelper.fetchAccount(mAccessToken.getUserId()).getCount() > 0) {
					throw new Exception(
							mResources
									.getString(R.string.add_account_error_account_already_exists));
				} else {
					mDbHelper.createAccount(mAccessToken.getUserId(), mAccessToken
							.getToken(), mAccessToken.getTokenSecret(), mAccessToken
							.getScreenName());

					return true;
				}
			} catch (Exception e) {
				mException = e;
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Confirm stays disabled while one exchange runs, so a second tap cannot start another
			// with the same PIN.
			mButtonConfirm.setEnabled(false);
		}

		@Override
		protected void onCancelled() {
			mButtonConfirm.setEnabled(true);
		}

		@Override
		protected void onPostExecute(Boolean oAuthVerifiedResult) {
			if (oAuthVerifiedResult) {
				Toast.makeText(
						getApplicationContext(),
						mResources
								.getString(R.string.add_account_message_completed_front)
								+ mAccessToken.getScreenName()
								+ mResources
										.getString(R.string.add_account_message_completed_back),
						Toast.LENGTH_SHORT).show();
				// finish returns to AccountActivity, whose onActivityResult refills the list.
				finish();
			} else {
				// An HTTP 401 from the access-token exchange is reported as a wrong PIN.
				if ((mException instanceof TwitterException)
						&& (((TwitterException) mException).getStatusCode() == TwitterException.UNAUTHORIZED)) {
					Toast
							.makeText(
									getApplicationContext(),
									R.string.add_account_error_wrong_pin,
									Toast.LENGTH_LONG).show();
				} else {
					Toast
							.makeText(
									getApplicationContext(),
									mException
											.getLocalizedMessage(),
									Toast.LENGTH_LONG).show();

					// A plain Exception carries no type to test, so the duplicate-account case is
					// recognized by its message and closes the screen, with no new request.
					if (mResources
							.getString(R.string.add_account_error_account_already_exists)
							.equals(mException.getMessage())) {
						finish();
						return;
					}
				}

				// After any other failure, a new request token is fetched, giving the user a fresh
				// authorization page and PIN.
				mMakeOAuthRequest = new MakeOAuthRequest();
				mMakeOAuthRequest.execute();
			}
			// Reached on success and on every failure except a duplicate account, which returns
			// above.
			mButtonConfirm.setEnabled(true);
		}
	}

}
