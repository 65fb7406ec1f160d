/*
 * Main screen of a Twitter client with three tabs: home timeline, mentions and direct messages.
 * Each tab is a list filled by a background RefreshTimeline task, and a compose box posts text
 * through a SendTweet task. A toggle runs a live user stream whose listener pushes new items to
 * the top of the lists, and long-pressing a list item opens a context menu to reply, mention,
 * retweet, favorite or open links. updateAccount runs at creation and again after the account
 * screen returns. It reads the stored token pair, finds the account's user id in the local
 * accounts database and, when that id changes, re-authorizes both clients, rebuilds the tabs and
 * refreshes all three lists.
 */
package com.bravitra.serna.twindarrow;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.DirectMessage;
import twitter4j.StatusDeletionNotice;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;
import twitter4j.UserStreamListener;
import twitter4j.http.AccessToken;

public class MainActivity extends TabActivity {
	// add
	final static int ACCOUNT_CREATE = 0;
	// edit
	final static int ACCOUNT_EDIT = 1;

    /**
     * Lets the anonymous listeners and worker threads below call runOnUiThread on this activity.
     */
    private final Activity mActivity = this;
    
	private Resources mResources;
	private LayoutInflater mLayoutInflater;
	
	private TabHost mTabHost;
	
	/**
	 * List views and "refreshing" indicators for each tab stay null until mTabContentFactory
	 * builds that tab's content, which resetTabs forces for all three tabs.
	 */
	private ListView mListViewTimeline;
	private LinearLayout mLayoutRefreshingTimeline;
	private ListView mListViewMentions;
	private LinearLayout mLayoutRefreshingMentions;
	private ListView mListViewDirectMessages;
	private LinearLayout mLayoutRefreshingDirectMessages;
	
	private EditText mEditTextCompose;
	private Button mButtonComposeSend;
	private ToggleButton mToggleButtonUserStream;
	
	/**
	 * Adapters are also created in mTabContentFactory. The timeline adapter receives mUserId and
	 * the mentions adapter receives null.
	 */
	private StatusListAdapter mAdapterTimeline;
	private StatusListAdapter mAdapterMentions;
	private DirectMessageListAdapter mAdapterDirectMessages;
	/**
	 * mTwitter makes the REST calls and mTwitterStream carries the user stream. cancelUserStream
	 * replaces mTwitterStream with a new instance, so mAccessToken is kept in order to authorize
	 * the replacement.
	 */
	private Twitter mTwitter;
	private TwitterStream mTwitterStream;
	private AccessToken mAccessToken;
	private AccountsDbAdapter mDbHelper;
	
	/**
	 * Id of the signed-in account, read from the accounts database. It is null until the first
	 * successful lookup, and any change in it triggers a full reset in updateAccount.
	 */
	private Integer mUserId;
	/**
	 * Last send task started. Its state decides whether the Send button starts or cancels a send
	 * and whether the clear button may clear the text.
	 */
	private SendTweet mCurrentSendTweet;
	/**
	 * Status id that the next send replies to. The reply and retweet-with-comment menu items set
	 * it, and a successful send or the clear button resets it to null.
	 */
	private Long mReplyToStatusId;
	/**
	 * One bitmap cache shared by all three adapters. Download threads write it while the UI thread
	 * reads it, so it is synchronized.
	 */
	Map<Integer,Bitmap> mProfileImageHashmap=Collections.synchronizedMap(new HashMap<Integer,Bitmap>());
	
	/**
	 * Each tab has its own refresh task, so refreshing or cancelling one tab never touches the
	 * others.
	 */
	private RefreshTimeline mCurrentRefreshTimeline;
	private RefreshTimeline mCurrentRefreshMentions;
	private RefreshTimeline mCurrentRefreshDirectMessages;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mResources = getResources();
        mLayoutInflater = getLayoutInflater();
        mTabHost = getTabHost();
        mEditTextCompose = (EditText) findViewById(R.id.main_edittext_compose);
        mButtonComposeSend = (Button) findViewById(R.id.main_button_compose_send);
        mToggleButtonUserStream = (ToggleButton) findViewById(R.id.main_togglebutton_userstream);
        mDbHelper = new AccountsDbAdapter(this);
        mDbHelper.open();
        
