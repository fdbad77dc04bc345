/*
 * Shows a paged list of users from one of three sources picked by the "type" intent extra: likes
 * of an item, members of a group or members of a chat. onCreate builds the list with a footer
 * spinner and a central progress bar, wires an image loader for each user's photo, then calls
 * loadData. Loading stays one page ahead: a normal fetch shows up to 50 users and buffers the rest
 * in preloadedUsers. Reaching the last row moves that buffer into view and starts fetching the
 * next page. Subclasses replace getAdapter, loadData or onItemClick to reuse this list.
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.GroupsGetMembers;
import com.syvitix.android.api.LikesGetList;
import com.syvitix.android.api.MessagesGetChatUsers;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Vector;

public class UserListActivity extends CustomTitleActivity implements
		ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener {
	/**
	 * Values of the "type" extra; a missing extra reads as 0, which selects the likes list.
	 */
	public static int TYPE_LIKES=0;
	public static int TYPE_GROUP_MEMBERS=1;
	public static int TYPE_CHAT_MEMBERS=2;
	protected FrameLayout contentView, footerView;
	protected ProgressBar progress;
	protected ListImageLoaderWrapper imgLoader;
	protected RefreshableListView list;
	/**
	 * users backs the adapter, while preloadedUsers holds fetched rows that are not shown yet.
	 */
	protected Vector<UserProfile> users=new Vector<UserProfile>(), preloadedUsers=new Vector<UserProfile>();
	/**
	 * dataLoading blocks overlapping requests, preloading sends a fetch's results into the buffer,
	 * and preloadOnReady asks for another preload once the current fetch returns.
	 */
	protected boolean dataLoading=false, moreAvailable=false, preloading=false, preloadOnReady=false;
	private int type;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		contentView = new FrameLayout(this);
		if(getIntent().hasExtra("title"))
			setTitle(getIntent().getStringExtra("title"));
		setContentView(contentView);
		footerView = new FrameLayout(this);
		ProgressBar pb=new ProgressBar(this);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(View.GONE);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);

		list = new RefreshableListView(this);
		// Set as the scroll listener below; it loads photos for visible rows and reports back
		// through this activity's listener methods.
		imgLoader = new ListImageLoaderWrapper(new UserPhotosAdapter(), list, this);

		// The footer is added before setAdapter, so list.getAdapter() later returns a
		// HeaderViewListAdapter wrapper, which updateList unwraps.
		list.addFooterView(footerView, null, false);
		list.setAdapter(getAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(imgLoader);
		list.setRefreshEnabled(false);
		list.setOnItemClickListener(this);
		contentView.addView(list);
		
		progress = new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		progress.setVisibility(View.VISIBLE);
		contentView.addView(progress);
		type=getIntent().getIntExtra("type", 0);
		loadData();
	}
	
	/**
	 * Called from onCreate before the adapter is set, so an override may add header views here.
	 */
	protected ListAdapter getAdapter(){
		return new UserListAdapter();
	}
	
	/**
	 * Called when the last row is reached. A running preload becomes a normal load: preloading is
	 * cleared and preloadOnReady set, so its rows go straight on screen and another preload
	 * follows. Otherwise buffered rows are shown and a new preload starts, or a normal load runs.
	 * Other loads in flight, or moreAvailable being false, make it ignore the event.
	 */
	public void onScrolledToLastItem() {
		if(dataLoading && !preloading)
			return;
		if(!moreAvailable)
			return;
		if(preloading){
			preloading=false;
			preloadOnReady=true;
			return;
		}
		if(preloadedUsers.size()>0){
			users.addAll(preloadedUsers);
			updateList();
			preloadedUsers.clear();
			preloading=true;
			loadData();
		}else{
			loadData();
		}
	}
	
	public void loadData(){
		if(dataLoading) 
			return;
		dataLoading=true;
		if(type==TYPE_LIKES){
			// The offset is users.size(). A preload asks for 50 rows, and a normal load asks for
			// 100, of which 50 are shown and the rest buffered.
			new LikesGetList(getIntent().getIntExtra("ltype", 0), getIntent().getIntExtra("oid", 0), getIntent().getIntExtra("item_id", 0), users.size(), preloading?50:100).setCallback(new LikesGetList.Callback(){
				public void success(int count, Vector<UserProfile> _users) {
					dataLoading=false;
					if(preloading)
						preloadedUsers.addAll(_users);
					else{
						// Example: 100 rows give 50 shown and 50 buffered, while 30 rows are all
						// shown.
						if(_users.size()>50){
							users.addAll(_users.subList(0, 50));
							preloadedUsers.addAll(_users.subList(50, _users.size()));
						}else
							users.addAll(_users);
					}
					preloading=false;
					// Set when the last row was reached during a preload; the next preload starts
					// only after this batch's flags have been cleared.
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					// The footer spinner stays visible only while fewer users are shown than the
					// server's total count.
					moreAvailable=users.size()<count;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable?View.VISIBLE:View.GONE);
				}
				public void fail(int ecode, String emsg) {
					onLoadFailed(emsg);
				}
			}).exec(this);
		}
		if(type==TYPE_GROUP_MEMBERS){
			// Same flow as the likes list, except that preloads also ask for 100 rows.
			new GroupsGetMembers(getIntent().getIntExtra("gid", 0), users.size(), 100).setCallback(new GroupsGetMembers.Callback(){
				public void success(int count, Vector<UserProfile> _users) {
					dataLoading=false;
					if(preloading)
						preloadedUsers.addAll(_users);
					else{
						if(_users.size()>50){
							users.addAll(_users.subList(0, 50));
							preloadedUsers.addAll(_users.subList(50, _users.size()));
						}else
							users.addAll(_users);
					}
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=users.size()<count;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable?View.VISIBLE:View.GONE);
				}
				public void fail(int ecode, String emsg) {
					onLoadFailed(emsg);
				}
			}).exec(this);
		}
		if(type==TYPE_CHAT_MEMBERS){
			// This call takes no offset and returns the whole chat list each time.
			new MessagesGetChatUsers(getIntent().getIntExtra("chat_id", 0)).setCallback(new MessagesGetChatUsers.Callback(){
				public void success(int count, Vector<UserProfile> _users) {
					dataLoading=false;
					// Drops the rows already held. With 50 shown and 50 buffered, a response of
					// 120 keeps its last 20, and Math.min keeps the start index within range.
					_users=new Vector<UserProfile>(_users.subList(Math.min(users.size()+preloadedUsers.size(), _users.size()), _users.size()));
					if(preloading)
						preloadedUsers.addAll(_users);
					else{
						if(_users.size()>50){
							users.addAll(_users.subList(0, 50));
							preloadedUsers.addAll(_users.subList(50, _users.size()));
						}else
							users.addAll(_users);
					}
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=users.size()<count;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable?View.VISIBLE:View.GONE);
				}
				public void fail(int ecode, String emsg) {
					onLoadFailed(emsg);
				}
			}).exec(this);
		}
	}

	/**
	 * Clears all loading flags so a later scroll can try again; the UI changes are posted to the
	 * UI thread.
	 */
	private void onLoadFailed(final String emsg){
		dataLoading=false;
		preloading=false;
		preloadOnReady=false;
		runOnUiThread(new Runnable(){
			public void run(){
				progress.setVisibility(View.GONE);
				footerView.getChildAt(0).setVisibility(View.GONE);
				Toast.makeText(UserListActivity.this, emsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void onScrollStarted() {
	}

	public void onScrollStopped() {
	}
	
	/**
	 * Posted to the UI thread so load callbacks may call it; unwraps the footer wrapper to reach
	 * the real adapter.
	 */
	public void updateList() {
		runOnUiThread(new Runnable() {
			public void run() {
				((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter())
						.getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		// List positions include header rows, so those are subtracted to index users.
		pos-=list.getHeaderViewsCount();
		Intent intent = new Intent(UserListActivity.this, WallActivity.class);
		intent.putExtra("wall_id", users.get(pos).uid);
		startActivity(intent);
	}
	
	protected class UserListAdapter extends BaseAdapter {

		/**
		 * Fonts and colors are set up once when a view is inflated, while name, online mark and
		 * photo are rebound each time.
		 */
		public View getView(int pos, View cv, ViewGroup parent) {
			if(cv==null){
				cv = View.inflate(UserListActivity.this, R.layout.friend_list_item, null);
				cv.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, Global.scale(58f)));
				cv.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(cv);
				((TextView)cv.findViewById(R.id.flist_item_text)).setTypeface(Global.boldFont);
				((TextView)cv.findViewById(R.id.flist_item_text)).setTextColor(getResources()
						.getColorStateList(R.color.link));
			}
			UserProfile p=users.get(pos);
			((TextView) cv.findViewById(R.id.flist_item_text)).setText(p.fullName);
			cv.findViewById(R.id.flist_item_online).setVisibility(p.online?View.VISIBLE:View.GONE);
			if(imgLoader.isAlreadyLoaded(p.photo)){
				((ImageView)cv.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(p.photo));
			}else
				((ImageView)cv.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			return cv;
		}
		
		public Object getItem(int pos) {
			return null;
		}
		public long getItemId(int pos) {
			return pos;
		}
		
		public int getCount() {
			return users.size();
		}
	}
	
	/**
	 * Tells the image loader that each user has exactly one image, the photo URL.
	 */
	private class UserPhotosAdapter extends ListImageLoaderAdapter {
		@Override
		public int getItemCount() {
			return users.size();
		}
		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}
		@Override
		public String getImageURL(int item, int image) {
			return users.get(item).photo;
		}
		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// Example: with one header, item 4 is list position 5, and if the first visible
			// position is 3 it is child 2. Rows off screen are skipped, since getView picks up
			// loaded bitmaps through isAlreadyLoaded.
			item+=list.getHeaderViewsCount();
			if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition()) return;
			final View v=list.getChildAt(item-list.getFirstVisiblePosition());
			// The view is looked up on the calling thread, but the bitmap is set on the UI thread.
			runOnUiThread(new Runnable(){
				public void run(){
					if(v!=null){
						View vv=v.findViewById(R.id.flist_item_photo);
						if(vv!=null){
							((ImageView)vv).setImageBitmap(bitmap);
						}
					}
				}
			});
		}
	}
}
