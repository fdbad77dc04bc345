/*
 * Lays out an adapter's pages in a row, each one pager width wide, and moves between them by
 * scrolling the pager itself. onMeasure calls populate to fill items from the adapter. onLayout
 * places each child at its position times the width, matching the child to an item through
 * isViewFromObject. The touch methods drag the scroll and then settle on a page through
 * setCurrentItem and the settle runnable. curItem, scrollState and the Scroller are shared by
 * these paths, and onScrollChanged and setScrollState report progress to the listener. setAdapter
 * sets the adapter's pager back reference and clears it on the old adapter.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.syvitix.android.Global;

import java.util.ArrayList;

/**
 * Horizontal pager. The adapter's pages are made when the pager is measured, never in setAdapter
 * or setCurrentItem, because callers set the adapter before their page views exist. Every page
 * is kept until the adapter drops it or is replaced. Pages sit side by side, one pager width
 * each, and the pager scrolls between them.
 */
public class ViewPager extends ViewGroup {
	/**
	 * These are the values scrollState takes, and the ones onPageScrollStateChanged reports.
	 */
	public static final int SCROLL_STATE_IDLE=0, SCROLL_STATE_DRAGGING=1, SCROLL_STATE_SETTLING=2;
	
	public interface OnPageChangeListener{
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		public void onPageSelected(int position);
		public void onPageScrollStateChanged(int state);
	}
	
	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	// Index is the page position; null where instantiateItem gave nothing (asked again next time).
	private ArrayList<Object> items=new ArrayList<Object>();
	/**
	 * curItem is the page the pager rests on or is settling towards.
	 */
	private int curItem, scrollState;
	private Scroller scroller;
	/**
	 * The tracker is fed in dispatchTouchEvent, so it sees moves whether or not this view has
	 * intercepted them.
	 */
	private VelocityTracker velocity=VelocityTracker.obtain();
	/**
	 * downX and downY are where the gesture began and are used for the slop test. lastX is the
	 * last x already applied to the scroll.
	 */
	private float downX, downY, lastX;
	private boolean dragging;
	private int touchSlop;

