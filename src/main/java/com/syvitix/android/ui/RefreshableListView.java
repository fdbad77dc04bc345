/*
 * A ListView with pull-to-refresh: dragging down while the list is at its top shifts every row
 * down by drawOffset and paints a strip above them with a rotating arrow and two lines of text.
 * onTouchEvent runs a three-state machine (pull, release, refreshing). Releasing past
 * refreshViewHeight enters the refreshing state, shows the inflated header view and calls
 * OnRefreshListener.onRefresh, and the header stays until refreshDone is called. MethodAnimation
 * objects are built with the names of the public onAnim and rotate methods, which take a 0..1
 * progress, update drawOffset or arrowRotation and invalidate so dispatchDraw repaints. The view
 * is its own scroll and long-click listener and forwards to the listeners stored by the overridden
 * setters.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.Global;
import com.syvitix.android.MethodAnimation;
import com.syvitix.android.R;

import java.lang.reflect.Method;

public class RefreshableListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener{
	/**
	 * Vertical shift in pixels applied to all children in dispatchDraw; each change is also
	 * reported through listener.onScrolled.
	 */
	private float drawOffset=0;
	private boolean draggingTop=false;
	/**
	 * Set once a pull passes 1.5 times the touch slop; later moves of that pull are then kept from
	 * ListView so the rows don't scroll along.
	 */
	private boolean needReturnTop=false;
	/**
	 * Set when a pull is pushed back above its start point; it blocks a new pull on the next move,
	 * which clears it.
	 */
	private boolean stoppedDraggingTop=false;
	private boolean animatingAfterRefresh=false;
	private float dragStartY;
	/**
	 * Given in dp here; init multiplies it by density, so after init it is pixels (55dp at density
	 * 2 is 110px).
	 */
	private float refreshViewHeight=55;
	private View refreshView;
	private FrameLayout refreshContainer;
	private int state=STATE_PULL;
	/**
	 * Degrees from 0 to 180; 180 is the flipped arrow shown in the release state.
	 */
	private float arrowRotation=0f;
	private Bitmap arrowBitmap;
	private String text="Pull to refresh";
	private String subtext="";
	private Paint textPaint, subtextPaint;
	private float density;
	private MethodAnimation bwdAnim, fwdAnim;
	private float touchslop;
	private OnRefreshListener listener=null;
	private int pullBG=0xFFEAEAEA;
	private boolean refreshEnabled=true;
	/**
	 * True while the current touch has stayed within touch slop of clickStartY; read at ACTION_UP
	 * to decide on row highlighting.
	 */
	private boolean click=false;
	private boolean draggingEnabled=true;
	private float clickStartY=0;
	/**
	 * prevScrollState copies scrollState at ACTION_DOWN, so a tap that lands while the list is
	 * still moving gives no highlight (0 is the idle state).
	 */
	private int scrollState=0, prevScrollState=0;
	private boolean highlightAfterClick=true;
	private boolean drawShadow=false;
	private Drawable shadowDrawable;
	private boolean skipNextHighlight=false;
	
	/**
	 * Fixed scrollbar thumb extent reported whenever content is taller than the view.
	 */
	private static final int SCROLLBAR_SIZE=200;
	
	private static final int STATE_PULL=1, STATE_RELEASE=2, STATE_REFRESHING=3;
	public RefreshableListView(Context context) {
		super(context);
		init();
	}
	
	public RefreshableListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public RefreshableListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	
	
	
	/**
	 * The header view starts GONE but already shows the spinner and refreshing text, because it is
	 * only made visible in the refreshing state; during a pull the arrow and text are painted by
	 * hand in dispatchDraw.
	 */
	private void init(){
		touchslop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		refreshView=inflate(getContext(), R.layout.pull_to_refresh, null);
		refreshContainer=new FrameLayout(getContext());
		refreshContainer.addView(refreshView);
		refreshView.setVisibility(View.GONE);
		refreshView.findViewById(R.id.p2r_progressbar).setVisibility(View.VISIBLE);
		refreshView.findViewById(R.id.p2r_arrow).setVisibility(View.GONE);
		((TextView)refreshView.findViewById(R.id.p2r_text1)).setText(R.string.refreshing);
		((ProgressBar)refreshView.findViewById(R.id.p2r_progressbar)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		refreshView.setBackgroundColor(0xFFEAEAEA);
		addHeaderView(refreshContainer);

		density=getResources().getDisplayMetrics().density;
		refreshViewHeight=refreshViewHeight*density;
		arrowBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.ic_pull_arrow)).getBitmap();
		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xff666666);
		textPaint.setShadowLayer(0.000001f, 0, 1, 0xffffffff);
		textPaint.setTypeface(Typeface.create(Global.boldFont, Typeface.BOLD));
		textPaint.setTextSize(14f*density);
		subtextPaint=new Paint();
		subtextPaint.setAntiAlias(true);
		subtextPaint.setColor(0xff666666);
		subtextPaint.setShadowLayer(0.000001f, 0, 1, 0xffffffff);
		subtextPaint.setTypeface(Global.regFont);
		// Subtext size is rounded up to a whole pixel, unlike the title size.
		subtextPaint.setTextSize((int)Math.ceil(13f*density));
		
		text=getResources().getString(R.string.pull_to_refresh);
		// Both arrow animations run 150ms linearly and drive arrowRotation through
		// onAnimRotateBackward and onAnimRotateForward.
		bwdAnim=new MethodAnimation(this, "onAnimRotateBackward", null);
		bwdAnim.setDuration(150);
		bwdAnim.setInterpolator(new LinearInterpolator());
		fwdAnim=new MethodAnimation(this, "onAnimRotateForward", null);
		fwdAnim.setDuration(150);
		fwdAnim.setInterpolator(new LinearInterpolator());
		
		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
		setScrollingCacheEnabled(false);
		
		// A transparent selector; row highlighting comes instead from Global.setViewSel in
		// onTouchEvent.
		setSelector(new ColorDrawable(0));
		
		// If the reflective lookup fails the field stays null and enableOverscroll does nothing.
		try{
			setOverScrollModeMethod=getClass().getMethod("setOverScrollMode", int.class);
		}catch(Exception x){}
		
		shadowDrawable=getResources().getDrawable(R.drawable.list_shadow);
		// The super setters are used because this class's own setters only store the outside
		// listener.
		super.setOnScrollListener(this);
		super.setOnItemLongClickListener(this);
	}
	
	private Method setOverScrollModeMethod;
	/**
	 * Overscroll is turned off when a pull starts and turned back on when it ends; invocation
	 * errors are ignored.
	 */
	private void enableOverscroll(boolean en) {
		if(setOverScrollModeMethod!=null){
			try {
				setOverScrollModeMethod.invoke(this, en ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Every header, refreshContainer included, passes through Global.setFontOnAll before being
	 * added.
	 */
	@Override 
	public void addHeaderView (View v) {
		Global.setFontOnAll(v);
		super.addHeaderView(v);
	}
	
	@Override 
	public void addHeaderView (View v, Object data, boolean isSelectable) {
		Global.setFontOnAll(v);
		super.addHeaderView(v, data, isSelectable);
	}
	
	
	public boolean isRefreshing(){
		return state==STATE_REFRESHING;
	}
	
	/**
	 * With false here and an empty onOverScrolled, the list never moves its own scroll position
	 * for overscroll.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return false;
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY){
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		checkParentView(this);
	}
	
	/**
	 * Walks up the parent chain and stops at null or at the first ViewPager; a parent that isn't a
	 * View makes the cast throw, which ends the walk.
	 */
	private void checkParentView(View v){
		if(v==null)
			return;
		if(v instanceof ViewPager){
			drawShadow=true;
		}else{
			try{
				checkParentView((View)v.getParent());
			}catch(Exception x){}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean r=true;
		if(draggingEnabled){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				clickStartY=event.getY();
				click=true;
				prevScrollState=scrollState;
			}
			// Moving more than the touch slop from the down point turns the touch into a drag, not
			// a tap.
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				if(Math.abs(clickStartY-event.getY())>touchslop)
					click=false;
			}
			
			
			// A pull starts only when the reported scroll offset is 0, no stop is pending, and no
			// post-refresh bounce is running. It also needs dragStartY to not be the -9000 mark
			// that refreshDone sets mid-drag. That mark blocks a new pull until ACTION_UP or
			// ACTION_CANCEL resets dragStartY to 0.
			if (event.getAction() == MotionEvent.ACTION_MOVE && !draggingTop
					&& computeVerticalScrollOffset() == 0 && !stoppedDraggingTop
					&& dragStartY!=-9000 && !animatingAfterRefresh) {
				enableOverscroll(false);
				draggingTop = true;
				dragStartY = event.getY();
				if(listener!=null)
					subtext=listener.getLastUpdatedTime();
				((TextView) refreshView.findViewById(R.id.p2r_text2)).setText(subtext);
				((TextView) refreshView.findViewById(R.id.p2r_text2)).setTextScaleX(1);
				((TextView) refreshView.findViewById(R.id.p2r_text1)).setTextScaleX(1);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE && draggingTop) {
				// Offset is the finger's distance from where the pull began; with a 110px header,
				// reaching 120px flips to the release state and back under 110px flips back to
				// pull.
				drawOffset = event.getY() - dragStartY;
				if(listener!=null)
					listener.onScrolled(drawOffset);
				if (drawOffset > refreshViewHeight &&
						state == STATE_PULL) {
					state = STATE_RELEASE;
					text = getResources().getString(R.string.release_to_refresh);
					animateRotateForward();
				}
				if (drawOffset < refreshViewHeight &&
						state == STATE_RELEASE) {
					state = STATE_PULL;
					text = getResources().getString(R.string.pull_to_refresh);
					animateRotateBackward();
				}
				// Dragging back above the start ends the pull and hands later moves back to normal
				// scrolling.
				if (drawOffset < 0) {
					drawOffset = 0;
					if(listener!=null)
						listener.onScrolled(drawOffset);
					draggingTop = false;
					stoppedDraggingTop = true;
					needReturnTop = false;
					// Overscroll is restored only if the content is taller than the view.
					if(super.computeVerticalScrollExtent()<super.computeVerticalScrollRange())
						enableOverscroll(true);
				} else {
					invalidate();
					// Once needReturnTop is set the move is consumed here and never reaches
					// ListView.
					if(needReturnTop)
						return true;
				}
				// This is sticky and is cleared only when the pull ends.
				needReturnTop = drawOffset > touchslop*1.5 || needReturnTop;
			}else if(event.getAction() == MotionEvent.ACTION_MOVE && stoppedDraggingTop){
				stoppedDraggingTop=false;
			}
			
	
			if (
					(event.getAction() == MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
					&& draggingTop) {
				// A release counts only if the pull went past the touch slop; shorter pulls snap
				// back to 0 with no animation.
				drawOffset = event.getY() - dragStartY;
				if(listener!=null)
					listener.onScrolled(drawOffset);
				if (drawOffset > touchslop) {
					if(refreshEnabled && drawOffset > refreshViewHeight && state != STATE_REFRESHING) {
						state = STATE_REFRESHING;
						// The now-visible header view takes refreshViewHeight, so only the excess
						// bounces away: releasing at 150px with a 110px header animates 40px.
						drawOffset = drawOffset-refreshViewHeight;
						if(listener!=null)
							listener.onScrolled(drawOffset);
						refreshView.setVisibility(View.VISIBLE);
						if(listener!=null)
							listener.onRefresh();
					} else {
						enableOverscroll(true);
					}
					draggingTop = false;
					animateTopBounce();
					needReturnTop = false;
					// Returning here keeps the UP or CANCEL from ListView, so the pull is not also
					// treated as a tap or fling.
					return true;
				} else {
					draggingTop = false;
					drawOffset = 0;
					if(listener!=null)
						listener.onScrolled(drawOffset);
					needReturnTop = false;
					enableOverscroll(true);
				}
			}
			if(event.getAction()==MotionEvent.ACTION_CANCEL)
				dragStartY=0;
			if(event.getAction()==MotionEvent.ACTION_UP){
				dragStartY=0;
				// A row is highlighted only for a tap: no drag past slop and the list idle at
				// ACTION_DOWN.
				if(highlightAfterClick && click && prevScrollState==0){
					int spos=pointToPosition((int)event.getX(), (int)event.getY());
					if(spos!=INVALID_POSITION && spos>=getFirstVisiblePosition() && spos<=getLastVisiblePosition() && getAdapter().isEnabled(spos)){
						View v=null;
						try{
							v=getChildAt(spos-getFirstVisiblePosition());
						}catch(Exception x){}
						
						// A long click sets skipNextHighlight, which swallows exactly one
						// following highlight.
						if(skipNextHighlight)
							skipNextHighlight=false;
						else if(v!=null)
							Global.setViewSel(v);
					}
				}
			}
			// Exceptions from ListView's handling are ignored and the event then reports as
			// consumed.
			try{
				r=super.onTouchEvent(event);
			}catch(Exception x){}
		} else {
			r=super.onTouchEvent(event);
		}
		return r;
	}
	
	private AdapterView.OnItemLongClickListener longClickListener;
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		longClickListener=listener;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id){
		if(longClickListener==null)
			return false;
		skipNextHighlight=true;
		return longClickListener.onItemLongClick(a, v, pos, id);
	}

	public void refreshDone(){
		refreshDone(true);
	}
	
	/**
	 * Does nothing unless refreshing. With wait true and the list at its top, drawOffset is set to
	 * the header's last laid-out height, so rows stay where they were as the header goes, then
	 * bounce up while new pulls stay blocked for 400ms.
	 */
	public void refreshDone(boolean wait){
		if(state==STATE_REFRESHING){
			state=STATE_PULL;
			text=getResources().getString(R.string.pull_to_refresh);
			arrowRotation=0;
			refreshView.setVisibility(View.GONE);
			animatingAfterRefresh=true;
			// Ends a pull still under the finger.
			if(draggingTop){
				dragStartY=-9000;
				draggingTop=false;
			}
			if(getFirstVisiblePosition()==0 && wait){
				drawOffset=refreshView.getHeight();
				if(listener!=null)
					listener.onScrolled(drawOffset);
				animateTopBounce();
				postDelayed(new Runnable(){
					public void run(){
						animatingAfterRefresh=false;
						enableOverscroll(true);
					}
				}, 400);
			}else
				animatingAfterRefresh=false;
		}
	}

	/**
	 * Duration is the offset in ms but at least 350: 40px takes 350ms, 500px takes 500ms.
	 * clearAnimation first stops any running arrow rotation.
	 */
	public void animateTopBounce(){
		clearAnimation();
		animStartOffset=drawOffset;
		MethodAnimation ma=new MethodAnimation(this, "onAnim", null);
		ma.setDuration(Math.max(350, (int)drawOffset));
		ma.setInterpolator(new DecelerateInterpolator(2));
		startAnimation(ma);
	}
	
	private void animateRotateForward(){
		startAnimation(fwdAnim);
	}
	
	private void animateRotateBackward(){
		startAnimation(bwdAnim);
	}
	
	private float animStartOffset;
	public void onAnim(float t){
		// Linear from animStartOffset to 0 in t; the interpolator shapes t, e.g. a 100px start at
		// t=0.5 gives 50px.
		drawOffset=animStartOffset-animStartOffset*t;
		if(listener!=null)
			listener.onScrolled(drawOffset);
		invalidate();
	}
	
	public void onAnimRotateForward(float t){
		arrowRotation=(180*t);
		invalidate();
	}
	
	public void onAnimRotateBackward(float t){
		arrowRotation=(180*(1-t));
		invalidate();
	}

	public void setTopColor(int color){
		pullBG=color;
		refreshView.setBackgroundColor(color);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		if(drawOffset<0)
			drawOffset=0;
		// Children are drawn shifted down by the whole-pixel part of drawOffset, leaving a gap at
		// the top of the view.
		canvas.translate(0, (float) Math.floor(drawOffset));
		if(drawOffset != 0 && state != STATE_REFRESHING && !animatingAfterRefresh) {
			super.dispatchDraw(canvas);
		} else {
			super.dispatchDraw(canvas);
		}
		// The gap is filled with pullBG, or the drawing-cache background color when refresh is
		// disabled, in which case no arrow or text is drawn.
		if(drawOffset>0){
			Paint p=new Paint();
			p.setColor(refreshEnabled ? pullBG : getDrawingCacheBackgroundColor());
			canvas.drawRect(0, -drawOffset, canvas.getWidth(), 0, p);
			if(refreshEnabled && state!=STATE_REFRESHING){
				Matrix mc=new Matrix();
				mc.postRotate(-arrowRotation, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				// Centers the arrow 28dp from the left edge (7dp plus 21dp) and 49dp above the
				// rows.
				mc.postTranslate((float)Math.floor(7*density+21*density-arrowBitmap.getWidth()/2), (float)Math.floor(-49*density));
				canvas.drawBitmap(arrowBitmap, mc, null);
				canvas.drawText(text, 56*density, (float)Math.floor(-32*density), textPaint);
				canvas.drawText(subtext, 56*density, (float)Math.floor(-14*density), subtextPaint);
			}
		}
		canvas.translate(0, -drawOffset);
		if(drawShadow && (drawOffset>0 || state==STATE_REFRESHING)){
			int h=Global.scale(6);
			shadowDrawable.setBounds(0, 0, getWidth(), h);
			// Shadow alpha ramps with the pull, full at the header height: 55px of a 110px header
			// gives 127. While refreshing it is full only when the list is at its top.
			float a=255*Math.min(drawOffset/refreshViewHeight, 1f);
			if(state==STATE_REFRESHING){
				a=computeVerticalScrollOffset()==0 ? 255 : 0;
			}
			shadowDrawable.setAlpha((int)a);
			shadowDrawable.draw(canvas);
		}
	}
	
	public void setOnRefreshListener(OnRefreshListener listener){
		this.listener=listener;
	}
	
	/**
	 * getLastUpdatedTime supplies the subtext when a pull or refresh starts; onScrolled receives
	 * each new drawOffset.
	 */
	public static interface OnRefreshListener{
		public void onRefresh();
		public String getLastUpdatedTime();
		public void onScrolled(float yOffset);
	}
	
	@Override
	public int computeVerticalScrollExtent() {
		// Pins the thumb to SCROLLBAR_SIZE units whenever the list can scroll.
		return super.computeVerticalScrollExtent()<super.computeVerticalScrollRange() ? SCROLLBAR_SIZE : super.computeVerticalScrollExtent();
	}
	
	@Override
	public int computeVerticalScrollOffset() {
		// Maps the raw offset so a SCROLLBAR_SIZE thumb covers the range, ignoring the first 100
		// units: range 1000, extent 400, offset 350 gives maxscroll 500, offset 250, scp 0.5,
		// result 450. Any raw offset up to 100 gives 0, which is what lets a pull start in
		// onTouchEvent.
		int maxscroll=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()-100;
		int offset=Math.max(super.computeVerticalScrollOffset()-100, 0);
		float scp=(float)offset/(float)maxscroll;
		return (int)((super.computeVerticalScrollRange()-SCROLLBAR_SIZE+100)*scp);
	}
	
	public void scrollDown(){
		// Fakes an upward fling straight into ListView, skipping the pull logic: DOWN at the
		// bottom, ten MOVEs each 50px higher, then UP 550px up. d is 10 divided by getCount,
		// truncated, so 4 rows give 2ms steps and more than 10 rows give 0.
		int d=(int) (1f/getCount()*10f);
		MotionEvent ev1=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, getHeight(), 0);
		super.onTouchEvent(ev1);
		for(int i=0;i<10;i++){
			final int _i=i;
			postDelayed(new Runnable() {
				public void run() {
					MotionEvent ev2=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0f, getHeight()-_i*50, 0);
					RefreshableListView.super.onTouchEvent(ev2);
					}
				}, i*d);
			
		}
		postDelayed(new Runnable() {
			public void run() {
				MotionEvent ev2=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, getHeight()-550, 0);
				RefreshableListView.super.onTouchEvent(ev2);
				}
			}, 11*d);
	}

	/**
	 * When false a pull still shifts and paints the list, but releasing never starts a refresh.
	 */
	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}
	
	public boolean isRefreshEnabled(){
		return refreshEnabled;
	}

	private AbsListView.OnScrollListener scrollListener;
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener=l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(scrollListener!=null)
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState=scrollState;
		if(scrollListener!=null)
			scrollListener.onScrollStateChanged(view, scrollState);
	}
	
	public boolean isHighlightAfterClick() {
		return highlightAfterClick;
	}

	public void setHighlightAfterClick(boolean highlightAfterClick) {
		this.highlightAfterClick = highlightAfterClick;
	}
	
	public boolean isDraggingEnabled() {
		return draggingEnabled;
	}

	/**
	 * When false onTouchEvent skips all pull and highlight handling and passes events straight to
	 * ListView.
	 */
	public void setDraggingEnabled(boolean draggingEnabled) {
		this.draggingEnabled = draggingEnabled;
	}

	/**
	 * Starts a refresh from code: the posted runnable sets the subtext, enters the refreshing
	 * state, shows the header, notifies the listener and jumps to the first item so the header
	 * shows.
	 */
	public void refresh(){
		post(new Runnable(){
			public void run(){
				if(listener!=null)
					subtext=listener.getLastUpdatedTime();
				((TextView) refreshView.findViewById(R.id.p2r_text2)).setText(subtext);
				((TextView) refreshView.findViewById(R.id.p2r_text2)).setTextScaleX(1);
				((TextView) refreshView.findViewById(R.id.p2r_text1)).setTextScaleX(1);
				state=STATE_REFRESHING;
				refreshView.setVisibility(View.VISIBLE);
				if(listener!=null)
					listener.onRefresh();
				drawOffset=0;
				setSelection(0);
			}
		});
	}
	
}
