/*
 * Hosts three swipeable pages in a custom pager with a title indicator: notifications, the news
 * feed, and a second feed view in comments mode. It opens on the middle feed page. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, keeps both feed views and their
 * two caches in step when posts are added, deleted or updated, and can make the feed reload from
 * cache. The notifications and comments pages load lazily the first time the pager settles on
 * them. Showing the notifications page marks notifications as viewed through an API call that
 * zeroes the unread count and the tab badge.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitix.android.api.NotificationsMarkAsViewed;
import com.syvitix.android.cache.NewsfeedCache;
import com.syvitix.android.cache.NewsfeedCommentsCache;
import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

public class NewsfeedActivity extends CustomTitleActivity implements ViewPager.OnPageChangeListener{
	/**
	 * Assigned at the very start of onCreate, so it points to the most recently created instance;
	 * nothing here clears it.
	 */
	public static NewsfeedActivity sharedInstance;
	
	private NewsView newsView;
	private NewsView commentsView;
	private NotificationsView notificationsView;
	private ViewPager pager;
	private ViewPagerIndicator indicator;
	
	/**
	 * commentsLoaded and repliesLoaded are set the first time the pager comes to rest on page 2 or
	 * page 0, so each of those pages starts its initial load only once per activity.
	 */
	private boolean newsLoaded=false, commentsLoaded=false, repliesLoaded=false;
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			if("com.syvitix.android.NEW_POST_ADDED".equals(intent.getAction())){
				NewsEntry e=intent.getParcelableExtra("entry");
				// Only two kinds of post are prepended: the current user's own posts, and posts
				// whose negative owner is also the author. Any other new post is ignored.
				if(e.ownerID==Global.uid || (e.ownerID<0 && e.ownerID==e.userID)){
					newsView.prepend(e);
					NewsfeedCache.add(e, NewsfeedActivity.this);
				}
			}
			if("com.syvitix.android.POST_DELETED".equals(intent.getAction())){
				// Missing extras default to 0. A deletion is applied to both visible views and to
				// both caches.
				newsView.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
				commentsView.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
				NewsfeedCache.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), NewsfeedActivity.this);
				NewsfeedCommentsCache.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), NewsfeedActivity.this);
			}
			if("com.syvitix.android.POST_UPDATED".equals(intent.getAction())){
				// The views get likes, comments and liked; the cache updates below also store the
				// retweeted flag, which the views do not take.
				newsView.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
				commentsView.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
				NewsfeedCache.update(NewsfeedActivity.this, intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
				NewsfeedCommentsCache.update(NewsfeedActivity.this, intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
			}
			// Only the news view reloads from cache; the comments view is left as it is.
			if(ACTION_RELOAD_FROM_CACHE.equals(intent.getAction()))
				newsView.reloadFromCache();
		}
	};
	public static final String ACTION_RELOAD_FROM_CACHE="com.syvitix.android.RELOAD_FROM_CACHE";
	/**
	 * Measured in seconds (86400 is one day) and compared in onCreate against the seconds elapsed
	 * since the cache was last updated.
	 */
	public static final int FULL_RELOAD_TIME=86400;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        sharedInstance=this;
    	super.onCreate(savedInstanceState);
    	
    	newsView=new NewsView(this);
    	commentsView=new NewsView(this);
    	commentsView.setCommentsMode(true);
    	notificationsView=new NotificationsView(this);
    	
    	pager=new ViewPager(this);
    	indicator=new ViewPagerIndicator(this, pager);
    	// Title order must match the adapter positions: 0 is replies (the notifications view), 1
    	// is the news feed and 2 is comments.
    	indicator.setTitles(new String[]{getResources().getString(R.string.replies), getResources().getString(R.string.newsfeed), getResources().getString(R.string.comments)});
    	// The pager reports page changes to the indicator, which forwards them to this activity;
    	// onPageScrollStateChanged therefore arrives by way of the indicator.
    	pager.setOnPageChangeListener(indicator);
    	indicator.setOnPageChangeListener(this);
    	pager.setAdapter(new NewsPagesAdapter());
    	// The pager jumps to the feed page without animation, and the indicator is then told
    	// directly that page 1 is showing, so its position matches the starting page.
    	pager.setCurrentItem(1, false);
    	indicator.onPageScrolled(1, 0, 0);
    	
    	LinearLayout cont=new LinearLayout(this);
    	cont.setOrientation(LinearLayout.VERTICAL);
    	cont.addView(indicator);
    	cont.addView(pager);
    	setContentView(cont);
    	
    	IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.NEW_POST_ADDED");
		filter.addAction("com.syvitix.android.POST_DELETED");
		filter.addAction("com.syvitix.android.POST_UPDATED");
		filter.addAction(ACTION_RELOAD_FROM_CACHE);
		// The receiver stays registered until onDestroy, so broadcasts are handled even while the
		// activity is paused.
		registerReceiver(receiver, filter);
		
		ImageView btn1=new ImageView(this);
        btn1.setImageResource(R.drawable.ic_btn_write);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        lp.gravity=Gravity.CENTER_VERTICAL;
        lp.rightMargin=Global.scale(3);
        btn1.setLayoutParams(lp);
        btn1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent=new Intent(NewsfeedActivity.this, NewPostActivity.class);
				startActivity(intent);
			}
        });
	    addViewAtRight(btn1);
	    
        ImageView btn2=new ImageView(this);
        btn2.setImageResource(R.drawable.ic_btn_photo);
        lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        lp.gravity=Gravity.CENTER_VERTICAL;
        lp.leftMargin=Global.scale(3);
        btn2.setLayoutParams(lp);
        btn2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showPhotoDialog();
			}
        });
	    addViewAtLeft(btn2);
	    
		// A refresh runs only if the refreshOnOpen preference (default true) is set and the cache
		// holds entries. The argument is true when the cache is under a day old. For example, with
		// now at 1,000,000 s and the update at 950,000 s, 50,000 < 86,400 gives true; with the
		// update at 900,000 s, 100,000 gives false.
		if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("refreshOnOpen", true) && NewsfeedCache.hasEntries(this)){
			newsView.refresh((System.currentTimeMillis()/1000L-NewsfeedCache.getUpdateTime(this))<FULL_RELOAD_TIME);
		}
    }
    
    private void showPhotoDialog(){
    	PackageManager pm=getPackageManager();
    	// The choice dialog is shown on SDK levels below 5 or when the device reports a camera.
    	// Otherwise the activity opens straight with qp=2.
    	if(Integer.parseInt(Build.VERSION.SDK)<5 || Global.hasSysFeature(pm, "android.hardware.camera")){
    		new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
	
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(NewsfeedActivity.this, NewPostActivity.class);
					// The menu index is sent as qp plus one, so the first item gives 1 and the
					// second gives 2. The no-camera branch's qp=2 therefore equals picking the
					// second item.
					intent.putExtra("qp", which+1);
					startActivity(intent);
				}
    		}).setTitle(R.string.add_photo_title).show();
    	}else{
    		Intent intent=new Intent(this, NewPostActivity.class);
    		intent.putExtra("qp", 2);
    		startActivity(intent);
    	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    }
    
    public void loadData(){
    	newsView.loadData(false);
    }
    
    public void onResume(){
    	super.onResume();
    	newsView.onResume();
    	commentsView.onResume();
    	notificationsView.onResume();

    	// When resuming on the notifications page, a check runs after 1000 ms; if unread
    	// notifications remain, they are marked viewed and the list is refreshed.
    	if(pager.getCurrentPage()==0){
			notificationsView.postDelayed(new Runnable(){
				public void run() {
					if(LongPollService.numNotifications>0){
						markNotificationsAsRead();
						notificationsView.refresh();
					}
				}
			}, 1000);
		}
    }
    
    public void onPause(){
    	super.onPause();
    	newsView.onPause();
    	commentsView.onPause();
    	notificationsView.onPause();
    }
    
    /**
     * On success the shared unread count is zeroed and badge 0 of MainActivity is cleared, if that
     * activity exists. On failure nothing changes, so the count stays positive and a later visit
     * tries again.
     */
    public void markNotificationsAsRead(){
    	(new NotificationsMarkAsViewed()).setCallback(new NotificationsMarkAsViewed.Callback(){
			public void success() {
				LongPollService.numNotifications=0;
				if(MainActivity.lastInstance!=null)
					MainActivity.lastInstance.setTabBadge(0, 0);
			}
			public void fail(int ecode, String emsg) {
			}
    	}).exec(this);
    }

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	public void onPageSelected(int position) {
	}
	public void onPageScrollStateChanged(int state) {
		// 0 = idle
		if(state==0){
			if(pager.getCurrentPage()==2){
				if(!commentsLoaded){
					commentsView.loadData(false);
					commentsLoaded=true;
				}
			}
			if(pager.getCurrentPage()==0){
				if(!repliesLoaded){
					// The notifications list is loaded only if it is empty, but the flag is set
					// either way, so this check happens once.
					if(notificationsView.getCount()==0)
						notificationsView.loadData(true);
					repliesLoaded=true;
				}
				// Each time the pager settles on the notifications page with unread notifications,
				// the list refreshes and they are marked viewed.
				if(LongPollService.numNotifications>0){
					notificationsView.refresh();
					markNotificationsAsRead();
				}
			}
		}
		// 1 = dragging
		if(state==1){
			// Starting a drag clears any selection in both feed views.
			newsView.deselectAll();
			commentsView.deselectAll();
		}
	}
	
	/**
	 * A fixed three-page adapter that reuses the same three view instances. It adds a page's view
	 * to the container on instantiation and removes it on destroy, and it saves no state.
	 */
	private class NewsPagesAdapter extends PagerAdapter{

		public int getCount() {
			return 3;
		}

		public void startUpdate(View container) {
		}

		public Object instantiateItem(View container, int position) {
			View v=null;
			switch(position){
			case 0:
				v=notificationsView;
				break;
			case 1:
				v=newsView;
				break;
			case 2:
				v=commentsView;
				break;
			}
			// A position outside 0 to 2 adds nothing and returns null.
			if(v!=null)
				((ViewGroup)container).addView(v);
			return v;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewGroup)container).removeView((View)object);
		}

		public void finishUpdate(View container) {
		}

		public boolean isViewFromObject(View view, Object object) {
			// Page objects are the views themselves, so reference identity is enough.
			return view==(View)object;
		}

		public Parcelable saveState() {
			return null;
		}
		public void restoreState(Parcelable s, ClassLoader loader){}
		
	}
}