	public ViewPager(Context context) {
		super(context);
		scroller=new Scroller(context, new DecelerateInterpolator());
		touchSlop=ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public void setAdapter(PagerAdapter a){
		// The old adapter loses its pager reference first. Every page it made is then destroyed
		// inside one startUpdate/finishUpdate bracket before the new adapter is attached.
		if(adapter!=null){
			adapter.pager=null;
			adapter.startUpdate(this);
			for(int i=0;i<items.size();i++)
				if(items.get(i)!=null)
					adapter.destroyItem(this, i, items.get(i));
			adapter.finishUpdate(this);
			items.clear();
		}
		adapter=a;
		if(a!=null)
			a.pager=this;
		// The pager goes back to page 0 with no pages. The requested layout builds the new
		// adapter's pages.
		curItem=0;
		scrollTo(0, 0);
		requestLayout();
	}
	
	public PagerAdapter getAdapter(){
		return adapter;
	}
	
	public void setOnPageChangeListener(OnPageChangeListener l){
		listener=l;
	}
	
	public int getCurrentPage(){
		return curItem;
	}
	
	public void setCurrentItem(int item, boolean smooth){
		// The page is clamped into 0..count-1. With an empty adapter, count-1 is -1, and the next
		// check lifts it to 0.
		if(adapter!=null)
			item=Math.min(item, adapter.getCount()-1);
		if(item<0)
			item=0;
		// onPageSelected fires only on a real change, and before any scrolling starts.
		boolean changed=item!=curItem;
		curItem=item;
		if(changed && listener!=null)
			listener.onPageSelected(item);
		// A smooth scroll needs a width. Before layout the width is 0, so the jump goes to 0, and
		// onLayout later scrolls to curItem because the state is idle.
		if(smooth && getWidth()>0){
			smoothScrollTo(item*getWidth());
		}else{
			stopSettling();
			scrollTo(item*getWidth(), 0);
			setScrollState(SCROLL_STATE_IDLE);
		}
	}
	
	/**
	 * Called through PagerAdapter.notifyDataSetChanged: moves pages to their new positions and
	 * destroys those that report POSITION_NONE. New positions are filled at the next measure.
	 */
	void dataSetChanged(){
		// moved has one slot per new position. If two items claim the same position, the first
		// keeps it and the later one is destroyed.
		int count=adapter.getCount();
		ArrayList<Object> moved=new ArrayList<Object>();
		for(int i=0;i<count;i++)
			moved.add(null);
		adapter.startUpdate(this);
		for(int i=0;i<items.size();i++){
			Object o=items.get(i);
			if(o==null)
				continue;
			// Example with count 3: an item at index 2 that reports POSITION_UNCHANGED stays at 2.
			// One reporting 0 moves to 0 if that slot is free. One reporting 5 or a negative value
			// is destroyed.
			int pos=adapter.getItemPosition(o);
			if(pos==PagerAdapter.POSITION_UNCHANGED)
				pos=i;
			if(pos>=0 && pos<count && moved.get(pos)==null)
				moved.set(pos, o);
			else
				adapter.destroyItem(this, i, o);
		}
		adapter.finishUpdate(this);
		items=moved;
		// curItem is pulled back inside the new count, staying at 0 when the adapter is empty.
		if(curItem>=count)
			curItem=Math.max(0, count-1);
		requestLayout();
	}
	
	private void populate(){
		if(adapter==null)
			return;
		int count=adapter.getCount();
		// Nothing is done when there is exactly one non-null item per page.
		if(items.size()==count && !items.contains(null))
			return;
		adapter.startUpdate(this);
		while(items.size()>count){
			// Removing from the end keeps the index passed to destroyItem equal to the item's
			// position.
			int i=items.size()-1;
			Object o=items.remove(i);
			if(o!=null)
				adapter.destroyItem(this, i, o);
		}
		for(int i=0;i<count;i++){
			if(i==items.size())
				items.add(null);
			if(items.get(i)==null)
				items.set(i, adapter.instantiateItem(this, i));
		}
		adapter.finishUpdate(this);
	}
	
	/**
	 * This is a linear search over items. It returns -1 for a child that belongs to no item, and
	 * onLayout leaves such a child unplaced.
	 */
	private int positionOf(View child){
		for(int i=0;i<items.size();i++)
			if(items.get(i)!=null && adapter.isViewFromObject(child, items.get(i)))
				return i;
		return -1;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Fills the space it is given, even under WRAP_CONTENT.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		populate();
		// Every child is measured to exactly the pager's own size.
		int ws=MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int hs=MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for(int i=0;i<getChildCount();i++){
			if(getChildAt(i).getVisibility()!=GONE)
				getChildAt(i).measure(ws, hs);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// With a width of 480, the page at position 2 spans x 960..1440. Only the scroll offset
		// decides which page is visible.
		int w=r-l;
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			int pos=positionOf(child);
			if(pos>=0 && child.getVisibility()!=GONE)
				child.layout(pos*w, 0, pos*w+w, b-t);
		}
		// The snap to curItem happens only when idle. During a drag or a settle the scroll is
		// driven elsewhere, and snapping here would make it jump.
		if(scrollState==SCROLL_STATE_IDLE)
			scrollTo(curItem*w, 0);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		int w=getWidth();
		// Example: with l=720 and w=480, the listener gets position 1, offset 0.5 and 240 px.
		if(listener!=null && w>0)
			listener.onPageScrolled(l/w, (l%w)/(float)w, l%w);
	}
	
	private void setScrollState(int state){
		// The listener hears only real state changes.
		if(scrollState==state)
			return;
		scrollState=state;
		if(listener!=null)
			listener.onPageScrollStateChanged(state);
	}
	
	private void smoothScrollTo(int x){
		// A new smooth scroll cancels any that is still running.
		stopSettling();
		int dx=x-getScrollX();
		if(dx==0){
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		// The Scroller animates from the current x by dx over 300 ms. settle then applies each
		// frame.
		scroller.startScroll(getScrollX(), 0, dx, 0, 300);
		postOnAnimation(settle);
	}
	
	private void stopSettling(){
		removeCallbacks(settle);
		scroller.abortAnimation();
	}
	
	/**
	 * The runnable reposts itself each animation frame while the Scroller runs, and sets the state
	 * to idle when it ends. stopSettling removes it, so two copies never run at once.
	 */
	private Runnable settle=new Runnable(){
		public void run(){
			if(scroller.computeScrollOffset()){
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			}else
				setScrollState(SCROLL_STATE_IDLE);
		}
	};
	
	private void startDrag(){
		dragging=true;
		// Grabbing the pager stops a settle midway. It also keeps ancestors from taking the rest
		// of the gesture.
		stopSettling();
		if(getParent()!=null)
			getParent().requestDisallowInterceptTouchEvent(true);
		setScrollState(SCROLL_STATE_DRAGGING);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// A new gesture drops the velocity left over from the previous one.
		if(ev.getActionMasked()==MotionEvent.ACTION_DOWN)
			velocity.clear();
		velocity.addMovement(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			downX=lastX=ev.getX();
			downY=ev.getY();
			dragging=false;
			// A touch during a settle catches the pages at once, so intercept returns true from
			// the down event itself.
			if(scrollState==SCROLL_STATE_SETTLING)
				startDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx=Math.abs(ev.getX()-downX);
			// A drag starts only when the horizontal move passes the touch slop and is larger than
			// the vertical move, which leaves vertical gestures to the children. Resetting lastX
			// here keeps the slop distance from being applied as a jump.
			if(!dragging && dx>touchSlop && dx>Math.abs(ev.getY()-downY)){
				lastX=ev.getX();
				startDrag();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging=false;
			break;
		}
		// Returning true steals the rest of the gesture from the children.
		return dragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		int w=getWidth();
		// With no adapter or no width there is nothing to page, so the touch is not consumed.
		if(adapter==null || w==0)
			return false;
		float x=ev.getX();
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			downX=lastX=x;
			downY=ev.getY();
			if(scrollState==SCROLL_STATE_SETTLING)
				startDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			// There is no vertical test here, because the pager already owns the touch, so any
			// horizontal move past the slop drags.
			if(!dragging && Math.abs(x-downX)>touchSlop){
				lastX=x;
				startDrag();
			}
			if(dragging){
				// The scroll is clamped to 0..(items-1)*w. With 3 pages at width 480 it stays
				// within 0..960.
				int max=Math.max(0, items.size()-1)*w;
				scrollTo(Math.max(0, Math.min(max, getScrollX()+(int)(lastX-x))), 0);
				lastX=x;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(dragging){
				dragging=false;
				velocity.computeCurrentVelocity(1000);
				float v=velocity.getXVelocity();
				// Example: with scrollX 600 and w 480, page is 1. A leftward fling (negative
				// velocity) goes to page 2, a rightward one goes to page 1. Otherwise 600/480 =
				// 1.25 rounds to page 1. setCurrentItem clamps page+1 on the last page.
				int page=getScrollX()/w;
				// A fling goes on in its direction; otherwise the nearer page wins.
				if(Math.abs(v)>Global.scale(400))
					setCurrentItem(v<0 ? page+1 : page, true);
				else
					setCurrentItem(Math.round(getScrollX()/(float)w), true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if(dragging){
				dragging=false;
				// A cancelled drag settles back on the current page.
				setCurrentItem(curItem, true);
			}
			break;
		}
		// Every touch is consumed once there is an adapter and a width, so a down that no child
		// took can still become a drag here.
		return true;
	}
}
