/*
 * Measures the layout once and then reports that same cached size on every later measure pass,
 * until allowResize() re-enables a single fresh measure.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout, that doesn't change its dimensions after first measure call until allowResize() is called
 */

public class FixedRelativeLayout extends RelativeLayout{

	private int measuredWidth, measuredHeight;
	private boolean allowResize=true;
	
	public FixedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The flag is cleared after one real measure, so each allowResize() call permits exactly
		// one new measurement; while it is false the superclass, and with it the children, is not
		// measured again.
		if(allowResize){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			measuredWidth=getMeasuredWidth();
			measuredHeight=getMeasuredHeight();
			allowResize=false;
		}else{
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
	}
	
	public void allowResize(){
		allowResize=true;
	}

	public void setSelected(boolean selected){
		// A deselect request is ignored while the background is a HighlightDrawable whose isSel()
		// is true; deselect() calls the superclass directly so it can still clear the state.
		if(getBackground() instanceof HighlightDrawable && ((HighlightDrawable)getBackground()).isSel() && !selected)
			return;
		super.setSelected(selected);
	}
	
	public void setPressed(boolean pressed){
		super.setPressed(pressed);
		invalidate();
	}
	
	public void deselect(){
		super.setSelected(false);
		super.setPressed(false);
	}
}
