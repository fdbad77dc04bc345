/*
 * Works like HLLinearLayout for a RelativeLayout. The selected state is kept while a
 * HighlightDrawable background reports isSel, and deselect clears it regardless.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.syvitix.android.ui.HighlightDrawable;

public class HLRelativeLayout extends RelativeLayout {

	long lst=0;
	
	public HLRelativeLayout(Context context) {
		super(context);
	}
	
	public HLRelativeLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void setSelected(boolean selected){
		// A background that is not a HighlightDrawable never blocks the change. Otherwise, a
		// request to unselect is ignored while isSel is true.
		if(!(getBackground() instanceof HighlightDrawable) || !((HighlightDrawable)getBackground()).isSel() || selected)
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
