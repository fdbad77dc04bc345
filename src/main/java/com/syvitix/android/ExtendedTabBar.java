/*
 * Builds a bottom tab bar inside an ActivityGroup, where each tab starts a child activity and
 * keeps its decor view stacked above the bar, and only the selected tab's view is visible. Tabs
 * are added with addTab, and adding the first one starts tab 0. TabsView draws the bar, a sliding
 * highlight, badges and a drag tooltip, and turns touches into direct switches or drags of the
 * highlight. A released drag runs TabSwitchAnimation, which recomputes tabsOffset and
 * highlightOffset on each frame through updateHighlightOffset. A delayed runnable then commits
 * currentTab and clears animating, which onDraw reads together with dragging.
 */
package com.syvitix.android;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ExtendedTabBar extends FrameLayout {

	
	/**
	 * Sizes are in dp and multiplied by density wherever used, so at density 2 one tab slot is
	 * (60+1.5)*2 = 123 px wide.
	 */
	private static final float TAB_WIDTH=60;
	private static final float TAB_SPACING=1.5f;
	private static final float BAR_HEIGHT=48;
	private static final int ANIM_DURATION=200;
	
	/**
	 * A tab's index is its position in this vector, and it also forms the local activity id
	 * "a"+index.
	 */
	private Vector<Tab> tabs=new Vector<ExtendedTabBar.Tab>();
	private View tabsView;
	private Drawable barBG, badgeBG, tooltipLeft, tooltipRight;
	private ActivityGroup actGroup;
	private Paint textPaint, badgePaint;
	private float density;
	private Bitmap highlight, tooltipMiddle;
	/**
	 * The left edge, in TabsView pixels, of the highlight bitmap, which is set only by
	 * updateHighlightOffset.
	 */
	private float highlightOffset;
	private int currentTab=0;
	/**
	 * Subtracted from every tab's x position: it is negative to centre tabs that fit, and positive
	 * to scroll tabs that overflow the width.
	 */
	private float tabsOffset=0;
	private Timer setDragTimer;
	
	/**
	 * While animating or dragging, onDraw draws every icon with the split highlight clipping
	 * instead of only the current one.
	 */
	private boolean animating=false, dragging=false, draggingEnabled=true;
	private float dragOffset;
	private int dragCurrentTab=0;
	
	public ExtendedTabBar(Context ctx){
		super(ctx);
		init();
	}
	
	public ExtendedTabBar(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		init();
	}
	
	public ExtendedTabBar(Context ctx, AttributeSet attrs, int style){
		super(ctx, attrs, style);
		init();
	}
	
	private void init() {
		// Content activities are started through the ActivityGroup's LocalActivityManager, so any
		// other host context is rejected at construction.
		if(!(getContext() instanceof ActivityGroup))
			throw new IllegalArgumentException("Can only be used in ActivityGroup");
		actGroup=(ActivityGroup)getContext();
		setWillNotDraw(false);
		DisplayMetrics metrics=new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		density=metrics.density;
		barBG=getResources().getDrawable(R.drawable.bg_tabbar);
		badgeBG=getResources().getDrawable(R.drawable.badge);
		highlight=((BitmapDrawable)getResources().getDrawable(R.drawable.bg_tab_highlight)).getBitmap();
		tooltipMiddle=((BitmapDrawable)getResources().getDrawable(R.drawable.tooltip_mid)).getBitmap();
		tooltipRight=getResources().getDrawable(R.drawable.tooltip_right);
		tooltipLeft=getResources().getDrawable(R.drawable.tooltip_left);
		
		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(21*density);
		// On low density screens a tiny non-zero radius is used instead of 1, because a radius of
		// zero removes the shadow layer from the Paint.
		textPaint.setShadowLayer(density>1 ? 1 : (float)0.000001, 0, 1, 0xff000000);
		
		badgePaint=new Paint();
		badgePaint.setAntiAlias(true);
		badgePaint.setColor(0xffffffff);
		badgePaint.setTextSize(12*density);
		badgePaint.setTypeface(Typeface.create(Global.boldFont, Typeface.BOLD));
		
		// Content views are later inserted at child index 0, so this bar view stays drawn on top
		// of them.
		tabsView=new TabsView(getContext());
		addView(tabsView);
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Bar bounds and highlight position depend on the width, so they are recomputed only when
		// the layout actually changes.
		if(changed){
			barBG.setBounds(new Rect(left, (int)(bottom-BAR_HEIGHT*density), right, bottom));
			updateHighlightOffset(currentTab, right-left);
		}
	}

	public void addTab(int title, int icon, Class<?> act){
		Tab t=new Tab();
		t.title=getResources().getString(title);
		t.icon=getResources().getDrawable(icon);
		t.contentActivity=act;
		tabs.add(t);
		// currentTab already starts at 0, so only the content has to be started for the first tab.
		if(tabs.size()==1)
			doSwitchTab(0); 
	}
	
	/**
	 * A negative index is ignored, and an index not yet added is retried every 1000 ms until that
	 * tab exists. A null badge hides the badge in onDraw.
	 */
	public void setTabBadge(final int tab, final String badge){
		if(tab<0)
			return;
		if(tab>=tabs.size()){
			postDelayed(new Runnable(){
				public void run(){
					setTabBadge(tab, badge);
				}
			}, 1000);
			return;
		}
		tabs.elementAt(tab).badge=badge;
		// postInvalidate lets badges be set from threads other than the UI thread.
		tabsView.postInvalidate();
	}
	
	private void switchTab(int tab){
		switchTab(currentTab, tab);
	}
	
	/**
	 * from is a float so a drag released between tabs can animate from its fractional position. If
	 * the target is less than one slot away the content switches now, otherwise it switches when
	 * the animation ends, so from 0.6 to 1 switches at once, and from 0 to 2 switches after 200
	 * ms.
	 */
	private void switchTab(float from, final int tab){
		if(tab>=tabs.size() || tab<0)
			return;
		if(Math.abs(from-tab)<1.0f){
			doSwitchTab(tab);
		}
		TabSwitchAnimation anim=new TabSwitchAnimation(from, tab);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(ANIM_DURATION);
		startAnimation(anim);
		animating=true;
		final float fromIndex=from;
		postDelayed(new Runnable(){
			public void run(){
				if(Math.abs(fromIndex-tab)>=1.0f)
					doSwitchTab(tab);
				// currentTab changes only after the animation, so touches during it still compare
				// against the old tab.
				currentTab=tab;
				animating=false;
			}
		}, ANIM_DURATION);
	}
	
	private void doSwitchTab(int tab){
		Tab t=tabs.elementAt(tab);
		if(t.contentView==null){
			// On the first visit the activity's decor view is added below the bar, with a bottom
			// margin of the bar height so the bar does not cover it. Later visits restart by the
			// same id and keep the stored view.
			Window win=actGroup.getLocalActivityManager().startActivity("a"+tab, new Intent(actGroup, t.contentActivity));
			t.contentView=win.getDecorView();
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.bottomMargin=(int)(BAR_HEIGHT*density);
			t.contentView.setLayoutParams(params);
			addView(t.contentView, 0);
		} else {
			actGroup.getLocalActivityManager().startActivity("a"+tab, new Intent(actGroup, t.contentActivity));
		}
		// Only tabs that have been started have views, and every one of them but the target is set
		// to GONE.
		for(int i=0;i<tabs.size();i++){
			if(tabs.elementAt(i).contentView!=null)
				tabs.elementAt(i).contentView.setVisibility(i==tab ? View.VISIBLE : View.GONE);
		}
	}
	
	public View getTabsView(){
		return tabsView;
	}
	
	public int getCurrentTab(){
		return currentTab;
	}
	
	/**
	 * Out of range indices are ignored, and the path without animation moves the highlight at
	 * once.
	 */
	public void setCurrentTab(int tab, boolean anim){
		if(tab>=0 && tab<tabs.size()){
			if(anim)
				switchTab(tab);
			else {
				doSwitchTab(tab);
				currentTab=tab;
				updateHighlightOffset(currentTab, getWidth());
			}
		}
	}
	
	/**
	 * tab may be fractional during animation or drag. At density 1 with 3 tabs (186 px of slots)
	 * and width 320, rest is 134, so tabsOffset is -67 and tab 1 gives highlightOffset 63+67 =
	 * 130. At width 100, rest is -86, so tab 1 scrolls tabsOffset to 86/3 ≈ 28.7.
	 */
	private void updateHighlightOffset(float tab, float width){
		float rest=width-(tabs.size()*(TAB_WIDTH+TAB_SPACING)*density+TAB_SPACING*density);
		if(rest<0){
			tabsOffset=-rest*(tab/tabs.size());
		} else {
			tabsOffset=-(width/2-(tabs.size()*(TAB_WIDTH+TAB_SPACING)*density+TAB_SPACING*density)/2);
		}
		highlightOffset=tab*(TAB_WIDTH+TAB_SPACING)*density+TAB_SPACING*density-tabsOffset;
		tabsView.invalidate();
	}
	
	private class TabSwitchAnimation extends Animation{

		float from, to, delta;
		
		public TabSwitchAnimation(float from, float to){
			this.from=from;
			this.to=to;
			delta=to-from;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Clearing the transformation leaves the view itself untransformed, and the animation
			// serves only as a frame clock driving the highlight position.
			t.clear();
			float tab=from+delta*interpolatedTime;
			updateHighlightOffset(tab, getWidth());
		}
		
	}
	
	private class TabsView extends View{

		float touchX=0;
		
		public TabsView(Context ctx){
			super(ctx);
		}
		
		public boolean onTouchEvent(MotionEvent e){
			boolean rval=true;
			// Only a press inside the bottom 48 dp counts as a tab hit, and the slot index comes
			// from flooring the shifted x by the slot width. An index past either end is ignored
			// by setCurrentTab.
			if(e.getAction()==MotionEvent.ACTION_DOWN && e.getY()>getHeight()-48*density){
				float x=e.getX()+tabsOffset;
				int st=(int)Math.floor(x/(density*(TAB_WIDTH+TAB_SPACING)));
				if(st==currentTab){
					if(draggingEnabled){
						dragging=true;
						// Keeps the finger's distance from the highlight's left edge so the
						// highlight does not jump under the finger.
						dragOffset=e.getX()-highlightOffset;
					}
				} else {
					// Another tab is selected immediately, and holding for 200 ms then turns on
					// dragging from a Timer task. Releasing earlier cancels the task, and moves
					// before it fires update touchX.
					setCurrentTab(st, false);
					if(draggingEnabled){
						touchX=e.getX();
						TimerTask task=new TimerTask(){
							public void run(){
								setDragTimer=null;
								dragging=true;
								dragOffset=touchX-highlightOffset;
								// If the finger is outside the newly placed highlight, the drag
								// grabs it at its centre.
								if(dragOffset<0 || dragOffset>highlight.getWidth())
									dragOffset=highlight.getWidth()/2;
							}
						};
						setDragTimer=new Timer();
						setDragTimer.schedule(task, 200);
					}
				}
			} else {
				if(e.getAction()==MotionEvent.ACTION_UP){
					if(setDragTimer!=null){
						setDragTimer.cancel();
						setDragTimer=null;
					}
				}
				if(e.getAction()==MotionEvent.ACTION_MOVE){
					if(setDragTimer!=null)
						touchX=e.getX();
				}
				if(dragging){
					if(e.getAction()==MotionEvent.ACTION_MOVE){
						// With a 61.5 px slot at density 1, a shifted x of 100 gives st ≈ 1.63,
						// which moves the highlight fractionally, while the tooltip shows tab 2
						// after rounding and clamping.
						float x=e.getX()+tabsOffset-dragOffset;
						float st=x/(density*(TAB_WIDTH+TAB_SPACING));
						dragCurrentTab=Math.max(Math.min(Math.round(st), tabs.size()-1), 0);
						updateHighlightOffset(st, getWidth());
						tabsView.invalidate();
					}
					if(e.getAction()==MotionEvent.ACTION_UP){
						float x=e.getX()+tabsOffset-dragOffset;
						float st=x/(density*(TAB_WIDTH+TAB_SPACING));
						int current=Math.max(Math.min(Math.round(st), tabs.size()-1), 0);
						// Release animates from the fractional position to the nearest valid tab.
						switchTab(st, current);
						dragging=false;
					}
				} else {
					// Touches that are neither a bar press nor part of a drag fall back to View's
					// default handling.
					rval=super.onTouchEvent(e);
				}
			}
			return rval;
		}
		
		@Override
		public void onDraw(Canvas c) {
			super.onDraw(c);
			// A zero offset is treated as not yet computed, as on the first draw before any layout
			// change.
			if(tabsOffset==0)
				updateHighlightOffset(currentTab, getWidth());
			barBG.setBounds(new Rect(0, getHeight()-Global.scale(48), getWidth(), getHeight()));
			barBG.draw(c);
			c.drawBitmap(highlight, Math.round(highlightOffset), getHeight()-highlight.getHeight(), null);
			for(int i=0;i<tabs.size();i++){
				int dw=tabs.elementAt(i).icon.getIntrinsicWidth();
				int dh=tabs.elementAt(i).icon.getIntrinsicHeight();
				int tw=(int)(TAB_WIDTH*density);
				int ts=(int)(3*density);
				int th=(int)(BAR_HEIGHT*density);
				// Left edge of slot i after scrolling, with each icon centred horizontally in its
				// slot and vertically in the bar.
				int tabOffset=Math.round(-tabsOffset+(TAB_WIDTH+TAB_SPACING)*density*i+TAB_SPACING*density);
				Rect r=new Rect(tw/2+tabOffset-dw/2, getHeight()-th+th/2-dh/2, tw/2+tabOffset-dw/2+dw, getHeight()-th+th/2-dh/2+dh);
				tabs.elementAt(i).icon.setBounds(r);
				// The icon is drawn normally outside the highlight and in the selected state inside it
				if(currentTab==i || animating || dragging){
					// The clip is the union of the strips left and right of the highlight, so this
					// pass draws only the part of the icon outside it.
					c.save();
					c.clipRect(new RectF(0, getHeight()-highlight.getHeight(), highlightOffset, getHeight()-highlight.getHeight()+highlight.getHeight()));
					c.clipRect(new RectF(highlightOffset+highlight.getWidth(), getHeight()-highlight.getHeight(), c.getWidth(), getHeight()-highlight.getHeight()+highlight.getHeight()), Region.Op.UNION);
				}
				tabs.elementAt(i).icon.draw(c);
				if(currentTab==i || animating || dragging){
					c.restore();
					c.save();
					c.clipRect(new RectF(highlightOffset, getHeight()-highlight.getHeight(), highlightOffset+highlight.getWidth(), getHeight()-highlight.getHeight()+highlight.getHeight()));
					tabs.elementAt(i).icon.setState(new int[]{android.R.attr.state_selected});
					tabs.elementAt(i).icon.draw(c);
					// Resetting to an empty state makes later draws of the same drawable use the
					// normal look.
					tabs.elementAt(i).icon.setState(new int[]{});
					c.restore();
				}
				if(tabs.elementAt(i).badge!=null){
					String b=tabs.elementAt(i).badge;
					float bw=badgePaint.measureText(b);
					Rect badgePadding=new Rect();
					badgeBG.getPadding(badgePadding);
					float bbw=badgePadding.left+bw+badgePadding.right;
					float tdx=0;
					// The badge is never narrower than its background's intrinsic width, and the
					// text is centred in the extra space. With an intrinsic width of 20, padding
					// 4+4 and text 6, bbw is 14, so tdx becomes 3 and bbw becomes 20.
					if(bbw<badgeBG.getIntrinsicWidth()){
						tdx=(badgeBG.getIntrinsicWidth()-bbw)/2f;
						bbw=badgeBG.getIntrinsicWidth();
					}
					// The badge is right-aligned to the slot and sits 3 dp below the top of the
					// bar.
					badgeBG.setBounds(new Rect((int)(tabOffset+tw-bbw), getHeight()-th+ts, tabOffset+tw, getHeight()-th+ts+badgeBG.getIntrinsicHeight()));
					badgeBG.draw(c);
					c.drawText(b, tabOffset+tw-bbw+badgePadding.left+tdx, getHeight()-th-badgePaint.ascent()+badgePaint.descent()+ts+Global.scale(1f), badgePaint);
				}
			}
			if(dragging){
				int tth=tooltipMiddle.getHeight();
				int ttw=(int)(210*density);
				// The 210 dp tooltip is centred over the highlight and clamped into the view, and
				// ttm is the centre of the middle bitmap. The left and right drawables stretch to
				// fill around it.
				int left=(int)((highlightOffset+highlight.getWidth()/2)-ttw/2);
				int ttm=(int)(highlightOffset+highlight.getWidth()/2);
				if(left<0) left=0;
				if(left+ttw>c.getWidth()) left=getWidth()-ttw;
				if(ttm/density-tooltipMiddle.getWidth()/2<18)
					ttm=(int)(18*density+tooltipMiddle.getWidth()/2*density);
				if(ttm/density+18+tooltipMiddle.getWidth()/2f>c.getWidth()/density)
					ttm=(int)(c.getWidth()-(18*density)-tooltipMiddle.getWidth()/2*density);
				tooltipLeft.setBounds(new Rect(left, (int)(getHeight()-BAR_HEIGHT*density-tth), ttm-tooltipMiddle.getWidth()/2, (int)(getHeight()-BAR_HEIGHT*density)));
				tooltipLeft.draw(c);
				c.drawBitmap(tooltipMiddle, ttm-tooltipMiddle.getWidth()/2, getHeight()-BAR_HEIGHT*density-tth, null);
				tooltipRight.setBounds(new Rect(Math.round(tooltipMiddle.getWidth()/2+ttm+0.4f*density), (int)(getHeight()-BAR_HEIGHT*density-tth), left+ttw, (int)(getHeight()-BAR_HEIGHT*density)));
				tooltipRight.draw(c);
				int dw=tabs.elementAt(dragCurrentTab).icon.getIntrinsicWidth();
				int dh=tabs.elementAt(dragCurrentTab).icon.getIntrinsicHeight();
				String txt=tabs.elementAt(dragCurrentTab).title;
				float textW=textPaint.measureText(txt);
				// The title and icon are centred together in the tooltip, with the icon 6 dp left
				// of the text and drawn in pressed state.
				float textX=(ttw/2)+left-textW/2f+dw/2+3*density;
				float textY=getHeight()-BAR_HEIGHT*density-tth+33*density+12*density;
				c.drawText(txt, textX, textY, textPaint);
				Rect r=new Rect((int)(textX-dw-6*density), (int)(getHeight()-BAR_HEIGHT*density-tth+39*density-dh/2), (int)(textX-dw-6*density)+dw, (int)(getHeight()-BAR_HEIGHT*density-tth+39*density-dh/2)+dh);
				tabs.elementAt(dragCurrentTab).icon.setBounds(r);
				tabs.elementAt(dragCurrentTab).icon.setState(new int[]{android.R.attr.state_pressed});
				tabs.elementAt(dragCurrentTab).icon.draw(c);
				tabs.elementAt(dragCurrentTab).icon.setState(new int[]{});
			}
		}
		
	}
	
	
	/**
	 * contentView stays null until the tab is first shown, and doSwitchTab uses that to decide
	 * whether to add a view.
	 */
	private class Tab{
		String title;
		String badge;
		Drawable icon;
		@SuppressWarnings("rawtypes")
		Class contentActivity;
		View contentView;
	}
	
	public boolean isDraggingEnabled() {
		return draggingEnabled;
	}

	/**
	 * This only affects new presses: a drag or drag timer that is already running continues.
	 */
	public void setDraggingEnabled(boolean draggingEnabled) {
		this.draggingEnabled = draggingEnabled;
	}
	
}
