/*
 * Shows a friend list for the signed-in user or for the user in the "uid" extra, either as mutual
 * friends only or in a select mode that returns the picked profile. Mutual lists use one
 * FriendListView as the whole screen; otherwise a ViewPager with an indicator holds the pages,
 * plus a requests page for the user's own list outside select mode. The own list is first drawn
 * from Global.friends or FriendsCache by update(), while loadFriendList() fetches from the server
 * and, for the own list, rewrites Global.friends, Global.friendHints and the cache.
 * ACTION_FRIEND_LIST_CHANGED broadcasts, received only for the own list, redraw from those shared
 * globals.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsGet;
import com.syvitix.android.cache.FriendsCache;
import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.Vector;

public class FriendsActivity extends CustomTitleActivity implements FriendListView.OnSelectListener{
	FriendListView allFriendsView;
	FriendListView onlineFriendsView;
	FriendRequestsView reqsView;
	boolean mutual, requestsLoaded=false;
	int userID;
	LinearLayout titleButtons;
	TitleBarButton tBtn1, tBtn2;
	TextView numView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A uid of 0 and a uid equal to Global.uid both mean the signed-in user's own list; the
		// same test recurs throughout.
		userID=getIntent().getIntExtra("uid", 0);
		mutual=getIntent().getBooleanExtra("mutual", false);
		if(mutual)
			setTitle(R.string.mutual_friends);
		allFriendsView=new FriendListView(this);
		// Mutual lists have no online page, so onlineFriendsView stays null in that mode.
		if(!mutual)
			onlineFriendsView=new FriendListView(this);

		ViewPager pager=null;
		ViewPagerIndicator indicator=null;
		if(!mutual){
			LinearLayout vg=new LinearLayout(this);
			pager=new ViewPager(this);
			pager.setAdapter(new FriendsPagesAdapter());
			indicator=new ViewPagerIndicator(this, pager);
			pager.setOnPageChangeListener(indicator);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			indicator.setLayoutParams(lp);
			vg.setOrientation(LinearLayout.VERTICAL);
			vg.addView(indicator);
			vg.addView(pager);
			setContentView(vg);
		}else{
			setContentView(allFriendsView);
		}

		if(!mutual){
			// Own list: what is already known is shown before any network call. Existing
			// Global.friends are drawn directly, the list is drawn even when empty if
			// realFriendCount is not -1, and otherwise FriendsCache, if it has entries, seeds
			// Global.friends and friendHints.
			if(userID==0 || userID==Global.uid){
				Log.i("vk", "realFriendCount="+Global.realFriendCount);
				if(Global.friends==null){
					Global.friends=new Vector<UserProfile>();
				}
				if(Global.friends.size()>0)
					update();
				else if(Global.realFriendCount!=-1){
					Log.e("vk", "!!!!!!!!!!");
					update();
				}else if(FriendsCache.hasEntries(this)){
					UserProfile[] _cachedList=FriendsCache.get(this);
					// friendHints takes each cached uid in cache order; update() later reads its
					// first five entries as hints.
					Global.friendHints=new int[_cachedList.length];
					int i=0;
					for(UserProfile _p:_cachedList){
						Global.friends.add(_p);
						Global.friendHints[i]=_p.uid;
						i++;
					}
					update();
				}
				// getCount reads reqsView, so creating it here raises the page count from two to
				// three; the requests page sits at index 0, so the pager opens on index 1 and the
				// indicator is moved there.
				if(!getIntent().getBooleanExtra("select", false)){
					reqsView=new FriendRequestsView(this);
					indicator.setTitles(new String[]{getResources().getString(R.string.friend_requests), getResources().getString(R.string.all_friends), getResources().getString(R.string.friends_online)});
					pager.setCurrentItem(1, false);
					indicator.onPageScrolled(1, 0, 0);
				}else{
					indicator.setTitles(new String[]{getResources().getString(R.string.all_friends), getResources().getString(R.string.friends_online)});
				}
				indicator.setOnPageChangeListener(pageListener);
			}else{
				// Another user's list: global search is turned off and the list is fetched from
				// the server at once.
				allFriendsView.enableGlobalSearch(false);
				if(onlineFriendsView!=null)
					onlineFriendsView.enableGlobalSearch(false);
				loadFriendList();
				indicator.setTitles(new String[]{getResources().getString(R.string.all_friends), getResources().getString(R.string.friends_online)});
			}
		}else{
			loadFriendList();
		}
		allFriendsView.setOnSelectListener(this);
		if(onlineFriendsView!=null)
			onlineFriendsView.setOnSelectListener(this);
		if(getIntent().getBooleanExtra("select", false)){
			allFriendsView.setSelectMode(true);
			if(onlineFriendsView!=null)
				onlineFriendsView.setSelectMode(true);
		}
		// The receiver is registered only for the own list; onDestroy repeats this test so it
		// unregisters only in that case.
		if(userID==0 || userID==Global.uid){
			IntentFilter filter=new IntentFilter();
			filter.addAction(ACTION_FRIEND_LIST_CHANGED);
			registerReceiver(receiver, filter);
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		if(userID==0 || userID==Global.uid)
			unregisterReceiver(receiver);
	}
	
	private void loadFriendList(){
		FriendsGet fget=new FriendsGet(userID, mutual);
		// The own list is requested in hint order, which friendHints records below.
		if(userID==Global.uid || userID==0)
			fget.param("order", "hints");
		fget.setCallback(new FriendsGet.Callback(){
			public void success(UserProfile[] list) {
				Vector<UserProfile> flist=new Vector<UserProfile>();
				for(UserProfile u:list){
					flist.add(u);
				}
				allFriendsView.setList(flist, false);
				if(!mutual){
					onlineFriendsView.setList(flist, true);
				}
				
				// Each old friend is matched to the new list by uid: a match that is not equal
				// goes to changed, no match goes to removed. Example: old uids [1,2,3] and new
				// [1,3',4] give changed [3'] and removed [2]; uid 4 lands in neither list, while
				// the whole new list still replaces Global.friends.
				if(userID==Global.uid || userID==0){
					ArrayList<UserProfile> changed=new ArrayList<UserProfile>();
					ArrayList<Integer> removed=new ArrayList<Integer>();
					for(UserProfile p:Global.friends){
						boolean found=false;
						for(UserProfile n:flist){
							if(p.uid==n.uid){
								if(!n.equals(p))
									changed.add(n);
								found=true;
								break;
							}
						}
						if(!found)
							removed.add(p.uid);
					}
					Global.friends=flist;
					// friendHints is filled from flist before Global.sortFriendList() runs, so it
					// keeps flist's order as received.
					Global.friendHints=new int[flist.size()];
					for(int i=0;i<flist.size();i++)
						Global.friendHints[i]=flist.elementAt(i).uid;
					FriendsCache.update(changed, removed, FriendsActivity.this);
					Global.sortFriendList();
				}
				allFriendsView.refreshDone();
				if(!mutual)
					onlineFriendsView.refreshDone();
			}
			
			// On failure only a short error toast is shown; the lists keep their previous
			// contents.
			public void fail(int ecode, String emsg) {
				Toast.makeText(getApplicationContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	private void refresh(){
		loadFriendList();
	}
	
	public void onListLoaded(){
		update();
	}
	
	private void update(){
		// runOnUiThread makes the view work run on the UI thread whichever thread calls update().
		runOnUiThread(new Runnable(){
			public void run(){
				// friendListSort values 2, 0 and 1 map to highlight modes 0, 1 and 2; any other
				// value leaves the mode unchanged.
				if(MainActivity.friendListSort==2){
					allFriendsView.setHighlightMode(0);
					onlineFriendsView.setHighlightMode(0);
				}		
				if(MainActivity.friendListSort==0){
					allFriendsView.setHighlightMode(1);
					onlineFriendsView.setHighlightMode(1);
				}
				if(MainActivity.friendListSort==1){
					allFriendsView.setHighlightMode(2);
					onlineFriendsView.setHighlightMode(2);
				}		
				allFriendsView.setList(Global.friends, false);
				onlineFriendsView.setList(Global.friends, true);
				// For sorts 0 and 1, the first five friendHints uids at most are looked up in
				// Global.friends, and uids not found are skipped. Example: friendHints [7,9,3]
				// with no friend 9 gives hints for 7 and 3.
				if(MainActivity.friendListSort==0 || MainActivity.friendListSort==1){
					Vector<UserProfile> hints=new Vector<UserProfile>();
					// A null friendHints becomes an empty array, which yields an empty hint list.
					if(Global.friendHints==null)
						Global.friendHints=new int[0];
					for(int i=0;i<Math.min(5, Global.friendHints.length);i++){
						for(UserProfile usr:Global.friends){
							if(usr.uid==Global.friendHints[i]){
								hints.add(usr);
								break;
							}
						}
					}
					allFriendsView.setFirstHints(hints);
				}else{
					allFriendsView.setFirstHints(null);
				}				
			}
		});
	}
	
	private ViewPager.OnPageChangeListener pageListener=new ViewPager.OnPageChangeListener(){
		public void onPageSelected(int idx){
			// Requests load on reaching page 0 only while the reqs array is still empty.
			if(idx==0 && reqsView!=null && reqsView.reqs.length==0)
				reqsView.loadData();
		}
		public void onPageScrolled(int idx, float partial, int offset) {}
		public void onPageScrollStateChanged(int state) {}
	};
	
	/**
	 * The picked profile goes back under the "profile" extra with RESULT_OK, and the screen
	 * closes.
	 */
	public void onSelect(UserProfile user){
		Intent res=new Intent();
		res.putExtra("profile", user);
		setResult(RESULT_OK, res);
		finish();
	}

	/**
	 * A refresh from either list view always fetches from the server through loadFriendList.
	 */
	public void onRefresh(){
		refresh();
	}

	/**
	 * Pause and resume reach every page view that exists.
	 */
	public void onPause(){
		super.onPause();
		allFriendsView.onPause();
		if(onlineFriendsView!=null)
			onlineFriendsView.onPause();
		if(reqsView!=null)
			reqsView.onPause();
	}

	public void onResume(){
		super.onResume();
		allFriendsView.onResume();
		if(onlineFriendsView!=null)
			onlineFriendsView.onResume();
		if(reqsView!=null)
			reqsView.onResume();
	}
	
	private class FriendsPagesAdapter extends PagerAdapter{
		public int getCount(){
			// Two pages without a requests view, three with it; this count must match the
			// positions instantiateItem handles.
			return reqsView==null ? 2 : 3;
		}
		public boolean isViewFromObject(View view, Object object) {
			return view==(View)object;
		}
		public void startUpdate(View container) {}
		/**
		 * An unhandled position leaves view null, so nothing is added and null is returned.
		 */
		public Object instantiateItem(View container, int position){
			View view=null;
			// Another user's list or select mode: all/online pages; own list: requests/all/online
			if((userID!=0 && userID!=Global.uid) || getIntent().getBooleanExtra("select", false)){
				switch(position){
				case 0:
					view=allFriendsView;
					break;
				case 1:
					view=onlineFriendsView;
					break;
				}
			}else{
				switch(position){
				case 0:
					view=reqsView;
					break;
				case 1:
					// The own list's middle page is a new LegacyFriendsView each time it is
					// instantiated, not allFriendsView.
					view=new LegacyFriendsView(FriendsActivity.this);
					break;
				case 2:
					view=onlineFriendsView;
					break;
				}
				
			}
			if(view!=null)
				((ViewGroup)container).addView(view);
			return view;
		}
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup)container).removeView((View)object);
		}
		public void finishUpdate(View container) {}
		public void restoreState(Parcelable ss, ClassLoader l) {}
		public Parcelable saveState() {
			return null;
		}
	}

	public static final String ACTION_FRIEND_LIST_CHANGED="com.syvitix.android.FRIEND_LIST_CHANGED";
	/**
	 * Receiving this action redraws the lists from Global.friends without a network call.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context ctx, Intent intent) {
			if(ACTION_FRIEND_LIST_CHANGED.equals(intent.getAction()))
				update();
		}
	};
}
