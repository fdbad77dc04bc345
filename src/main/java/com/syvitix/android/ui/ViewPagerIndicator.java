/*
 * Draws a strip of page titles that slides along with a ViewPager. When this view is the pager's
 * listener, onPageScrolled stores the fractional position (page plus offset) and redraws, and the
 * other callbacks are passed on unchanged to the listener set here. onDraw places the titles near
 * that position and shows each arrow only while a page lies on its side. onTouchEvent turns taps
 * on the outer thirds into setCurrentItem calls on the pager.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.syvitix.android.Global;
import com.syvitix.android.R;

/**
 * Title strip for a ViewPager: the current page's title in the middle, its neighbours' titles at
 * the sides next to arrows. The titles follow the pager's scrolling; tapping a side pages over.
 * The pager's callbacks are passed on to the listener set here.
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private String[] titles={};
	private boolean lowercase=true;
	/**
	 * This is a fractional page, for example 1.25 when a quarter of the way from page 1 to page 2.
	 */
	private float position;
	private Drawable leftArrow, rightArrow;
	private int textColor, inactiveTextColor, shadowColor=0xffffffff, inactiveShadowColor=0xffffffff;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewPagerIndicator(Context context, ViewPager pager) {
		this(context, pager, R.drawable.bg_navbar, R.drawable.ic_nav_arrow_left, R.drawable.ic_nav_arrow_right, 0xff45668e, 0xff9aa9ba);
	}
	
	public ViewPagerIndicator(Context context, ViewPager pager, int bgDrawable, int leftArrowDrawable, int rightArrowDrawable, int textColor, int inactiveTextColor) {
		super(context);
		this.pager=pager;
		setBackgroundResource(bgDrawable);
		leftArrow=getResources().getDrawable(leftArrowDrawable);
		rightArrow=getResources().getDrawable(rightArrowDrawable);
		this.textColor=textColor;
		this.inactiveTextColor=inactiveTextColor;
		paint.setTextSize(Global.scale(16));
		paint.setTextAlign(Paint.Align.CENTER);
		if(Global.boldFont!=null)
			paint.setTypeface(Global.boldFont);
	}
	
	public void setTitles(String[] titles){
		this.titles=titles;
		invalidate();
	}
	
	public void setTitlesInLowercase(boolean lowercase){
		this.lowercase=lowercase;
		invalidate();
	}
	
	/**
	 * Text shadow colours of the current title and of the other titles.
	 */
	public void setShadow(int shadowColor, int inactiveShadowColor){
		this.shadowColor=shadowColor;
		this.inactiveShadowColor=inactiveShadowColor;
		invalidate();
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l){
		listener=l;
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
		this.position=position+positionOffset;
		invalidate();
		if(listener!=null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
	
	public void onPageSelected(int position){
		if(listener!=null)
			listener.onPageSelected(position);
	}
	
	public void onPageScrollStateChanged(int state){
		if(listener!=null)
			listener.onPageScrollStateChanged(state);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(Global.scale(36), heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		int w=getWidth(), h=getHeight(), pad=Global.scale(8);
		int lw=leftArrow.getIntrinsicWidth(), rw=rightArrow.getIntrinsicWidth();
		// The 0.01 margins hide an arrow once the position is within a hundredth of an end. With 3
		// titles, the right arrow shows only while the position is below 1.99.
		if(position>0.01f){
			leftArrow.setBounds(pad, (h-leftArrow.getIntrinsicHeight())/2, pad+lw, (h+leftArrow.getIntrinsicHeight())/2);
			leftArrow.draw(canvas);
		}
		if(position<titles.length-1.01f){
			rightArrow.setBounds(w-pad-rw, (h-rightArrow.getIntrinsicHeight())/2, w-pad, (h+rightArrow.getIntrinsicHeight())/2);
			rightArrow.draw(canvas);
		}
		// The baseline is moved by half of (descent + ascent), so the glyphs are centred on h/2.
		float y=h/2-(paint.descent()+paint.ascent())/2;
		for(int i=0;i<titles.length;i++){
			float d=i-position;
			// Only titles within 1.5 pages of the position are drawn, which is at most the current
			// title and its two neighbours.
			if(Math.abs(d)>1.5f || titles[i]==null)
				continue;
			String t=lowercase ? titles[i].toLowerCase() : titles[i];
			float tw=paint.measureText(t);
			// A neighbour's title sits next to its arrow; the current one is centred.
			float side=w/2f-(d<0 ? pad*2+lw : pad*2+rw)-tw/2;
			// A title counts as current while it is within half a page of the position.
			boolean active=Math.abs(d)<0.5f;
			paint.setColor(active ? textColor : inactiveTextColor);
			// The near-zero radius gives a sharp 1 px shadow just below the text. A radius of
			// exactly 0 would remove the shadow layer instead.
			paint.setShadowLayer(0.0000001f, 0, 1, active ? shadowColor : inactiveShadowColor);
			// x moves linearly with d. d=0 centres the title, and d=±1 puts it side pixels from
			// the centre. Example: w=480, pad=16, lw=20 and a 100 px title give side 138, so at
			// d=-1 the title's centre is at x 102. Flooring side at 0 keeps an over-wide title
			// centred instead of crossing over.
			canvas.drawText(t, w/2f+d*Math.max(0, side), y, paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if(ev.getAction()==MotionEvent.ACTION_UP){
			int cur=pager.getCurrentPage();
			// Taps act on ACTION_UP in the left or right third only. The checks against 0 and
			// titles.length-1 keep the requested page in range.
			if(ev.getX()<getWidth()/3 && cur>0)
				pager.setCurrentItem(cur-1, true);
			if(ev.getX()>getWidth()*2/3 && cur<titles.length-1)
				pager.setCurrentItem(cur+1, true);
		}
		// The strip consumes every touch, so a down is kept and the later up reaches this method.
		return true;
	}
}
