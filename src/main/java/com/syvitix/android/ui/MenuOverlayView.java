/*
 * Hosts a side menu list beneath a content view that the user drags right with a horizontal swipe
 * to reveal the menu. The list is child 0, so the content is expected at index 1. A
 * GestureDetector fed from both touch callbacks keeps the drag offset in padding, which a
 * repeating SlideAnimation applies to the content while dragging. On release a TranslateAnimation
 * either opens the menu to menuWidth or slides the content back to 0. While the menu is open,
 * touches go to the list, and a press to the right of it closes the menu and swallows the rest of
 * that gesture.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.syvitix.android.Global;

public class MenuOverlayView extends FrameLayout{

	private GestureDetector gestureDetector;
	private boolean scrolling=false;
	private boolean disableScrollNow=false;
	private int padding=0;
	private boolean menuOpen=false;
	private boolean dropAllEvents=false;
	/**
	 * Recomputed in onLayout; 300 only holds before the first layout.
	 */
	private int menuWidth=300;
	/**
	 * Horizontal fling velocity of the current gesture, reset by every scroll event, so only a
	 * fling that ends the gesture counts when the open animation is built.
	 */
	private float lastFlingSpeed=0;
	
	ListView listView;

	public MenuOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MenuOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuOverlayView(Context context) {
		super(context);
		init();
	}
	
	public void onLayout(boolean changed, int l, int t, int r, int b){
		if(changed){
			int w=r-l;
			// Caps the menu at scale(300) and keeps scale(50) of the content uncovered; with a
			// scale factor of 1 and a 320 px wide view, the menu is 270 px.
			menuWidth=Math.min(Global.scale(300f), w-Global.scale(50f));
			listView.setLayoutParams(new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT));
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	private void init(){
		gestureDetector=new GestureDetector(getContext(), gestureListener);
		listView=new ListView(getContext());
		String[] labels=new String[100];
		for(int i=0;i<100;i++){
			labels[i]="Menu Item "+i;
		}
		listView.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, labels));
		listView.setBackgroundColor(0xff808080);
		listView.setLayoutParams(new LayoutParams(Global.scale(300f), LayoutParams.MATCH_PARENT));
		addView(listView);
	}
	
	private boolean canScroll(){
		View v=getChildAt(1);
		ViewPager vp=findViewPager(v);
		// Dragging is allowed only when the content has no visible ViewPager or it is on page 0,
		// so swipes on later pages stay with the pager.
		return vp==null || vp.getCurrentPage()==0;
	}
	
	private ViewPager findViewPager(View v){
		// Depth-first search that skips GONE subtrees and returns the first ViewPager it finds.
		if(v.getVisibility()==GONE)
			return null;
		if(v instanceof ViewPager)
			return (ViewPager)v;
		if(v instanceof ViewGroup){
			for(int i=0;i<((ViewGroup)v).getChildCount();i++){
				ViewPager vp=findViewPager(((ViewGroup)v).getChildAt(i));
				if(vp!=null)
					return vp;
			}
			return null;
		}
		return null;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener=new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			lastFlingSpeed=0;
			if(disableScrollNow)
				return false;
			// A drag starts only when the first movement is more horizontal than vertical;
			// otherwise the scroll is left to the content.
			if(!scrolling && Math.abs(distanceX) > Math.abs(distanceY)){
				scrolling=true;
				if(!canScroll()){
					// Blocks scroll handling until the next ACTION_DOWN or ACTION_UP clears
					// disableScrollNow.
					disableScrollNow=true;
					padding=0;
					scrolling=false;
					return false;
				}
				SlideAnimation an=new SlideAnimation();
				an.setRepeatCount(Animation.INFINITE);
				// Repeats indefinitely, reading padding on every frame, and ends itself once
				// padding is no longer positive.
				getChildAt(1).startAnimation(an);
			}
			if(scrolling){
				// distanceX is positive when the finger moves left, so a rightward drag grows
				// padding; dragging back past the start cancels the drag.
				padding-=distanceX;
				if(padding<0){
					disableScrollNow=true;
					padding=0;
					scrolling=false;
					return false;
				}
				return true;
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d("vk", "onFling "+velocityX+"; "+velocityY);
			lastFlingSpeed=velocityX;
			return true;
		}
	};
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!menuOpen && !dropAllEvents)
			gestureDetector.onTouchEvent(ev);
		if((ev.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN)
			disableScrollNow=false;
		// Once a drag starts or the menu is open, the remaining events are taken from the children
		// and routed to onTouchEvent.
		return scrolling || menuOpen;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(dropAllEvents){
			// Swallows the rest of the gesture that closed the menu, through its UP or CANCEL
			// event.
			if((ev.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP || (ev.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_CANCEL)
				dropAllEvents=false;
			return true;
		}
		if(!menuOpen)
			gestureDetector.onTouchEvent(ev);
		
		// A press to the right of the menu edge closes the menu instead of reaching the content.
		if(menuOpen && (ev.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN && ev.getX()>menuWidth){
			closeMenu();
			dropAllEvents=true;
			return true;
		}

		if(menuOpen){
			// The list sits at x 0, so the events are forwarded to it with their coordinates
			// unchanged.
			listView.onTouchEvent(ev);
			return true;
		}
		if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
			disableScrollNow=false;
			if(scrolling){
				// Releasing past 70dp opens the menu. With a rightward fling the duration reduces
				// to (menuWidth-padding)/lastFlingSpeed seconds, so 200 px left at 1000 px/s gives 200 ms.
				if(padding>Global.scale(70)){
					TranslateAnimation an=new TranslateAnimation(padding, menuWidth, 0, 0);
					an.setFillAfter(true);
					if(lastFlingSpeed>0 && padding<menuWidth){
						an.setInterpolator(new DecelerateInterpolator());
						an.setDuration((long)((float)(menuWidth-padding)/lastFlingSpeed*1000f));
					}else{
						an.setDuration(300);
					}
					menuOpen=true;
					getChildAt(1).startAnimation(an);
					padding=0;
				}else{
					// Released short of the threshold, the content slides back from its current
					// offset to 0.
					TranslateAnimation an=new TranslateAnimation(padding, 0, 0, 0);
					an.setFillAfter(true);
					an.setDuration(300);
					getChildAt(1).startAnimation(an);
					padding=0;
				}
				scrolling=false;
			}
		}
		return true;
	}
	
	public void closeMenu(){
		TranslateAnimation an=new TranslateAnimation(menuWidth, 0, 0, 0);
		an.setFillAfter(true);
		an.setDuration(300);
		menuOpen=false;
		getChildAt(1).startAnimation(an);
	}
	
	
	/**
	 * Follows the live padding value, easing in over the first 100 ms; at 50 ms with padding 80 it
	 * translates by 40 px.
	 */
	private class SlideAnimation extends Animation{
		long startTime=0;
		
		@Override
		public boolean getTransformation(long currentTime, Transformation outTransformation) {
			outTransformation.clear();
			// A startTime of 0 marks the first frame of the animation.
			if(startTime==0)
				startTime=currentTime;
			if(currentTime-startTime<100){
				outTransformation.getMatrix().setTranslate((float)padding/100f*(currentTime-startTime), 0);
			}else{
				outTransformation.getMatrix().setTranslate(padding, 0);
			}
			return padding>0;
		}
	}
}
