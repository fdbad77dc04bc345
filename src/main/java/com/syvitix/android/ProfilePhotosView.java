/*
 * Builds a pager with three photo pages for one user id (two PhotoListView lists set up with types
 * 1 and 2, and a PhotoAlbumsView) above a ViewPagerIndicator that shows their titles.
 * PhotoPagesAdapter maps pager positions to these fixed views, and setShowUserPhotos can drop the
 * first page, after which positions are shifted by one in the adapter, the selection listener,
 * onResume and onPause. Selecting a page activates its view and deactivates the others. While
 * attached, a broadcast receiver appends Photo arrays sent for this uid to one of the two lists.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

import java.util.Vector;

public class ProfilePhotosView extends LinearLayout {
	/**
	 * Action the receiver listens for; senders also supply "uid", "list_type" and "photos" extras.
	 */
	public static String ACTION_ADD_PHOTOS="com.syvitix.android.ADD_LIST_PHOTOS";
	private ViewPager pager;
	private ViewPagerIndicator pagerIndicator;
	private PhotoListView userList, allList;
	private PhotoAlbumsView albums;
	private int uid;
	private String[] titles={};
	private boolean showUserPhotos=true;
	
	public ProfilePhotosView(Context context, int uid){
		super(context);
		// uid is set before init because init passes it to both lists and the albums view; the
		// attrs constructor leaves it at 0.
		this.uid=uid;
		init();
	}
	
	public ProfilePhotosView(Context context, AttributeSet attrs){
		super(context,attrs);
		init();
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		IntentFilter filter=new IntentFilter();
		filter.addAction(ACTION_ADD_PHOTOS);
		// The receiver is registered only while attached and unregistered on detach, so broadcasts
		// arriving while detached are not handled.
		getContext().registerReceiver(receiver, filter);
		Log.d("vk", "on attached");
	}
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(receiver);
		Log.d("vk", "on detached");
	}
	
	private void init(){
		setOrientation(VERTICAL);
		pager=new ViewPager(getContext());
		pagerIndicator=new ViewPagerIndicator(getContext(), pager, R.drawable.bg_navbar_black, R.drawable.ic_nav_arrow_left_black, R.drawable.ic_nav_arrow_right_black, 0xffffffff, 0xffb2b2b2);
		pagerIndicator.setShadow(0xff000000, 0xffffffff);
		// The indicator listens to the pager's page changes; the page-selection listener below is
		// set on the indicator, not on the pager.
		pager.setOnPageChangeListener(pagerIndicator);
		LinearLayout.LayoutParams pparams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Weight 1 lets the pager take all height left over by the wrap_content indicator.
		pparams.weight=1.0f;
		pager.setLayoutParams(pparams);
		addView(pager);
		
		pagerIndicator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(pagerIndicator);
		
		pager.setAdapter(new PhotoPagesAdapter());
		
		allList=new PhotoListView(getContext());
		allList.setType(2, uid);
		
		userList=new PhotoListView(getContext());
		userList.setType(1, uid);
		
		// Opens on position 1, the type 2 list while all three pages exist; the onPageScrolled
		// call below moves the indicator there, since no real scroll has happened.
		pager.setCurrentItem(1, false);
		
		albums=new PhotoAlbumsView(getContext(), uid);
		
		pagerIndicator.onPageScrolled(1, 0.0f, 0);
		
		// Title order must match page order: user page, all list, albums.
		titles=new String[]{getResources().getString(R.string.photos_sub_with), getResources().getString(R.string.photos_sub_all), getResources().getString(R.string.photos_sub_albums)};
		pagerIndicator.setTitlesInLowercase(false);
		pagerIndicator.setTitles(titles);
		pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int p){
				// without the user photos page, positions are shifted by one
				if(!showUserPhotos)
					p++;
				// Exactly one view ends up active; with the user page hidden, selecting position 1
				// becomes p=2 and activates albums.
				if(p==0){
					userList.onActivate();
					allList.onDeactivate();
					albums.onDeactivate();
				}else if(p==1){
					allList.onActivate();
					userList.onDeactivate();
					albums.onDeactivate();
				}else if(p==2){
					userList.onDeactivate();
					allList.onDeactivate();
					albums.onActivate();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	
	public void setShowUserPhotos(boolean v){
		// Only hiding is handled: passing true changes nothing. showUserPhotos is cleared before
		// notifyDataSetChanged so getCount returns 2 and getItemPosition uses the two-page
		// mapping.
		if(!v){
			titles=new String[]{getResources().getString(R.string.photos_sub_all), getResources().getString(R.string.photos_sub_albums)};
			pagerIndicator.setTitles(titles);
			pager.setCurrentItem(0, false);
			pagerIndicator.onPageScrolled(0, 0.0f, 0);
			showUserPhotos=false;
			pager.getAdapter().notifyDataSetChanged();
		}
	}
	
	public void setUserName(String u){
		// Index 0 is the user-page title only while that page exists; in the two-title array it
		// would overwrite the all-list title.
		if(!showUserPhotos)
			return;
		titles[0]=getResources().getString(R.string.photos_sub_with, u);
		pagerIndicator.setTitles(titles);
	}
	
	public void setPage(int p){
		pager.setCurrentItem(p, false);
		pagerIndicator.onPageScrolled(p, 0.0f, 0);
	}
	
	public void onResume(){
		// Adding one when the user page is hidden gives the same 0/1/2 numbering as
		// onPageSelected; the albums page (2) has no case, so nothing is activated for it.
		switch(pager.getCurrentPage()+(showUserPhotos ? 0 : 1)){
		case 0:
			userList.onActivate();
			break;
		case 1:
			allList.onActivate();
			break;
		}
	}
	
	public void onPause(){
		switch(pager.getCurrentPage()+(showUserPhotos ? 0 : 1)){
		case 0:
			userList.onDeactivate();
			break;
		case 1:
			allList.onDeactivate();
			break;
		}
	}
	
	/**
	 * Serves the three existing views: instantiateItem adds the view to the container and returns
	 * it as the page key, so isViewFromObject is plain equality.
	 */
	private class PhotoPagesAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return showUserPhotos ? 3 : 2;
		}

		@Override
		public void startUpdate(View container) {}

		@Override
		public Object instantiateItem(View container, int position) {
			if(!showUserPhotos)
				position=position+1;
			Log.d("vk", "instantiateItem "+position);
			FrameLayout layout=null;
			switch(position){
			case 0:
				((ViewGroup)container).addView(userList);
				layout=userList;
				break;
			case 1:
				((ViewGroup)container).addView(allList);
				layout=allList;
				break;
			case 2:
				((ViewGroup)container).addView(albums);
				layout=albums;
				break;
			}
			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup)container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports each view's place under the current mode; after hiding, userList matches no
			// branch and gets -2, while allList moves from 1 to 0.
			if(showUserPhotos){
				if(object.equals(userList))
					return 0;
				else if(object.equals(allList))
					return 1;
				else if(object.equals(albums))
					return 2;
			}else{
				if(object.equals(allList))
					return 0;
				else if(object.equals(albums))
					return 1;
			}
			// position none
	        return -2;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		
	}
	
	/**
	 * Appends to the all list with the given total, which getAllPhotosTotal reads back.
	 */
	public void setAllPhotosList(Vector<Photo> p, int total){
		allList.appendList(p, total);
	}
	
	public Vector<Photo> getAllPhotosList(){
		return allList.getList();
	}
	
	public void setAllPhotosList(Photo[] a){
		Vector<Photo> p=new Vector<Photo>();
		for(Photo ph:a){
			p.add(ph);
		}
		// The array form always passes a total of 0.
		setAllPhotosList(p, 0);
	}
	
	public int getAllPhotosTotal(){
		return allList.total;
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("vk", "ONRECEIVE "+intent.getAction());
			// Drops other actions and broadcasts for another uid; a missing uid extra reads as 0.
			if(!ACTION_ADD_PHOTOS.equals(intent.getAction()) || intent.getIntExtra("uid", 0)!=uid)
				return;
			Parcelable[] p;
			// Any exception while reading the extra drops the broadcast.
			try{
				p=intent.getParcelableArrayExtra("photos");
			}catch(Exception x){
				return;
			}
			if(p==null)
				return;
			Vector<Photo> photos=new Vector<Photo>();
			for(Parcelable ph:p){
				// One non-Photo element rejects the whole batch, so nothing is appended partially.
				if(!(ph instanceof Photo))
					return;
				photos.add((Photo)ph);
			}
			// list_type picks the target list; a missing extra reads as 0, and a value matching
			// neither constant appends nowhere.
			if(intent.getIntExtra("list_type", 0)==PhotoListView.TYPE_ALL)
				allList.appendList(photos, 0);
			if(intent.getIntExtra("list_type", 0)==PhotoListView.TYPE_USER)
				userList.appendList(photos, 0);
		}
	};
}
