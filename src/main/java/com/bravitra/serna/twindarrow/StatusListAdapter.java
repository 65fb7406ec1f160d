/*
 * Backs a list view of statuses held in memory. Each row shows a screen name, with a mark when the
 * account is protected, the status text, a picture, and a detail line made of the time, posting
 * client, reply target and retweeter. Views are reused through a ViewHolder kept in each view's
 * tag. Pictures come from a user-id map that background threads fill by calling
 * StaticFunctions.saveInternetImage. Rows that mention the given user id get a dark gray
 * background. The insertion methods can trim the list to 40, and every mutator notifies the list.
 */
package com.bravitra.serna.twindarrow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Status;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class StatusListAdapter extends BaseAdapter {
	
	private ArrayList<Status> mStatuses;
	private Map<Integer, Bitmap> mProfileImages;
	private LayoutInflater mLayoutInflater;
	
	private int mCutSize;

	private Context mContext;
	
	/**
	 * Id of the user whose mentions are highlighted; null turns highlighting off.
	 */
	private Integer mUserId;
	
	public static class ViewHolder {
		ImageView imageView;
		TextView textViewUser;
		TextView textViewText;
		TextView textViewDetail;
	}
	
	/**
	 * Localized fragments read once in the constructor and placed around each part of the name and
	 * detail lines.
	 */
	final String mStringUserProtected;
	final String mStringBeforeSource;
	final String mStringAfterSource;
	final String mStringBeforeReplyTo;
	final String mStringAfterReplyTo;
	final String mStringBeforeRetweetedBy;
	final String mStringAfterRetweetedBy;
	
	public StatusListAdapter(Context context, Map<Integer, Bitmap> profileImageHashMap, Integer userId) {
		mCutSize = 40;	// 40개 넘어가면 잘라버린다.
		mContext = context;
		mStatuses = new ArrayList<Status>();
		// A null map is replaced by a new synchronized one, because download threads write to it
		// while getView reads it.
		if(profileImageHashMap == null) {
			mProfileImages = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
		} else {
			mProfileImages = profileImageHashMap;
		}
		mLayoutInflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		
		mUserId = userId;
		
		Resources r = context.getResources();
		mStringUserProtected = r.getString(R.string.status_item_user_protected);
		mStringBeforeSource = r.getString(R.string.status_item_before_source);
		mStringAfterSource = r.getString(R.string.status_item_after_source);
		mStringBeforeReplyTo = r.getString(R.string.status_item_before_reply_to);
		mStringAfterReplyTo = r.getString(R.string.status_item_after_reply_to);
		mStringBeforeRetweetedBy = r.getString(R.string.status_item_before_retweeted_by);
		mStringAfterRetweetedBy = r.getString(R.string.status_item_after_retweeted_by);
	}
	
	public int getCount() {
		return mStatuses.size();
	}

	public Object getItem(int position) {
		return mStatuses.get(position);
	}

	public long getItemId(int position) {
		return mStatuses.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.status_item, null);
			holder = new ViewHolder();

			holder.imageView = (ImageView) convertView.findViewById(R.id.status_item_image);
			holder.textViewUser = (TextView) convertView.findViewById(R.id.status_item_user);
			holder.textViewText = (TextView) convertView.findViewById(R.id.status_item_text);
			holder.textViewDetail = (TextView) convertView.findViewById(R.id.status_item_detail);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Status status = mStatuses.get(position);
		
		User user;
		// For a retweet, the name, protected mark and picture come from the original author, while
		// status.getUser() is the retweeter named later in the detail line.
		if(status.isRetweet() == false) {
			user = status.getUser();
		}
		else {
			user = status.getRetweetedStatus().getUser();
		}
		
		// Clearing the image first keeps a recycled view from showing another user's picture. The
		// picture appears only when this position is drawn again after the thread has stored it,
		// and a stored null leaves it blank.
		if(mProfileImages.containsKey(user.getId()) == false) {
			holder.imageView.setImageBitmap(null);
			
			final URL url = user.getProfileImageURL();
			// The URL's path and query, minus the leading slash and with slashes turned to
			// underscores, name the stored file; for example, /a/b.png becomes a_b.png.
			final String fileName = url.getFile().substring(1).replace('/', '_');
			
			new Thread(new Runnable() {
				public void run() {
					mProfileImages.put(user.getId(), StaticFunctions.saveInternetImage(mContext, url, fileName));
				}
			}).start();
		}
		else {
			holder.imageView.setImageBitmap(mProfileImages.get(user.getId()));
		}

		StringBuilder textViewUserText = new StringBuilder(user.getScreenName());
		if(user.isProtected() == true) {
			textViewUserText.append(" (").append(mStringUserProtected).append(')');
		}
		holder.textViewUser.setText(textViewUserText);
		holder.textViewText.setText(status.getText());
		
		StringBuilder textViewDetailText = new StringBuilder(status.getCreatedAt().toLocaleString());
		// A source wrapped in an anchor tag is cut to the text between the first '>' and the last
		// '<', so <a href=x>Web</a> gives Web. Any other source is shown as it is.
		if(status.getSource().startsWith("<a") && status.getSource().endsWith("</a>")) {
			textViewDetailText.append(mStringBeforeSource)
			.append(status.getSource().substring(status.getSource().indexOf(">")+1, status.getSource().lastIndexOf("<")))
			.append(mStringAfterSource);
		}
		else {
			textViewDetailText.append(mStringBeforeSource)
			.append(status.getSource())
			.append(mStringAfterSource);
		}
		
		// Reply target and retweeter are appended only when present, after the time and source.
		if(status.getInReplyToScreenName() != null) {
			textViewDetailText.append(mStringBeforeReplyTo)
			.append(status.getInReplyToScreenName())
			.append(mStringAfterReplyTo);
		}
		
		if(status.isRetweet() == true) {
			textViewDetailText.append(mStringBeforeRetweetedBy)
			.append(status.getUser().getScreenName())
			.append(mStringAfterRetweetedBy);
		}
		
		holder.textViewDetail.setText(textViewDetailText);
		
		// The reset is needed because recycled views may carry another row's highlight. The first
		// mention whose id equals mUserId turns the row dark gray.
		convertView.setBackgroundColor(Color.TRANSPARENT);
		if(mUserId != null) {
			UserMentionEntity[] userMentionEntities = status.getUserMentionEntities();
			if(userMentionEntities != null) {
				for(UserMentionEntity entity : userMentionEntities) {
					if(entity.getId() == mUserId) {
						convertView.setBackgroundColor(Color.DKGRAY);
						break;
					}
				}
			}
		}
		
		return convertView;
	}
	
	public void addStatus(Status status) {
		mStatuses.add(status);
		notifyDataSetChanged();
	}
	
	/**
	 * Index must lie in 0..size. With autoRemove, only the one element at index 40 is dropped, so
	 * inserting at 0 into 40 statuses gives 41 and removes the old last one.
	 */
	public void addStatus(int index, Status status, boolean autoRemove) {
		mStatuses.add(index, status);
		if(autoRemove == true && mStatuses.size() > mCutSize) {
			mStatuses.remove(mCutSize);
		}
		notifyDataSetChanged();
	}
	
	public void addStatuses(List<Status> statuses) {
		mStatuses.addAll(statuses);
		notifyDataSetChanged();
	}
	
	public void addStatuses(int index, List<Status> statuses, boolean autoRemove) {
		mStatuses.addAll(index, statuses);
		if(autoRemove == true && mStatuses.size() > mCutSize) {
			// Trimming starts at 40 or just past the inserted block, whichever is later, so
			// inserted statuses survive. Inserting 10 at 0 into 40 gives start 40 and removes 10;
			// inserting 50 at 0 into 40 gives start 50 and keeps all 50.
			int start = Math.max(mCutSize, statuses.size()+index);
			int remove = mStatuses.size()-start;
			// Removing at the same start each time takes the element that shifted into it,
			// clearing the tail.
			for(int i=1;i<=remove;++i) {
				mStatuses.remove(start);
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the whole list with one status; the notify in addStatus also reports the clear.
	 */
	public void setStatus(Status status) {
		mStatuses.clear();
		addStatus(status);
	}
	
	public void setStatuses(List<Status> statuses) {
		mStatuses.clear();
		addStatuses(statuses);
	}
	
}
