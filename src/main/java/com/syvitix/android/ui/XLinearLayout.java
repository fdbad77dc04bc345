package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvitix.android.Global;

/**
 * LinearLayout that tells a listener when the soft keyboard shows or hides, judged by its own
 * height shrinking or growing by more than 100 dp at the same width (adjustResize).
 */
public class XLinearLayout extends LinearLayout {
	public interface OnKeyboardStateChangeListener{
		public void onKeyboardStateChanged(boolean visible);
	}
	
	private OnKeyboardStateChangeListener listener;
	private boolean keyboardVisible;

	public XLinearLayout(Context context) {
		super(context);
	}
	
	public XLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnKeyboardStateListener(OnKeyboardStateChangeListener l){
		listener=l;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		if(oldh==0 || w!=oldw)
			return;
		boolean visible=keyboardVisible;
		if(h<oldh-Global.scale(100))
			visible=true;
		else if(h>oldh+Global.scale(100))
			visible=false;
		if(visible!=keyboardVisible){
			keyboardVisible=visible;
			if(listener!=null)
				listener.onKeyboardStateChanged(visible);
		}
	}
}
