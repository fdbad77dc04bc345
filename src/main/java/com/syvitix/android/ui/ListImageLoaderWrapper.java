/*
 * Each scroll movement restarts a 300 ms timer, and when it fires updateImages turns the visible
 * list positions into data indices for the loader. Scroll-state changes cancel the loader on touch
 * drag and report start and stop transitions. The loaded-image lookups pass through to the loader.
 */
package com.syvitix.android.ui;

import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListImageLoader bound to one ListView. It becomes the list's scroll listener: loading stops
 * while the list is dragged and the visible rows' images load 300 ms after scrolling stops.
 */
public class ListImageLoaderWrapper implements AbsListView.OnScrollListener {
	public interface Listener{
		public void onScrolledToLastItem();
		public void onScrollStarted();
		public void onScrollStopped();
	}
	
	private ListImageLoader loader=new ListImageLoader();
	private ListView list;
	private Listener listener;
	/**
	 * first starts at -1, so the first onScroll call always gets past the no-change check.
	 */
	private int first=-1, count, scrollState;
	private Runnable scrollStop=new Runnable(){
		public void run(){
			updateImages();
		}
	};
	
	/**
	 * @param listener may be null
	 */
	public ListImageLoaderWrapper(ListImageLoaderAdapter adapter, ListView list, Listener listener){
		loader.setAdapter(adapter);
		this.list=list;
		this.listener=listener;
		list.setOnScrollListener(this);
	}
	
	public void setAllowRepeat(boolean allow){
		loader.allowRepeat=allow;
	}
	
	/**
	 * Loads the images of the rows on screen.
	 */
	public void updateImages(){
		// Header rows are subtracted to turn list positions into data indices. With one header and
		// positions 0 to 5 visible, f is 0 and count is 4, so the loader asks for items 0 to 4,
		// because it loads first to first+count inclusive.
		int f=Math.max(0, list.getFirstVisiblePosition()-list.getHeaderViewsCount());
		loader.load(f, list.getLastVisiblePosition()-list.getHeaderViewsCount()-f);
	}
	
	public void clear(){
		loader.clear();
	}
	
	public void activate(){
		loader.activate();
	}
	
	public boolean isAlreadyLoaded(String url){
		return loader.isAlreadyLoaded(url);
	}
	
	public Bitmap get(String url){
		return loader.getImage(url);
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		// Repeated calls with the same window do not restart the delay.
		if(firstVisibleItem==first && visibleItemCount==count)
			return;
		first=firstVisibleItem;
		count=visibleItemCount;
		// Removing the pending run before posting makes only the last change within 300 ms load
		// anything.
		list.removeCallbacks(scrollStop);
		list.postDelayed(scrollStop, 300);
		// totalItemCount counts header rows too. For example, 20+5>=25 means the last row is on
		// screen.
		if(listener!=null && visibleItemCount>0 && firstVisibleItem+visibleItemCount>=totalItemCount)
			listener.onScrolledToLastItem();
	}
	
	public void onScrollStateChanged(AbsListView view, int state){
		// Only a finger drag cancels loading; a fling keeps the run in progress.
		if(state==SCROLL_STATE_TOUCH_SCROLL)
			loader.cancel();
		if(listener!=null && scrollState==SCROLL_STATE_IDLE && state!=SCROLL_STATE_IDLE)
			listener.onScrollStarted();
		if(listener!=null && scrollState!=SCROLL_STATE_IDLE && state==SCROLL_STATE_IDLE)
			listener.onScrollStopped();
		scrollState=state;
	}
}
