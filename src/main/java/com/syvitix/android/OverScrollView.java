package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * ScrollView that can be pulled past its ends: it grows the spacer views with ids 5 (at the top)
 * and 6 (at the bottom) of its content while the user drags beyond an end, and shrinks them back
 * when the finger lifts. init() must be called once both spacers are in place.
 */
public class OverScrollView extends ScrollView {
	private View top, bottom;
	// >0: the top spacer's height, <0: the bottom spacer's height
	private int pull, pullStart;

	public OverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(){
		top=findViewById(5);
		bottom=findViewById(6);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}
	
	private void setPull(int p){
		pull=p;
		top.getLayoutParams().width=bottom.getLayoutParams().width=LayoutParams.MATCH_PARENT;
		top.getLayoutParams().height=Math.max(p, 0);
		bottom.getLayoutParams().height=Math.max(-p, 0);
		top.requestLayout();
		bottom.requestLayout();
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent){
		if(top!=null && isTouchEvent){
			if(pull>0 || (pull==0 && scrollY+deltaY<0)){
				setPull(Math.max(0, pull-deltaY/2));
				return true;
			}
			if(pull<0 || (pull==0 && scrollY+deltaY>scrollRangeY)){
				setPull(Math.min(0, pull-deltaY/2));
				return true;
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		// keeps the content's end in view while the bottom spacer grows
		if(pull<0)
			scrollTo(0, getChildAt(0).getHeight()-getHeight());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		boolean r=super.onTouchEvent(ev);
		int action=ev.getActionMasked();
		if(top!=null && pull!=0 && (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL)){
			pullStart=pull;
			MethodAnimation anim=new MethodAnimation(this, "onAnim", null);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			startAnimation(anim);
		}
		return r;
	}
	
	/**
	 * Called by name through MethodAnimation while the spacers shrink back.
	 */
	public void onAnim(float t){
		setPull(Math.round(pullStart*(1-t)));
	}
}
