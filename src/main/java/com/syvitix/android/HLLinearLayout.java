/*
 * A LinearLayout whose selected state is locked while its HighlightDrawable background reports
 * isSel. Only deselect, or a call that selects, can change it.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvitix.android.ui.HighlightDrawable;

public class HLLinearLayout extends LinearLayout {
	
	long lst=0;

	public HLLinearLayout(Context context) {
		super(context);
	}
	
	public HLLinearLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setSelected(boolean selected){
		// A request to unselect is ignored while the background reports isSel. A request to select
		// always goes through.
		if(!((HighlightDrawable)getBackground()).isSel() || selected)
			super.setSelected(selected);
	}
	
	public void setPressed(boolean pressed){
		super.setPressed(pressed);
		invalidate();
	}
	
	/**
	 * Calls the parent methods directly, bypassing the isSel guard in setSelected.
	 */
	public void deselect(){
		super.setSelected(false);
		super.setPressed(false);
	}
	
}
