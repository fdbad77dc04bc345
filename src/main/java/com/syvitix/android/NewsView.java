/*
 * Shows a scrolling news feed, or in comments mode the comments feed, inside a frame that also
 * holds an empty-list label and a centred spinner. loadData fills the feed first from a local
 * cache and then from NewsfeedGet or NewsfeedGetComments. Every result goes through onDataLoaded
 * into the shared news vector, which NewsAdapter renders and NewsPhotosAdapter maps to image URLs
 * for ListImageLoader. Results beyond the first ten are held in preloadedNews, and onScroll shows
 * that reserve at the bottom while the next page is fetched in the background. Adapter refreshes
 * are posted to the UI thread through updateList.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.NewsfeedGet;
import com.syvitix.android.api.NewsfeedGetComments;
import com.syvitix.android.cache.NewsfeedCache;
import com.syvitix.android.cache.NewsfeedCommentsCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NewsView extends FrameLayout implements AbsListView.OnScrollListener, RefreshableListView.OnRefreshListener {
	/**
	 * Entries currently shown; their indexes match adapter positions once the list's header views
	 * are subtracted.
	 */
	protected Vector<NewsEntry> news = new Vector<NewsEntry>();
	/**
	 * Entries already fetched but not yet shown; onScroll moves them into news when the bottom of
	 * the list is reached.
	 */
	protected Vector<NewsEntry> preloadedNews = new Vector<NewsEntry>();
	/**
	 * Every row view NewsAdapter has inflated; imageLoaded finds a row by its position tag and
	 * deselectAll walks all of them.
	 */
	private Vector<View> visibleViews = new Vector<View>();
	RefreshableListView list;
	/**
	 * First visible position and visible count from the last changed onScroll call, used as the
	 * range given to the image loader.
	 */
	private int viStart, viCount;
	private Runnable releaseTask;
	/**
	 * dataLoading blocks a second page request while one is pending; moreAvailable turns false
	 * once a load returns no entries, which stops paging.
	 */
	protected boolean dataLoading=false, moreAvailable=false;
	private Timer timer=null;
	private boolean displayComments=false;
	/**
	 * Seconds since the epoch of the last load; zero or less means nothing is loaded yet, so
	 * loadData reads the cache instead of the server.
	 */
	protected int lastUpdateTime=0;
	/**
	 * Paging cursor for the comments feed, replaced by each NewsfeedGetComments result and reset
	 * to "0" on refresh.
	 */
	private String commentsFrom="0";
	protected boolean isAdmin=false;
	/**
	 * When true, onDataLoaded inserts new entries above the existing ones instead of replacing or
	 * appending, so the reader keeps their place.
	 */
	private boolean prependNewEntries=false;
	private ProgressBar bigProgress;
	private boolean refreshingOnStart=false;
	/**
	 * preloading marks a background fetch of ten entries that are stashed rather than shown;
	 * preloadOnReady asks for another preload once the current fetch completes.
	 */
	protected boolean preloading=false, preloadOnReady=false;
	
	public NewsView(Context context) {
		super(context);
		init();
	}
	
	public NewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NewsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Lets a subclass skip init here, set up its own state, and call init itself later.
	 */
	public NewsView(Context context, boolean noinit){
		super(context);
		if(!noinit)
			init();
	}

	
	protected ListImageLoader imgLoader;
	protected FrameLayout footerView;
	protected TextView noNewsView;
	
	/**
	 * Stacks the list, the empty label and the big spinner in that order. Headers come from
	 * addHeaderViews before any adapter is set, and NewsAdapter is installed only if a subclass
	 * has not set its own there; because a footer is present, getAdapter later returns a
	 * HeaderViewListAdapter, which updateList and invalidateList unwrap.
	 */
	protected void init(){
		setBackgroundColor(0xffffffff);
		footerView=new FrameLayout(getContext());
		ProgressBar progress = new ProgressBar(getContext());
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams lp = new LayoutParams(Global.scale(30), Global.scale(30), Gravity.CENTER);
		progress.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(progress);
		progress.setVisibility(View.GONE);
		imgLoader=new ListImageLoader();
		
		list=new RefreshableListView(getContext());
		list.addFooterView(footerView);
		addHeaderViews();
		if (list.getAdapter()==null)
			list.setAdapter(new NewsAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		list.setOnRefreshListener(this);
		addView(list);
		
		// Positions include header views, so the header count is subtracted; a tap on the footer
		// yields an index past the end and the exception is swallowed. Types 6 and 7 open nothing,
		// matching NewsAdapter.isEnabled.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					NewsEntry entry=news.elementAt(position-list.getHeaderViewsCount());
					if(entry.type!=6 && entry.type!=7){
						Intent intent=new Intent(getContext(), PostViewActivity.class);
						intent.putExtra("entry", entry);
						intent.putExtra("is_admin", isAdmin);
						getContext().startActivity(intent);
					}
				}catch(Exception x){}
			}
		});
		// As with the list adapter, an image adapter set by a subclass in addHeaderViews is kept.
		if (imgLoader.getAdapter()==null)
			imgLoader.setAdapter(new NewsPhotosAdapter());
		
		noNewsView=new TextView(getContext());
		noNewsView.setTextColor(0xff777777);
		noNewsView.setText(R.string.no_news);
		noNewsView.setTextSize(17);
		noNewsView.setGravity(Gravity.CENTER);
		LayoutParams lparams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		noNewsView.setLayoutParams(lparams);
		noNewsView.setVisibility(View.GONE);
		addView(noNewsView);

		// Visible until the first onDataLoaded call hides it.
		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams lp2=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
	}
	
	protected void addHeaderViews(){}
	
	public void prepend(NewsEntry e){
		news.add(0, e);
		updateList();
	}
	
	/**
	 * An oid of zero matches any owner. Only the first match is removed, and the loop stops at
	 * once so the vector is not iterated after being modified.
	 */
	public void remove(int oid, int pid){
		for(NewsEntry e:news){
			if((oid==0 || e.ownerID==oid) && e.postID==pid){
				news.remove(e);
				updateList();
				break;
			}
		}
	}
	
	/**
	 * Same matching rule as remove; sets the counts and flag 8 from liked on the first match only.
	 */
	public void update(int oid, int pid, int likes, int comments, boolean liked){
		for(NewsEntry e:news){
			if((oid==0 || e.ownerID==oid) && e.postID==pid){
				e.numLikes=likes;
				e.numComments=comments;
				e.flag(8, liked);
				updateList();
				break;
			}
		}
	}
  
	/**
	 * Shows every cached entry at once, without splitting off a preload reserve.
	 */
	public void reloadFromCache(){
		news.clear();
		onDataLoaded(NewsfeedCache.get(getContext()), false);
	}
	
	/**
	 * Requests the next page, or with refresh the newest page. Before anything is loaded the cache
	 * is shown; afterwards the server is asked. Results go through onDataLoaded, or into
	 * preloadedNews while preloading.
	 */
	public void loadData(boolean refresh){
		dataLoading=true;
		footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		if(!displayComments){
			if(lastUpdateTime<=0 && NewsfeedCache.hasEntries(getContext())){
				NewsEntry[] e = NewsfeedCache.get(getContext());
				// Cached lists longer than ten are split: 25 cached entries show entries 0 to 9
				// now and keep 10 to 24 for the next scroll to the bottom.
				if(e.length<=10)
					onDataLoaded(e, refresh);
				else{
					NewsEntry[] nn=new NewsEntry[10];
					System.arraycopy(e, 0, nn, 0, 10);
					onDataLoaded(nn, refresh);
					for(int i=10;i<e.length;i++)
						preloadedNews.add(e[i]);
				}
				lastUpdateTime=NewsfeedCache.getUpdateTime(getContext());
			}else{
				// When paging, the request starts one second before the oldest shown entry and
				// adds before_id if that entry has a positive post id; a refresh sends 0 for the
				// newest posts. A preload asks for 10 entries, a normal load for 20.
				int lastTime=0;
				if(news.size()>0 && !refresh)
					lastTime=news.lastElement().time_l-1;
				NewsfeedGet get=new NewsfeedGet(lastTime, preloading ? 10 : 20);
				if(!refresh && news.size()>0){
					int id=news.lastElement().postID;
					if(id>0)
						get.param("before_id", id);
				}
				get.setCallback(
						new NewsfeedGet.Callback(){
							public void success(NewsEntry[] news){
								// Only a refresh or the first load replaces the cache, so it holds
								// the newest page rather than a later one.
								if(refresh || lastUpdateTime==0)
									NewsfeedCache.replace(news, getContext());
								// A preload of up to ten is stashed without touching the list;
								// otherwise at most ten are shown and the rest stashed, so 20
								// results show 10 and keep 10. A refresh clears the old reserve
								// before the new one is added.
								if(news.length<=10){
									if(!preloading)
										onDataLoaded(news, refresh);
									else{
										for(int i=0;i<news.length;i++)
											preloadedNews.add(news[i]);
										dataLoading=false;
									}
								}else{
									NewsEntry[] nn=new NewsEntry[10];
									System.arraycopy(news, 0, nn, 0, 10);
									onDataLoaded(nn, refresh);
									if(refresh)
										preloadedNews.clear();
									for(int i=10;i<news.length;i++)
										preloadedNews.add(news[i]);
								}
								// If onScroll reached the bottom during this preload, it cleared
								// preloading so the result above was shown directly, and a new
								// preload starts here.
								preloading=false;
								if(preloadOnReady){
									preloadOnReady=false;
									preloading=true;
									loadData(false);
								}
								Intent intent=new Intent(getContext(), NewsWidget.class);
								intent.setAction("Update");
								getContext().sendBroadcast(intent);
							}
							// Resets every loading flag so a later scroll or pull can retry, and
							// closes the pull-to-refresh header if this was a refresh.
							public void fail(int ecode, String emsg){
								LegacyFeedTools.failed(NewsView.this);
								dataLoading=false;
								prependNewEntries=false;
								refreshingOnStart=false;
								if(refresh)
									list.refreshDone();
								Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
							}
						}
				).exec(this);
			}
		}else{
			// The comments feed pages by a server cursor instead of by time; a refresh restarts it
			// from "0".
			if(refresh)
				commentsFrom="0";
			if(lastUpdateTime<=0 && NewsfeedCommentsCache.hasEntries(getContext())){
				NewsEntry[] e = NewsfeedCommentsCache.get(getContext());
				if(e.length<=10)
					onDataLoaded(e, refresh);
				else{
					NewsEntry[] nn=new NewsEntry[10];
					System.arraycopy(e, 0, nn, 0, 10);
					onDataLoaded(nn, refresh);
					for(int i=10;i<e.length;i++)
						preloadedNews.add(e[i]);
				}
				lastUpdateTime=NewsfeedCommentsCache.getUpdateTime(getContext());
			}else{
				new NewsfeedGetComments(commentsFrom, preloading ? 10 : 20).setCallback(new NewsfeedGetComments.Callback(){
					public void success(final NewsEntry[] news, final String newFrom) {
						// The cursor is saved to preferences along with the cache, so
						// setCommentsMode can restore it.
						commentsFrom=newFrom;
						if(refresh || lastUpdateTime==0){
							NewsfeedCommentsCache.replace(news, getContext());
							LegacyDeviceCompat.preferences(getContext(), null, 0).edit().putString("comments_from", newFrom).commit();
						}
						if(news.length<=10){
							if(!preloading)
								onDataLoaded(news, refresh);
							else{
								for(int i=0;i<news.length;i++)
									preloadedNews.add(news[i]);
								dataLoading=false;
							}
						}else{
							NewsEntry[] nn=new NewsEntry[10];
							System.arraycopy(news, 0, nn, 0, 10);
							onDataLoaded(nn, refresh);
							if(refresh)
								preloadedNews.clear();
							for(int i=10;i<news.length;i++)
								preloadedNews.add(news[i]);
						}
						preloading=false;
						if(preloadOnReady){
							preloadOnReady=false;
							preloading=true;
							loadData(false);
						}
					}
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						prependNewEntries=false;
						refreshingOnStart=false;
						if(refresh)
							list.refreshDone();
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}
		}
	}
	
	/**
	 * Linear scan using NewsEntry.equals.
	 */
	private boolean containsEntry(NewsEntry e){
		for(NewsEntry en:news){
			if(en.equals(e))
				return true;
		}
		return false;
	}
	
	/**
	 * The parameter news shadows the field, so the list is this.news. In prepend mode, entries not
	 * already present go to the top in batch order: batch [A,B,C] with B already shown puts A then
	 * C above the old first entry, and numAdded is 2.
	 */
	protected void onDataLoaded(NewsEntry[] news, boolean refresh){
		int fvis=list.getFirstVisiblePosition();
		int numAdded=0;
		// A refresh from refresh() switches to prepend mode by itself when the user has scrolled
		// away from the top.
		if(refreshingOnStart && !prependNewEntries)
			prependNewEntries=fvis>0;
		if(!prependNewEntries){
			if(refresh)
				this.news.clear();
			for(NewsEntry e:news){
				this.news.add(e);
			}
		}else{
			for(int i=news.length-1;i>=0;i--){
				if(!containsEntry(news[i])){
					this.news.add(0, news[i]);
					numAdded++;
				}
			}
		}
		// Pixel top of the row to keep in place: the third child when at the top, otherwise the
		// first visible child; -1 when that child does not exist.
		int itemOffset=-1;
		if(refreshingOnStart){
			if(fvis==0){
				if(list.getChildCount()>2)
					itemOffset=list.getChildAt(2).getTop();
			}else if(list.getChildCount()>0)
				itemOffset=list.getChildAt(0).getTop();
		}
		updateList();
		boolean animateHide=true;
		// Moving the selection down by numAdded keeps the previously visible row at the same
		// offset after rows are inserted above it; then the refresh header closes without its hide
		// animation.
		if(refresh && prependNewEntries){
			list.setSelectionFromTop(fvis+numAdded, itemOffset);
			if(prependNewEntries && (fvis!=0 || numAdded!=0))
				animateHide=false;
			else
				animateHide=true;
			prependNewEntries=false;
		}
		bigProgress.clearAnimation();
		noNewsView.clearAnimation();
		bigProgress.setVisibility(View.GONE);
		// An empty batch marks the end of the feed, which stops onScroll from requesting more.
		moreAvailable=news.length>0;
		footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		dataLoading=false;		
		if(refresh)
			list.refreshDone(animateHide);
		// Overwrites any cache time set by loadData with the current time in seconds.
		lastUpdateTime=(int)(System.currentTimeMillis()/1000L);
		noNewsView.setVisibility(this.news.size()>0 ? View.GONE : View.VISIBLE);
		prependNewEntries=false;
		refreshingOnStart=false;
	}

	protected void setEmptyLabel(int resID){
		noNewsView.setText(resID);
	}
	
	protected void setEmptyPadding(int p){
		noNewsView.setPadding(Global.scale(7), p, Global.scale(7), Global.scale(7));
	}
	
	/**
	 * Read by the next loadData; also restores the comments cursor saved by the last
	 * cache-replacing comments load.
	 */
	public void setCommentsMode(boolean comments){
		displayComments=comments;
		commentsFrom=LegacyDeviceCompat.preferences(getContext(), null, 0).getString("comments_from", "0");
	}
	
	/**
	 * Runs on the UI thread after the current callback, deduplicating news before the adapter is
	 * notified. A viCount of 0, before any onScroll change, loads images for four rows instead.
	 */
	public void updateList(){
		post(new Runnable(){
			public void run() {
				LegacyFeedTools.deduplicate(news);
				((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				imgLoader.load(viStart, viCount==0 ? 4 : viCount);
				noNewsView.clearAnimation();
				noNewsView.setVisibility(news.size()>0 ? View.GONE : View.VISIBLE);
			}
		});
	}
	
	/**
	 * Like updateList, but makes the list drop its views and skips deduplication.
	 */
	public void invalidateList(){
		post(new Runnable(){
			public void run() {
				((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
				imgLoader.load(viStart, viCount==0 ? 4 : viCount);
			}
		});
	}

	/**
	 * Reacts only when the visible range changes; each change restarts a 300 ms timer so images
	 * load once scrolling pauses.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(viStart!=firstVisibleItem || viCount!=visibleItemCount){
			if(timer!=null)
				timer.cancel();
			timer=new Timer();
			timer.schedule(new ScrollStopTimerTask(), 300);
			viCount=visibleItemCount;
			viStart=firstVisibleItem;
			// At the bottom with more available, a running preload is told to show its result and
			// chain another; else a stashed reserve is shown and a preload of ten starts; else a
			// normal page of twenty is fetched.
			if(firstVisibleItem+visibleItemCount >= totalItemCount && (!dataLoading || preloading) && visibleItemCount!=0 && totalItemCount!=0 && moreAvailable){
				if(preloading){
					preloading=false;
					preloadOnReady=true;
				}else if(preloadedNews.size()>0){
					NewsEntry[] nn=new NewsEntry[preloadedNews.size()];
					for(int i=0;i<preloadedNews.size();i++){
						nn[i]=preloadedNews.elementAt(i);
					}
					preloadedNews.clear();
					onDataLoaded(nn, false);
					preloading=true;
					loadData(false);
				}else
					loadData(false);
			}
		}
	}

	/**
	 * A finger drag cancels pending image loads; any scroll state change clears row highlights.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			imgLoader.cancel();
		deselectAll();
	}
	
	public void onRefresh(){
		loadData(true);
	}
	
	public String getLastUpdatedTime(){
		return lastUpdateTime>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdateTime, getResources()) : getResources().getString(R.string.not_updated);
	}
	
	protected class NewsAdapter extends BaseAdapter{

		public int getCount() {
			return news.size();
		}

		public Object getItem(int pos) {
			return pos;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Types 6 and 7 are not tappable, matching the click listener in init.
		 */
		@Override
		public boolean isEnabled(int position) {
			int type=news.get(position).type;
			return type!=6 && type!=7;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Recycled rows are reset first; new rows get a highlight background, a photo click
		 * listener and a place in visibleViews. Images already loaded are set at once, others get
		 * a placeholder until imageLoaded fills them.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			NewsItemView view;
			if(v==null){
				view=(NewsItemView) inflate(getContext(), R.layout.news_item, null);
				view.findViewById(R.id.user_photo).setTag(Integer.valueOf(1));
				view.setBackgroundDrawable(new HighlightDrawable());
				visibleViews.add(view);
				// Opens the entry author's wall; the cast needs the photo's direct parent to be
				// the NewsItemView.
				view.findViewById(R.id.user_photo).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent intent=new Intent(getContext(), WallActivity.class);
						intent.putExtra("wall_id", ((NewsItemView)v.getParent()).entry.userID);
						getContext().startActivity(intent);
					}
				});
			}else{
				view=(NewsItemView) v;
				view.reset();
			}
			view.setData(news.elementAt(position));
			if(imgLoader.isAlreadyLoaded(news.elementAt(position).userPhotoURL))
				((ImageView)view.findViewById(R.id.user_photo)).setImageBitmap(imgLoader.getImage(news.elementAt(position).userPhotoURL));
			else
				((ImageView)view.findViewById(R.id.user_photo)).setImageResource(R.drawable.photo_loading);
			// idx follows every attachment because attachments map to children of
			// post_attach_container in order; video previews not yet loaded are left as they are.
			int idx=0;
			for(Attachment att:news.elementAt(position).attachments){
				if(att instanceof PhotoAttachment){
					String src=((PhotoAttachment)att).getThumbURL();
					if(imgLoader.isAlreadyLoaded(src)){
						((ImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageBitmap(imgLoader.getImage(src));
					}else{
						((ImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageResource(R.drawable.photo_placeholder);
					}
				}
				if(att instanceof VideoAttachment){
					String src=((VideoAttachment)att).image;
					if(imgLoader.isAlreadyLoaded(src)){
						((VideoAttachView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageBitmap(imgLoader.getImage(src));
					}
				}
				idx++;
			}
			if(news.elementAt(position).lastComment!=null){
				if(imgLoader.isAlreadyLoaded(news.elementAt(position).lastCommentUserPhoto)){
					((ImageView)view.findViewById(R.id.ncomm_photo)).setImageBitmap(imgLoader.getImage(news.elementAt(position).lastCommentUserPhoto));
				}else
					((ImageView)view.findViewById(R.id.ncomm_photo)).setImageResource(R.drawable.photo_loading);
			}
			
			((HighlightDrawable)view.getBackground()).setFirst(position==0);
			
			// The position tag lets imageLoaded find the row showing a given item.
			view.setTag(Integer.valueOf(position));
			return view;
		}
		
	}
	
	/**
	 * Runs on the Timer's background thread 300 ms after the last visible-range change.
	 */
	private class ScrollStopTimerTask extends TimerTask{
		// The timer this task was scheduled on; a newer one made by onScroll is left alone.
		private final Timer owner=timer;
		public void run() {
			owner.cancel();
			imgLoader.load(viStart, viCount);
		}
	}
	
	/**
	 * Numbers each item's images: 0 is the author photo, 1 to k are photos and videos in
	 * attachment order, and k+1 is the last comment author's photo.
	 */
	protected class NewsPhotosAdapter extends ListImageLoaderAdapter{

		public int getItemCount() {
			return news.size();
		}

		/**
		 * Two photos, one video and a comment photo give 1+3+1 = 5.
		 */
		public int getImageCountForItem(int item) {
			int count=1;
			for(Attachment att:news.elementAt(item).attachments){
				if(att instanceof PhotoAttachment || att instanceof VideoAttachment)
					count++;
			}
			if(news.elementAt(item).lastCommentUserPhoto!=null)
				count++;
			return count;
		}

		public String getImageURL(int item, int image) {
			String s = null;
			// Exceptions, such as an item index past the end of news, are swallowed and s is
			// returned as set so far.
			try{
				switch(image){
				case 0:
					s=news.elementAt(item).userPhotoURL;
					break;
				default:
					int imgindex=0;
					boolean found=false;
					for(Attachment att:news.elementAt(item).attachments){
						if(att instanceof PhotoAttachment){
							imgindex++;
							if(imgindex==image){
								s=((PhotoAttachment)att).getThumbURL();
								found=true;
								break;
							}
						}
						if(att instanceof VideoAttachment){
							imgindex++;
							if(imgindex==image){
								s=((VideoAttachment)att).image;
								found=true;
								break;
							}
						}
						
					}
					// Images past the attachments belong to the last comment's author
					if(!found){
						s=news.elementAt(item).lastCommentUserPhoto;
					}
				}
			}catch(Exception x){}
			return s;
		}

		/**
		 * Runs on the UI thread and updates only the first row tagged with this item. index tracks
		 * the child position across all attachments while imgindex counts only photos and videos,
		 * so the image lands on the right child even with other attachments in between.
		 */
		public void imageLoaded(final int item, final int image, Bitmap bitmap) {
			post(new Runnable(){
				public void run() {
					for(View view:visibleViews){
						if(((Integer)view.getTag()).intValue()==item){
							try{
								if(image!=0){
									int imgindex=0;
									int index=0;
									for(Attachment att:news.elementAt(item).attachments){
										if(att instanceof PhotoAttachment){
											imgindex++;
											if(imgindex==image){
												((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index).setTag(Integer.valueOf(1));
												((ImageView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index)).setImageBitmap(bitmap);
												return;
											}
										}
										if(att instanceof VideoAttachment){
											imgindex++;
											if(imgindex==image){
												((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index).setTag(Integer.valueOf(1));
												((VideoAttachView)((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index)).setImageBitmap(bitmap);
												return;
											}
										}
										index++;
									}
									if(view.findViewById(R.id.ncomm_photo)!=null)
										((ImageView)view.findViewById(R.id.ncomm_photo)).setImageBitmap(bitmap);
									// This return exits the whole runnable, so later rows in
									// visibleViews are not checked.
									return;
								}
								((ImageView)view.findViewById(R.id.user_photo)).setImageBitmap(bitmap);
							}catch(Exception x){}
							break;
						}
					}
				}
			});
		}
	}
	
	public void deselectAll(){
		post(new Runnable(){
			public void run() {
				for(View v:visibleViews){
					((NewsItemView)v).deselect();
				}
			}
		});
	}
	

	/**
	 * Sets the flags read by the next onDataLoaded, then triggers the list's refresh.
	 */
	public void refresh(boolean prepend){
		prependNewEntries=prepend;
		refreshingOnStart=true;
		list.refresh();
	}
	
	/**
	 * Images are released 300 ms later unless onResume cancels the task first, so a quick pause
	 * and resume keeps them.
	 */
	public void onPause(){
		LegacyLiveFeed.pause(this);
		postDelayed(releaseTask=new Runnable(){
			public void run(){
				Global.removeImages(list);
				imgLoader.clear();
			}
		}, 300);
	}
	
	public void onResume(){
		removeCallbacks(releaseTask);
		LegacyLiveFeed.resume(this);
		imgLoader.activate();
		// Reloads images for the last visible range recorded by onScroll.
		imgLoader.load(viStart, viCount);
	}
	
	/**
	 * Fades the empty label and big spinner out once the pull offset passes ten scaled pixels, and
	 * back in below it. The label's tag records the faded state, 0 faded and null shown, so each
	 * fade starts once per crossing.
	 */
	public void onScrolled(float offset){
		if(offset>Global.scale(10)){
			if(noNewsView.getTag()==null){
				AlphaAnimation aa=new AlphaAnimation(1, 0);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noNewsView.getVisibility()==View.VISIBLE)
					noNewsView.startAnimation(aa);
				if(bigProgress.getVisibility()==View.VISIBLE)
					bigProgress.startAnimation(aa);
				noNewsView.setTag(Integer.valueOf(0));
			}
		}else if(Integer.valueOf(0).equals(noNewsView.getTag())){
			AlphaAnimation aa=new AlphaAnimation(0, 1);
			aa.setFillAfter(true);
			aa.setDuration(200);
			
			if(noNewsView.getVisibility()==View.VISIBLE)
				noNewsView.startAnimation(aa);
			if(bigProgress.getVisibility()==View.VISIBLE)
				bigProgress.startAnimation(aa);
			noNewsView.setTag(null);
		}
	}
}
