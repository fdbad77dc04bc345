/*
 * onMeasure and onLayout walk the children in the same order with the same wrap rule, skipping
 * GONE ones and putting spacing between items and between lines. This way the size measured
 * matches the positions used.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.syvitix.android.Global;

/**
 * Lays its children out left to right and starts a new line when the next one doesn't fit.
 */
public class FlowLayout extends ViewGroup {
	private int spacing=Global.scale(5);

	public FlowLayout(Context context) {
		super(context);
	}
	
	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams(){
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// With an unspecified width, lines never wrap; otherwise the limit is the width inside the
		// padding.
		int maxWidth=MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight();
		int x=0, y=0, lineHeight=0, width=0;
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			if(child.getVisibility()==GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// The x>0 test keeps a child wider than the line alone on its line instead of leaving
			// an empty line. With a limit of 100, children 60 and 60 and spacing 5: the first
			// gives x=65, and 65+60>100 wraps the second, adding the first line height plus 5 to
			// y.
			if(x>0 && x+child.getMeasuredWidth()>maxWidth){
				x=0;
				y+=lineHeight+spacing;
				lineHeight=0;
			}
			x+=child.getMeasuredWidth();
			// Recorded before the spacing is added, so trailing spacing isn't counted in the
			// width.
			width=Math.max(width, x);
			x+=spacing;
			lineHeight=Math.max(lineHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width+getPaddingLeft()+getPaddingRight(), widthMeasureSpec), resolveSize(y+lineHeight+getPaddingTop()+getPaddingBottom(), heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		int maxX=r-l-getPaddingRight();
		int x=getPaddingLeft(), y=getPaddingTop(), lineHeight=0;
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			if(child.getVisibility()==GONE)
				continue;
			int w=child.getMeasuredWidth(), h=child.getMeasuredHeight();
			// Same rule as onMeasure, shifted by the left padding.
			if(x>getPaddingLeft() && x+w>maxX){
				x=getPaddingLeft();
				y+=lineHeight+spacing;
				lineHeight=0;
			}
			child.layout(x, y, x+w, y+h);
			x+=w+spacing;
			lineHeight=Math.max(lineHeight, h);
		}
	}
}
