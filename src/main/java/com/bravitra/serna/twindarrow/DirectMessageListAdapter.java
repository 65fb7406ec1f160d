/*
 * Backs a list view of direct messages held in memory in insertion order. Each row shows the
 * sender's screen name, the text, the creation time and the sender's profile picture. Rows reuse
 * their views through a ViewHolder stored in each view's tag. Pictures come from a map keyed by
 * user id, which background threads fill by calling StaticFunctions.saveInternetImage. The
 * insertion methods can trim the list to a cut size of 40, and every mutator ends in
 * notifyDataSetChanged.
 */
package com.bravitra.serna.twindarrow;

import android.content.Context;
import android.graphics.Bitmap;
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

import twitter4j.DirectMessage;
import twitter4j.User;

public class DirectMessageListAdapter extends BaseAdapter {
	
	private ArrayList<DirectMessage> mDirectMessages;
	/**
	 * Maps a sender id to a picture. An entry whose value is null still counts as present, so that
	 * sender's row shows no picture and no new download starts.
	 */
	private Map<Integer, Bitmap> mProfileImages;
	private LayoutInflater mLayoutInflater;
	
	/**
	 * Upper bound used only by the index-taking insert methods when autoRemove is true.
	 */
	private int mCutSize;
	
	private Context mContext;
	
	public static class ViewHolder {
		ImageView imageView;
		TextView textViewUser;
		TextView textViewText;
		TextView textViewDetail;
	}
	
	public DirectMessageListAdapter(Context context, Map<Integer, Bitmap> profileImageHashMap) {
		mCutSize = 40;
		mContext = context;
		mDirectMessages = new ArrayList<DirectMessage>();
		// With no map given, a new synchronized one is made, because download threads write to it
		// while getView reads it.
		if(profileImageHashMap == null) {
			mProfileImages = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
		} else {
			mProfileImages = profileImageHashMap;
		}
		mLayoutInflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return mDirectMessages.size();
	}

	public Object getItem(int position) {
		return mDirectMessages.get(position);
	}

	public long getItemId(int position) {
		return mDirectMessages.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A null convertView means there is no recycled row, so one is inflated and its child
		// views are looked up once and kept in the tag.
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
		
		DirectMessage directMessage = mDirectMessages.get(position);
		
		User user = directMessage.getSender();
		
		// The recycled image view is cleared first so it doesn't keep another sender's picture.
		// The row is not refreshed when the thread finishes; the picture appears the next time
		// this position is drawn.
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

		holder.textViewUser.setText(user.getScreenName());
		holder.textViewText.setText(directMessage.getText());
		holder.textViewDetail.setText(directMessage.getCreatedAt().toLocaleString());
		
		return convertView;
	}
	
	public void addDirectMessage(DirectMessage directMessage) {
		mDirectMessages.add(directMessage);
		notifyDataSetChanged();
	}
	
	/**
	 * Index must lie in 0..size. With autoRemove, only the element at index 40 is dropped, so
	 * inserting at 0 into 40 messages gives 41 and removes the old last one.
	 */
	public void addDirectMessage(int index, DirectMessage directMessage, boolean autoRemove) {
		mDirectMessages.add(index, directMessage);
		if(autoRemove == true && mDirectMessages.size() > mCutSize) {
			mDirectMessages.remove(mCutSize);
		}
		notifyDataSetChanged();
	}
	
	public void addDirectMessages(List<DirectMessage> directMessages) {
		mDirectMessages.addAll(directMessages);
		notifyDataSetChanged();
	}
	
	public void addDirectMessages(int index, List<DirectMessage> directMessages, boolean autoRemove) {
		mDirectMessages.addAll(index, directMessages);
		if(autoRemove == true && mDirectMessages.size() > mCutSize) {
			// Trimming starts at 40 or just after the inserted block, whichever is later, so new
			// messages are never cut. Inserting 10 at 0 into 40 gives start 40 and removes 10;
			// inserting 50 at 0 gives start 50 and keeps all 50.
			int start = Math.max(mCutSize, directMessages.size()+index);
			int remove = mDirectMessages.size()-start;
			// Each removal at the same start takes the element that shifted into it, clearing the
			// tail.
			for(int i=1;i<=remove;++i) {
				mDirectMessages.remove(start);
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void setDirectMessage(DirectMessage directMessage) {
		mDirectMessages.clear();
		addDirectMessage(directMessage);
	}
	
	public void setDirectMessages(List<DirectMessage> directMessages) {
		mDirectMessages.clear();
		addDirectMessages(directMessages);
	}
	
}
