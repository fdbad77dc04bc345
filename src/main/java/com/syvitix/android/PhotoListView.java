/*
 * A scrollable grid of photo thumbnails, layered in a frame with a centered progress spinner and a
 * "no photos" label. setType or setAlbum picks which of three API requests loadData sends. Results
 * are appended to the shared photos vector, and updateList then posts a refresh that notifies the
 * adapter and asks ListImageLoader for the thumbnails in the visible range. Each change of visible
 * range restarts a 300 ms timer, so thumbnails load only once scrolling pauses; reaching the end
 * of the grid requests the next page while moreAvailable holds. onActivate starts the first load,
 * and while the view is attached a deletion broadcast removes photos.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.api.PhotosGet;
import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.api.PhotosGetUserPhotos;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.PhotoListItem;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PhotoListView extends FrameLayout implements OnScrollListener, OnItemClickListener{
	public static final String ACTION_PHOTO_DELETED="com.syvitix.android.PHOTO_DELETED";
	public static final int TYPE_ALL=2;
	public static final int TYPE_USER=1;
	public static final int TYPE_FEED=3;

	
	/**
	 * Shared by both adapters, the deletion receiver and the request callbacks; grid positions
	 * below photos.size() index directly into it.
	 */
	private Vector<Photo> photos=new Vector<Photo>();
	private ListImageLoader imgLoader;
	private GridView list;
	private Timer timer;
	private boolean dataLoading=false;
	/**
	 * Item count reported by the server, forwarded to the viewer; appendList only overwrites it
	 * with a positive value.
	 */
	public int total=0;
	private ProgressBar bigProgress;
	private TextView noPhotosText;
	private PhotosAdapter adapter;
	private int aid;
	/**
	 * Drives both paging and the footer cell in getCount; setAlbum clears it, so an album is
	 * fetched in one request.
	 */
	private boolean moreAvailable=true;
	private int type, uid;
	private int cellSize, cellPadding;
	/**
	 * Last visible range seen by onScroll, reused by updateList and the scroll-stop task to decide
	 * which thumbnails to load.
	 */
	private int viCount, viStart;
	
	/**
	 * Acts only when the broadcast's album id is positive and equals this view's aid, so feed and
	 * user lists (aid 0) ignore deletions; the index is taken as a position in photos.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(ACTION_PHOTO_DELETED.equals(intent.getAction())){
				int idx=intent.getIntExtra("index", -1);
				int alb=intent.getIntExtra("aid", -1);
				if(alb>0 && alb==aid && idx>=0){
					photos.remove(idx);
					updateList();
				}
			}
		}
	};
	
	public PhotoListView(Context context){
		super(context);
		init();
	}
	
	public PhotoListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public PhotoListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Must be set before onActivate, since loadData branches on type; a positive type is also
	 * passed on to the viewer.
	 */
	public void setType(int _type, int _uid){
		type=_type;
		uid=_uid;
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		IntentFilter flt=new IntentFilter();
		flt.addAction(ACTION_PHOTO_DELETED);
		// Registered on attach and unregistered on detach, so the receiver lives only while the
		// view is in a window.
		getContext().registerReceiver(receiver, flt);
	}
	
	@Override
	public void onDetachedFromWindow(){
		getContext().unregisterReceiver(receiver);
		// Cancelling stops a pending scroll-stop task from starting loads after the view leaves
		// the window.
		if(timer!=null)
			timer.cancel();
		timer=null;
		// Forces the next onScroll after reattaching to schedule the thumbnail load again.
		viCount=-1;
		super.onDetachedFromWindow();
	}
	
	private void init(){
		// Extra-large screens use fixed pixel sizes; other screens scale base sizes through
		// Global.scale. getCount repeats this choice as a fallback.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
			cellSize=105;
			cellPadding=10;
		}else{
			cellSize=Global.scale(70);
			cellPadding=Global.scale(7);
		}
		setBackgroundColor(0xff000000);
		list=new GridView(getContext());
		list.setColumnWidth(cellSize);
		list.setNumColumns(GridView.AUTO_FIT);
		list.setAdapter(adapter=new PhotosAdapter());
		list.setGravity(Gravity.CENTER);
		list.setVerticalSpacing(cellPadding);
		list.setHorizontalSpacing(cellPadding);
		list.setOnScrollListener(this);
		list.setOnItemClickListener(this);
		addView(list);
		imgLoader=new ListImageLoader();
		imgLoader.allowRepeat=false;
		imgLoader.setAdapter(new PhotoImageAdapter());
		
		bigProgress=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp);
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		addView(bigProgress);
		
		noPhotosText=new TextView(getContext());
		noPhotosText.setTextColor(0xffeeeeee);
		noPhotosText.setText(R.string.no_photos);
		noPhotosText.setTextSize(17);
		noPhotosText.setGravity(Gravity.CENTER);
		noPhotosText.setVisibility(View.GONE);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		noPhotosText.setLayoutParams(lparams);
		Global.setFontOnAll(noPhotosText);
		addView(noPhotosText);
	}
	
	/**
	 * The callbacks pass 0 for total after setting the field themselves, so the stored value
	 * survives. In-flight thumbnail loads are cancelled before positions shift.
	 */
	public void appendList(Vector<Photo> _photos, int total){
		if(total>0)
			this.total=total;
		imgLoader.cancel();
		bigProgress.setVisibility(View.GONE);
		photos.addAll(_photos);
		updateList();
	}
	
	/**
	 * The dataLoading guard keeps repeated onScroll calls at the bottom from sending overlapping
	 * requests. Paged requests use the current list size as offset and ask for 100 items.
	 */
	private void loadData(){
		if(dataLoading)
			return;
		if(type==TYPE_ALL){
			dataLoading=true;
			new PhotosGetAll(uid, photos.size(), 100).setCallback(new PhotosGetAll.Callback(){
				@Override
				public void success(final int total, final Vector<Photo> photos) {
					PhotoListView.this.total=total;
					dataLoading=false;
					// The callback parameter shadows the field, hence the qualified name; this
					// runs before appendList adds the page. Example: total 250, 100 held, 100
					// received gives 250>200, so paging continues; on the next page 200+50 is not
					// below 250, so it stops.
					moreAvailable=total>(photos.size()+PhotoListView.this.photos.size());
					appendList(photos, 0);					
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(total==0 ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(View.VISIBLE);
					noPhotosText.setText(R.string.error);
				}
			}).exec(this);
		}
		if(type==TYPE_USER){
			dataLoading=true;
			new PhotosGetUserPhotos(uid, photos.size(), 100).setCallback(new PhotosGetUserPhotos.Callback(){
				@Override
				public void success(final int total, final Vector<Photo> photos) {
					PhotoListView.this.total=total;
					dataLoading=false;
					moreAvailable=total>(photos.size()+PhotoListView.this.photos.size());
					appendList(photos, 0);					
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(total==0 ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(View.VISIBLE);
					noPhotosText.setText(R.string.error);
				}
			}).exec(this);
		}
		// An album arrives whole: the list is cleared and replaced, and total becomes the received
		// count.
		if(aid!=0){
			dataLoading=true;
			new PhotosGet(uid, aid).setCallback(new PhotosGet.Callback(){
				@Override
				public void success(final Vector<Photo> _photos) {
					total=_photos.size();
					dataLoading=false;
					getList().clear();
					appendList(_photos, 0);
					bigProgress.setVisibility(View.GONE);
					noPhotosText.setVisibility(total==0 ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
				}
			}).exec(this);
		}
	}
	
	public void setAlbum(int uid, int aid){
		this.uid=uid;
		this.aid=aid;
		moreAvailable=false;
	}
	
	/**
	 * Posted so the adapter is notified on the UI thread after the current layout or callback
	 * finishes. Loads are cancelled first so none are delivered for stale positions.
	 */
	private void updateList(){
		post(new Runnable(){
			@Override
			public void run(){
				imgLoader.cancel();
				adapter.notifyDataSetChanged();
				imgLoader.load(viStart, viCount);
			}
		});
	}
	
	public Vector<Photo> getList(){
		return photos;
	}
	
	/**
	 * Called often while scrolling; work happens only when the visible range changes. Here total
	 * counts padding and footer cells, so start+count==total means the footer row is on screen,
	 * which is what triggers the next page.
	 */
	public void onScroll(AbsListView v, int start, int count, int total){
		if(viCount!=count || viStart!=start){
			if(timer!=null)
				timer.cancel();
			timer=new Timer();
			timer.schedule(new ScrollStopTimerTask(), 300);
			viCount=count;
			viStart=start;
			if(start+count==total && !dataLoading && count!=0 && total!=0 && moreAvailable)
				loadData();
		}
	}
	
	/**
	 * Loads stop while the user drags or flings; they resume when ScrollStopTimerTask fires 300 ms
	 * after the last range change.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState){
		Log.d("vk", "SCROLL STATE CHANGED");
		if(scrollState==OnScrollListener.SCROLL_STATE_FLING || scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			Log.d("vk", "here.");
			imgLoader.cancel();
		}
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		if(changed)
			updateList();
	}
	
	/**
	 * isEnabled limits clicks to photo cells, so index is always valid in photos. The vector is
	 * copied into an array for the intent extra. List type, uid and total go along only for typed
	 * lists. The user name and photo come from the host WallActivity, or else from the host
	 * activity's own intent.
	 */
	public void onItemClick(AdapterView<?> _list, View v, int index, long id){
		Photo[] plist=new Photo[photos.size()];
		for(int i=0;i<photos.size();i++){
			plist[i]=photos.elementAt(i);
		}
		Intent intent=new Intent(getContext(), PhotoViewerActivity.class);
		intent.putExtra("photo_list", plist);
		intent.putExtra("photo_index", index);
		if(type>0){
			intent.putExtra("list_type", type);
			intent.putExtra("list_uid", uid);
			intent.putExtra("list_total", total);
		}
		intent.putExtra("descr", photos.get(index).descr);
		intent.putExtra("aid", aid);
		if(getContext() instanceof WallActivity){
			intent.putExtra("username", ((WallActivity)getContext()).userName);
			intent.putExtra("userphoto", ((WallActivity)getContext()).userPhoto);
		}else{
			intent.putExtra("username", ((Activity)getContext()).getIntent().getStringExtra("username"));
			intent.putExtra("userphoto", ((Activity)getContext()).getIntent().getStringExtra("userphoto"));
		}
		getContext().startActivity(intent);
	}
	
	/**
	 * An empty list triggers the first request; otherwise existing data is just redrawn and its
	 * thumbnails are reloaded.
	 */
	public void onActivate(){
		if(photos.size()==0){
			loadData();
		}else{
			updateList();
		}
		imgLoader.activate();
	}
	
	/**
	 * Clears the loader and resets each visible PhotoListItem, so cells show no thumbnail until
	 * activation reloads them.
	 */
	public void onDeactivate(){
		imgLoader.cancel();
		imgLoader.clear();
		for(int i=0;i<list.getChildCount();i++){
			View v=list.getChildAt(i);
			if(v instanceof PhotoListItem)
				((PhotoListItem)v).reset();
		}
	}
	
	/**
	 * Runs on the Timer thread, not the UI thread; imageLoaded posts back to the UI thread before
	 * touching views.
	 */
	private class ScrollStopTimerTask extends TimerTask{
		@Override
		public void run(){
			imgLoader.cancel();
			imgLoader.load(viStart, viCount);
		}
	}
	
	private class PhotoImageAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount(){
			return photos.size();
		}
		
		@Override
		public int getImageCountForItem(int position){
			return 1;
		}
		
		@Override
		public String getImageURL(int position, int index){
			return photos.elementAt(position).thumbURL;
		}
		
		@Override
		public void imageLoaded(final int item, int image, final Bitmap bitmap){
			// Bitmaps for items scrolled out of view are dropped. A visible item's child index is
			// its position minus the first visible position.
			if(item>=list.getFirstVisiblePosition() && item<=list.getLastVisiblePosition()){
				post(new Runnable(){
					@Override
					public void run(){
						PhotoListItem it=(PhotoListItem)list.getChildAt(item-list.getFirstVisiblePosition());
						if(it!=null)
							it.setBitmapAnimated(bitmap);
					}
				});
			}
		}
	}
	
	private class PhotosAdapter extends BaseAdapter{
		/**
		 * Adapter index of the footer cell; -1 until getCount computes it.
		 */
		int lastPosition=-1;
		
		public int getCount(){
			int c;
			if(moreAvailable && photos.size()>0){
				int w=PhotoListView.this.getWidth();
				if(w==0)
					w=getResources().getDisplayMetrics().widthPixels;
				// Recomputes the sizes when either is zero, so the column count below is worked
				// out from real cell sizes.
				if(cellSize==0 || cellPadding==0){
					if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
						cellSize=105;
						cellPadding=10;
					}else{
						cellSize=Global.scale(70);
						cellPadding=Global.scale(7);
					}
				}
				// pad the last row with empty cells so the loading footer starts on a new row
				int add=(w/(cellSize+cellPadding)-(photos.size()%(w/(cellSize+cellPadding))))%(w/(cellSize+cellPadding));
				lastPosition=photos.size()+add;
				c=photos.size()+add+1;
			}else{
				c=photos.size();
			}
			return c;
		}
		
		public Object getItem(int index){
			return null;
		}
		
		public long getItemId(int index){
			return index;
		}
		
		@Override
		public int getViewTypeCount(){
			return 3;
		}
		
		@Override
		public int getItemViewType(int index){
			// 0 marks a photo, 1 a blank padding cell and 2 the footer, so recycled views are only
			// reused for the same kind of cell.
			return index<photos.size() ? 0 : (index>=photos.size() && index!=lastPosition ? 1 : 2);
		}
		
		@Override
		public boolean isEnabled(int position){
			return position<photos.size();
		}
		
		public View getView(int index, View convertView, ViewGroup parent){
			if(index<photos.size()){
				PhotoListItem v;
				if(convertView!=null && convertView instanceof PhotoListItem){
					v=(PhotoListItem)convertView;
				}else{
					v=new PhotoListItem(getContext());
					v.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				}
				if(imgLoader.isAlreadyLoaded(photos.elementAt(index).thumbURL)){
					v.setBitmap(imgLoader.getImage(photos.elementAt(index).thumbURL));
				}else{
					v.reset();
				}
				convertView=v;
			}else if(index==lastPosition){
				if(convertView==null){
					FooterView fv=new FooterView(getContext());
					AbsListView.LayoutParams lp=new AbsListView.LayoutParams(getWidth(), cellSize);
					fv.setLayoutParams(lp);
					convertView=fv;
				}else{
					convertView.setLayoutParams(new AbsListView.LayoutParams(getWidth(), cellSize));
				}
			}else if(convertView==null){
				View v=new View(getContext());
				v.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				convertView=v;
			}
			return convertView;
		}
	}
	
	/**
	 * A footer row holding only a small spinner, aligned to the right with a margin that depends
	 * on screen size.
	 */
	private class FooterView extends FrameLayout{
		public FooterView(Context context){
			super(context);
			ProgressBar pb=new ProgressBar(context);
			LayoutParams lp=new LayoutParams(Global.scale(30), Global.scale(30));
			lp.gravity=Gravity.CENTER | Gravity.RIGHT;
			if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
				lp.rightMargin=33;
			}else{
				lp.rightMargin=Global.scale(22);
			}
			pb.setLayoutParams(lp);
			pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
			addView(pb);
		}
	}
}