        // Runs last because it needs the toggle button and the opened database looked up above.
        // With first set to true it also creates both Twitter clients.
        updateAccount(true);
        
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running user stream would otherwise stay connected, and keep this activity through its
		// listener, after the screen is gone.
		if (mToggleButtonUserStream.isChecked()) {
			cancelUserStream();
		}
		mDbHelper.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.main_menu_account:
	    	// The account screen returns through onActivityResult, which calls
	    	// updateAccount(false) to reload the credentials.
	    	openAccountActivity(ACCOUNT_EDIT);
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		
		ListAdapter adapter = ((ListView)v).getAdapter();
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		if (adapter instanceof StatusListAdapter) {
			// Each listener below captures this status, so a menu item acts on the row that was
			// pressed even if the list changes before the tap.
			twitter4j.Status status = (twitter4j.Status)adapter.getItem(info.position);
			
			inflater.inflate(R.menu.status_context_menu, menu);
			
			menu.findItem(R.id.status_context_menu_reply_to_this_tweet).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Builds "@author ", then adds the retweeted author and every mentioned
						// user, and selects only the added names so typing replaces them. For
						// example, alice retweeting bob with carol mentioned gives "@alice @bob
						// @carol ", with the selection running from 7 to 19.
						StringBuilder stringBuilder = new StringBuilder().append('@').append(status.getUser().getScreenName()).append(' ');
						int selectStart = stringBuilder.length();
						if (status.isRetweet()) {
							stringBuilder.append('@').append(status.getRetweetedStatus().getUser().getScreenName()).append(' ');
						}
						UserMentionEntity[] userMentionEntities = status.getUserMentionEntities();
						if (userMentionEntities != null) {
							for (UserMentionEntity userMentionEntity : userMentionEntities) {
								stringBuilder.append('@').append(userMentionEntity.getScreenName()).append(' ');
							}
						}
						int selectStop = stringBuilder.length();
						mEditTextCompose.setText(stringBuilder);
						mEditTextCompose.setSelection(selectStart, selectStop);
						// Makes the next send a reply to this status.
						mReplyToStatusId = status.getId();
						return true;
				    }
				}
			);
			
			menu.findItem(R.id.status_context_menu_mention_these_users).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Appends to whatever is already typed, adding a separating space when the
						// text does not end in one ("hi" becomes "hi @alice "). It does not set a
						// reply target.
						StringBuilder stringBuilder = new StringBuilder(mEditTextCompose.getText());
						if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) != ' ') {
							stringBuilder.append(' ');
						}
						stringBuilder.append('@').append(status.getUser().getScreenName()).append(' ');
						int selectStart = stringBuilder.length();
						if (status.isRetweet()) {
							stringBuilder.append('@').append(status.getRetweetedStatus().getUser().getScreenName()).append(' ');
						}
						UserMentionEntity[] userMentionEntities = status.getUserMentionEntities();
						if (userMentionEntities != null) {
							for (UserMentionEntity userMentionEntity : userMentionEntities) {
								stringBuilder.append('@').append(userMentionEntity.getScreenName()).append(' ');
							}
						}
						int selectStop = stringBuilder.length();
						mEditTextCompose.setText(stringBuilder);
						mEditTextCompose.setSelection(selectStart, selectStop);
						return true;
				    }
				}
			);
			
			// The retweet item is removed for an original status from a protected account and for
			// the user's own statuses. In every other case it gets a listener.
			if ((!status.isRetweet() && status.getUser().isProtected()) || status.getUser().getId() == mUserId) {
				menu.removeItem(R.id.status_context_menu_retweet);
			} else {
				menu.findItem(R.id.status_context_menu_retweet).setOnMenuItemClickListener(
					new OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// These runnables let the worker thread show its result as a toast on
							// the UI thread.
							final Runnable doOnUiThreadRetweetSucceeded = new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.message_retweet_succeeded, Toast.LENGTH_SHORT).show();
								}
							};
							final Runnable doOnUiThreadRetweetFailed = new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.message_retweet_failed, Toast.LENGTH_SHORT).show();
								}
							};
							// The retweet call runs on a separate thread so the UI thread does not
							// wait on the network. Any exception, not only TwitterException, shows
							// the failure toast.
							new Thread(
								new Runnable() {
									public void run() {
										try {
											mTwitter.retweetStatus(status.getId());
											mActivity.runOnUiThread(doOnUiThreadRetweetSucceeded);
										} catch (Exception e) {					
											mActivity.runOnUiThread(doOnUiThreadRetweetFailed);
									    }
									}
								}
							).start();
							return true;
					    }
					}
				);
			}
			
			menu.findItem(R.id.status_context_menu_retweet_with_comment).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Produces " RT @name: text" and puts the cursor at 0, so the user's
						// comment goes before the leading space. For a retweet the name is the
						// original author's, and the status id becomes the reply target.
						StringBuilder stringBuilder = new StringBuilder(" RT @");
						if (!status.isRetweet()) {
							stringBuilder.append(status.getUser().getScreenName());
						} else {
							stringBuilder.append(status.getRetweetedStatus().getUser().getScreenName());
						}
						stringBuilder.append(": ").append(status.getText());
						mEditTextCompose.setText(stringBuilder);
						mEditTextCompose.setSelection(0);
						mReplyToStatusId = status.getId();
						return true;
				    }
				}
			);
			
			menu.findItem(R.id.status_context_menu_send_direct_message).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Starts the compose text with "D name " and puts the cursor at the end.
						// The text is later sent through updateStatus like any other compose text.
						StringBuilder stringBuilder = new StringBuilder("D ").append(status.getUser().getScreenName()).append(' ');
						mEditTextCompose.setText(stringBuilder);
						mEditTextCompose.setSelection(stringBuilder.length());
						return true;
				    }
				}
			);
			
			menu.findItem(R.id.status_context_menu_favorite).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Same pattern as retweet: toasts run on the UI thread, the network call
						// runs on its own thread, and any exception counts as failure.
						final Runnable doOnUiThreadFavoriteSucceeded = new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.message_favorite_succeeded, Toast.LENGTH_SHORT).show();
							}
						};
						final Runnable doOnUiThreadFavoriteFailed = new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.message_favorite_failed, Toast.LENGTH_SHORT).show();
							}
						};
						new Thread(
							new Runnable() {
								public void run() {
									try {
										mTwitter.createFavorite(status.getId());
										mActivity.runOnUiThread(doOnUiThreadFavoriteSucceeded);
									} catch (Exception e) {					
										mActivity.runOnUiThread(doOnUiThreadFavoriteFailed);
								    }
								}
							}
						).start();
						return true;
				    }
				}
			);
			
			if (status.getURLEntities() != null) {
				// Every link item uses id 0, so only the listener attached to each item tells them
				// apart. urlString is a fresh final variable on each pass, so each item opens its
				// own URL through ACTION_VIEW.
				SubMenu subMenuUrl = menu.addSubMenu(0, 0, 0, R.string.status_context_menu_open_url);
				URLEntity[] urlEntities = status.getURLEntities();
				for (URLEntity urlEntity : urlEntities) {
					final String urlString = urlEntity.getURL().toString();
					subMenuUrl.add(0, 0, 0, urlString).setOnMenuItemClickListener(
						new OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
								startActivity(intent);
								return true;
						    }
						}
					);
				}
			}
		} else if (adapter instanceof DirectMessageListAdapter) {
			// A direct message has no status id, so none of these items sets mReplyToStatusId.
			// They all use the sender's screen name.
			DirectMessage directMessage = (DirectMessage)adapter.getItem(info.position);
			
			inflater.inflate(R.menu.direct_message_context_menu, menu);
			
			menu.findItem(R.id.status_context_menu_reply_to_this_user).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						StringBuilder stringBuilder = new StringBuilder().append('@').append(directMessage.getSenderScreenName()).append(' ');
						mEditTextCompose.setText(stringBuilder);
						mEditTextCompose.setSelection(stringBuilder.length());
						return true;
				    }
				}
			);
			
			menu.findItem(R.id.status_context_menu_mention_this_user).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Same spacing rule as mention-these-users, but with only the sender's
						// name and the cursor at the end.
						StringBuilder stringBuilder = new StringBuilder(mEditTextCompose.getText());
						if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) != ' ') {
							stringBuilder.append(' ');
						}
						stringBuilder.append('@').append(directMessage.getSenderScreenName()).append(' ');
						mEditTextCompose.setText(stringBuilder);
						mEditTextCompose.setSelection(stringBuilder.length());
						return true;
				    }
				}
			);
			
			menu.findItem(R.id.status_context_menu_send_direct_message).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						StringBuilder stringBuilder = new StringBuilder("D ").append(directMessage.getSenderScreenName()).append(' ');
						mEditTextCompose.setText(stringBuilder);
						mEditTextCompose.setSelection(stringBuilder.length());
						return true;
				    }
				}
			);
		}
	}
    
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Both account request codes reload credentials with first set to false, so returning with
		// no stored account closes this screen instead of reopening the account screen. The
		// resultCode is not checked.
		switch (requestCode) {
		case ACCOUNT_CREATE:
		case ACCOUNT_EDIT:
			updateAccount(false);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onButtonComposeDownClick(View v) {
		// Clears only when no send is pending or running, so the text being sent stays in place
		// until its task ends.
		if (mCurrentSendTweet == null || mCurrentSendTweet.isCancelled() || mCurrentSendTweet.getStatus() == Status.FINISHED) {
			mEditTextCompose.setText("");
			mReplyToStatusId = null;
		}
	}
	
	public void onButtonComposeSendClick(View v) {
		// While a send is in progress the button reads "cancel" (set in onPreExecute), and a press
		// cancels the task with interruption.
		if (mCurrentSendTweet != null && !mCurrentSendTweet.isCancelled() && mCurrentSendTweet.getStatus() != Status.FINISHED) {
			mCurrentSendTweet.cancel(true);
		} else {
			// The limit counts characters in the box: 140 is sent, while 141 shows a toast and
			// sends nothing. Every send uses a new task because an AsyncTask runs only once.
			if (mEditTextCompose.getText().length() > 140) {
				Toast.makeText(getApplicationContext(), R.string.message_tweet_too_long, Toast.LENGTH_SHORT).show();
			} else {
				mCurrentSendTweet = new SendTweet();
				mCurrentSendTweet.execute(mEditTextCompose.getText().toString());
			}
		}
	}
	
	public void onButtonRefreshClick(View v) {
		// Refreshes only the visible tab. A pending or running task for that tab is cancelled
		// first, then a new task gets the tab tag, which selects both the API call and the views
		// to update.
		String tag = mTabHost.getCurrentTabTag();
		if (tag.equals(ApplicationSettings.TagTimeline)) {
			if (mCurrentRefreshTimeline != null && !mCurrentRefreshTimeline.isCancelled() && (mCurrentRefreshTimeline.getStatus() == Status.PENDING || mCurrentRefreshTimeline.getStatus() == Status.RUNNING)) {
				mCurrentRefreshTimeline.cancel(true);
			}
			mCurrentRefreshTimeline = new RefreshTimeline();
			mCurrentRefreshTimeline.execute(tag);
		} else if (tag.equals(ApplicationSettings.TagMentions)) {
			if (mCurrentRefreshMentions != null && !mCurrentRefreshMentions.isCancelled() && (mCurrentRefreshMentions.getStatus() == Status.PENDING || mCurrentRefreshMentions.getStatus() == Status.RUNNING)) {
				mCurrentRefreshMentions.cancel(true);
			}
			mCurrentRefreshMentions = new RefreshTimeline();
			mCurrentRefreshMentions.execute(tag);
		} else if (tag.equals(ApplicationSettings.TagDirectMessages)) {
			if (mCurrentRefreshDirectMessages != null && !mCurrentRefreshDirectMessages.isCancelled() && (mCurrentRefreshDirectMessages.getStatus() == Status.PENDING || mCurrentRefreshDirectMessages.getStatus() == Status.RUNNING)) {
				mCurrentRefreshDirectMessages.cancel(true);
			}
			mCurrentRefreshDirectMessages = new RefreshTimeline();
			mCurrentRefreshDirectMessages.execute(tag);
		}
	}
	
	public void onButtonCancelRefreshClick(View v) {
		// The tab factory tagged each tab's cancel button with that tab's tag, which selects the
		// task to cancel here.
		String tag = (String) v.getTag();
		if (tag.equals(ApplicationSettings.TagTimeline)) {
			mCurrentRefreshTimeline.cancel(true);
		} else if (tag.equals(ApplicationSettings.TagMentions)) {
			mCurrentRefreshMentions.cancel(true);
		} else if (tag.equals(ApplicationSettings.TagDirectMessages)) {
			mCurrentRefreshDirectMessages.cancel(true);
		}
	}
	
	public void onToggleButtonUserStreamClick(View v) {
		// The toggle has already flipped when this runs. The listener is added once for each
		// stream instance, because cancelUserStream replaces the stream with one that has no
		// listener.
		if (mToggleButtonUserStream.isChecked()) {
			mTwitterStream.addListener(mUserStreamListener);
			mTwitterStream.user();
		} else {
			cancelUserStream();
		}
	}
	
	/**
	 * TabHost calls this the first time a tab is shown. Each tab inflates the same status_list
	 * layout, stores its list, adapter and indicator in that tab's fields, and tags its cancel
	 * button with the tab tag. An unknown tag returns null.
	 */
	private final TabContentFactory mTabContentFactory = new TabContentFactory() {
        public View createTabContent(String tag) {
        	View view = null;
            if (tag.equals(ApplicationSettings.TagTimeline)) {
				view = mLayoutInflater.inflate(R.layout.status_list, null);
				mListViewTimeline = (ListView) view.findViewById(R.id.status_list_listview);
				mAdapterTimeline = new StatusListAdapter(mActivity,mProfileImageHashmap, mUserId);
				mListViewTimeline.setAdapter(mAdapterTimeline);
				mLayoutRefreshingTimeline = (LinearLayout) view.findViewById(R.id.status_list_layout_refreshing);
				view.findViewById(R.id.status_list_button_cancel_refresh).setTag(tag);
			} else if (tag.equals(ApplicationSettings.TagMentions)) {
				view = mLayoutInflater.inflate(R.layout.status_list, null);
				mListViewMentions = (ListView) view.findViewById(R.id.status_list_listview);
				mAdapterMentions = new StatusListAdapter(mActivity, mProfileImageHashmap, null);
				mListViewMentions.setAdapter(mAdapterMentions);
				mLayoutRefreshingMentions = (LinearLayout) view.findViewById(R.id.status_list_layout_refreshing);
				view.findViewById(R.id.status_list_button_cancel_refresh).setTag(tag);
			} else if (tag.equals(ApplicationSettings.TagDirectMessages)) {
				view = mLayoutInflater.inflate(R.layout.status_list, null);
				mListViewDirectMessages = (ListView) view.findViewById(R.id.status_list_listview);
				mAdapterDirectMessages = new DirectMessageListAdapter(mActivity, mProfileImageHashmap);
				mListViewDirectMessages.setAdapter(mAdapterDirectMessages);
				mLayoutRefreshingDirectMessages = (LinearLayout) view.findViewById(R.id.status_list_layout_refreshing);
				view.findViewById(R.id.status_list_button_cancel_refresh).setTag(tag);
			}
			return view;
		}
	};

    private void resetTabs() {
    	// Clearing and re-adding the tabs makes the factory build fresh lists and adapters, so the
    	// new account's lists start empty.
    	mTabHost.clearAllTabs();
    	TabSpec tabSpec;
    	tabSpec = mTabHost.newTabSpec(ApplicationSettings.TagTimeline).setIndicator(mResources.getString(R.string.main_tab_indicator_timeline)).setContent(mTabContentFactory);
    	mTabHost.addTab(tabSpec);
    	tabSpec = mTabHost.newTabSpec(ApplicationSettings.TagMentions).setIndicator(mResources.getString(R.string.main_tab_indicator_mentions)).setContent(mTabContentFactory);
    	mTabHost.addTab(tabSpec);
    	tabSpec = mTabHost.newTabSpec(ApplicationSettings.TagDirectMessages).setIndicator(mResources.getString(R.string.main_tab_indicator_direct_messages)).setContent(mTabContentFactory);
    	mTabHost.addTab(tabSpec);
    	
    	// Process all tab contents
    	mTabHost.setCurrentTabByTag(ApplicationSettings.TagTimeline);
    	mTabHost.setCurrentTabByTag(ApplicationSettings.TagMentions);
    	mTabHost.setCurrentTabByTag(ApplicationSettings.TagDirectMessages);
    	// Back to timeline tab
    	mTabHost.setCurrentTabByTag(ApplicationSettings.TagTimeline);
    	
    	// This must come after the tab switches above, because the list views exist only once
    	// their tab has been shown.
    	registerForContextMenu(mListViewTimeline);
    	registerForContextMenu(mListViewMentions);
    	registerForContextMenu(mListViewDirectMessages);
	}
	
	/**
	 * The request code comes back to onActivityResult, which handles both codes by reloading the
	 * account.
	 */
	private void openAccountActivity(int requestCode) {
		Intent intent = new Intent(this, AccountActivity.class);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Adapter updates go through runOnUiThread because they change views. The remaining callbacks,
	 * onException included, do nothing.
	 */
	final UserStreamListener mUserStreamListener = new UserStreamListener() {
		public void onStatus(final twitter4j.Status status) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mAdapterTimeline.addStatus(0, status, true);
				}
			});
			// A status that mentions the current user is also added to the mentions list. The
			// return after the first match keeps a status that names the user twice from being
			// added twice.
			UserMentionEntity[] userMentionEntities = status.getUserMentionEntities();
			if (userMentionEntities != null) {
				for (UserMentionEntity userMentionEntity : userMentionEntities) {
					if (userMentionEntity.getId() == mUserId) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mAdapterMentions.addStatus(0, status, true);
							}
						});
						return;
					}
				}
			}
		}
		// Each incoming direct message goes to the top of the direct-message list.
		public void onDirectMessage(final DirectMessage directMessage) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mAdapterDirectMessages.addDirectMessage(0, directMessage, true);
				}
			});
		}
        public void onDeletionNotice(StatusDeletionNotice sdn) {}
        public void onDeletionNotice(long arg0, int arg1) {}
        public void onScrubGeo(int arg0, long arg1) {}
        public void onTrackLimitationNotice(int arg0) {}
        public void onBlock(User arg0, User arg1) {}
        public void onException(Exception e) {}
        public void onFavorite(User arg0, User arg1, twitter4j.Status arg2) {}
        public void onFollow(User arg0, User arg1) {}
        public void onFriendList(int[] arg0) {}
        public void onRetweet(User arg0, User arg1, twitter4j.Status arg2) {}
        public void onUnblock(User arg0, User arg1) {}
        public void onUnfavorite(User arg0, User arg1, twitter4j.Status arg2) {}
		public void onUserListCreation(User arg0, UserList arg1) {}
		public void onUserListDeletion(User arg0, UserList arg1) {}
		public void onUserListMemberAddition(User arg0, User arg1, UserList arg2) {}
		public void onUserListMemberDeletion(User arg0, User arg1, UserList arg2) {}
		public void onUserListSubscription(User arg0, User arg1, UserList arg2) {}
		public void onUserListUnsubscription(User arg0, User arg1, UserList arg2) {}
		public void onUserListUpdate(User arg0, UserList arg1) {}
		public void onUserProfileUpdate(User arg0) {}
	};
	
	private void cancelUserStream() {
		// The old stream is kept in a final local because the field is replaced at once. cleanUp
		// runs on a separate thread so the UI thread does not wait for the connection to close.
		final TwitterStream oldTwitterStream = mTwitterStream;
		new Thread(new Runnable() {
			public void run() {
				oldTwitterStream.cleanUp();
			}
		}).start();
		// Reinitialize twitterStream
		mTwitterStream = new TwitterStreamFactory().getInstance();
		mTwitterStream.setOAuthConsumer(ApplicationSettings.consumerKey, ApplicationSettings.consumerSecret);
		mTwitterStream.setOAuthAccessToken(mAccessToken);
		mToggleButtonUserStream.setChecked(false);
	}
	
	private void updateAccount(boolean first) {
		// Only the first call creates the clients. Later calls reuse them and change only their
		// access token.
		if (first) {
			mTwitter=new TwitterFactory().getInstance();
			mTwitter.setOAuthConsumer(ApplicationSettings.consumerKey, ApplicationSettings.consumerSecret);
			mTwitterStream = new TwitterStreamFactory().getInstance();
			mTwitterStream.setOAuthConsumer(ApplicationSettings.consumerKey, ApplicationSettings.consumerSecret);
		}
		SharedPreferences settings = getSharedPreferences(ApplicationSettings.PreferenceAccountName, MODE_PRIVATE);
        String token  =settings.getString(ApplicationSettings.KeyAccountToken, "");
        String tokensecret= settings.getString(ApplicationSettings.KeyAccountTokenSecret, "");
        // The account screen opens, or the activity finishes, only when both values are empty. If
        // just one is empty, the code goes on to the database lookup.
        if (token.equals("") && tokensecret.equals("")) {
        	if (first) {
        		openAccountActivity(ACCOUNT_CREATE);
        	} else {
        		finish();
        	}
        }else{
        	Cursor cursor = mDbHelper.fetchAccountsByTokenTokensecret(token, tokensecret);
            // The activity then manages the cursor's lifecycle.
            startManagingCursor(cursor);
            boolean reset=false;
            // A reset happens on the first load or when the stored account's user id differs from
            // mUserId. Returning from the account screen with the same account keeps the current
            // lists and tasks.
            if (mUserId==null||mUserId!=cursor.getInt(cursor.getColumnIndex(AccountsDbAdapter.KEY_USERID))) {
            	reset=true;
            }
            // The running stream belongs to the previous account, so it is stopped only when
            // switching between two accounts with the toggle on. On the first load mUserId is
            // still null.
            if (mUserId!=null&&mUserId!=cursor.getInt(cursor.getColumnIndex(AccountsDbAdapter.KEY_USERID)) && mToggleButtonUserStream.isChecked()) {
            	cancelUserStream();
            }
            if (reset) {
            mUserId = cursor.getInt(cursor.getColumnIndex(AccountsDbAdapter.KEY_USERID));
            mAccessToken=new AccessToken(token, tokensecret);
            mTwitter.setOAuthAccessToken(mAccessToken);
			mTwitterStream.setOAuthAccessToken(mAccessToken);
            
			resetTabs();
			// The refresh tasks start after resetTabs because their callbacks use the list and
			// indicator fields set by the tab factory.
			mCurrentRefreshTimeline = new RefreshTimeline();
			mCurrentRefreshTimeline.execute(ApplicationSettings.TagTimeline);
			mCurrentRefreshMentions = new RefreshTimeline();
			mCurrentRefreshMentions.execute(ApplicationSettings.TagMentions);
			mCurrentRefreshDirectMessages = new RefreshTimeline();
			mCurrentRefreshDirectMessages.execute(ApplicationSettings.TagDirectMessages);
            }
        }
	}
	
	/**
	 * Posts the compose text, as a reply when mReplyToStatusId is set. A TwitterException yields
	 * false, and the UI callbacks run on the main thread.
	 */
	private class SendTweet extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... text) {
			try {
				if (mReplyToStatusId == null) {
					mTwitter.updateStatus(text[0]);
				} else {
					mTwitter.updateStatus(text[0], mReplyToStatusId);
				}
			} catch (TwitterException e) {
				return false;
			}
			return true;
		} 
		
		@Override
		protected void onPreExecute() {
			// Editing is locked while sending, so the text cannot change under a task that may
			// still succeed and clear it.
			mEditTextCompose.setEnabled(false);
			mButtonComposeSend.setText(R.string.main_button_compose_send_cancel);
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling keeps the text and reply target so the user can send again.
			mEditTextCompose.setEnabled(true);
			mButtonComposeSend.setText(R.string.main_button_compose_send);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mEditTextCompose.setEnabled(true);
			mButtonComposeSend.setText(R.string.main_button_compose_send);
			// Success clears the text and reply target. Failure leaves both in place for a retry.
			if (result) {
				mEditTextCompose.setText("");
				mReplyToStatusId = null;
				Toast.makeText(getApplicationContext(), R.string.message_sending_tweet_succeeded, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.message_sending_tweet_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * One task per tab refresh. The tag picks home timeline, mentions or direct messages, and the
	 * results stay in fields until onPostExecute hands them to that tab's adapter on the UI
	 * thread.
	 */
	private class RefreshTimeline extends AsyncTask<String, Void, Boolean> {
		private List<twitter4j.Status> mStatuses;
		private List<DirectMessage> mDirectMessages;
		private String mTag;
		
		@Override
		protected Boolean doInBackground(String... tag) {
			mTag = tag[0];
			// The indicator is shown through publishProgress because doInBackground cannot touch
			// views. onProgressUpdate then runs on the UI thread.
			publishProgress();
			if (tag[0].equals(ApplicationSettings.TagTimeline)) {
				try {
					mStatuses = mTwitter.getHomeTimeline();
				} catch (TwitterException e) {
					return false;
				}
			} else if (tag[0].equals(ApplicationSettings.TagMentions)) {
				try {
					mStatuses = mTwitter.getMentions();
				} catch (TwitterException e) {
					return false;
				}
			} else if (tag[0].equals(ApplicationSettings.TagDirectMessages)) {
				try {
					mDirectMessages = mTwitter.getDirectMessages();
				} catch (TwitterException e) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			if (mTag.equals(ApplicationSettings.TagTimeline)) {
				mLayoutRefreshingTimeline.setVisibility(View.VISIBLE);
			} else if (mTag.equals(ApplicationSettings.TagMentions)) {
				mLayoutRefreshingMentions.setVisibility(View.VISIBLE);
			} else if (mTag.equals(ApplicationSettings.TagDirectMessages)) {
				mLayoutRefreshingDirectMessages.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onCancelled() {
			// A task cancelled while still queued never ran doInBackground: it has no tag and
			// showed no indicator.
			if (mTag == null) {
				return;
			}
			if (mTag.equals(ApplicationSettings.TagTimeline)) {
				mLayoutRefreshingTimeline.setVisibility(View.GONE);
			} else if (mTag.equals(ApplicationSettings.TagMentions)) {
				mLayoutRefreshingMentions.setVisibility(View.GONE);
			} else if (mTag.equals(ApplicationSettings.TagDirectMessages)) {
				mLayoutRefreshingDirectMessages.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the list keeps its old items and a toast is shown. The indicator is
			// hidden in both cases.
			if (result) {
				if (mTag.equals(ApplicationSettings.TagTimeline)) {
					mAdapterTimeline.setStatuses(mStatuses);
				} else if (mTag.equals(ApplicationSettings.TagMentions)) {
					mAdapterMentions.setStatuses(mStatuses);
				} else if (mTag.equals(ApplicationSettings.TagDirectMessages)) {
					mAdapterDirectMessages.setDirectMessages(mDirectMessages);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.message_refresh_failed, Toast.LENGTH_SHORT).show();
			}
			if (mTag.equals(ApplicationSettings.TagTimeline)) {
				mLayoutRefreshingTimeline.setVisibility(View.GONE);
			} else if (mTag.equals(ApplicationSettings.TagMentions)) {
				mLayoutRefreshingMentions.setVisibility(View.GONE);
			} else if (mTag.equals(ApplicationSettings.TagDirectMessages)) {
				mLayoutRefreshingDirectMessages.setVisibility(View.GONE);
			}
		}
	}
}
