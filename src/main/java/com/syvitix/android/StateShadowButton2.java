/*
 * Picks a text shadow colour from the button's state each time that state changes and draws it as
 * a shadow 1 pixel below the text.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose text shadow colour follows its state: normal, pressed, selected or disabled.
 */
public class StateShadowButton2 extends Button {
	/**
	 * Defaults for attributes the XML leaves out: opaque white for normal and disabled, 0 (fully
	 * transparent) for pressed and selected.
	 */
	private int shadowNormal=0xffffffff, shadowPressed=0, shadowSelected=0, shadowDisabled=0xffffffff;

	public StateShadowButton2(Context context) {
		super(context);
		refreshDrawableState();
	}
	
	public StateShadowButton2(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.StateShadowTextView);
		shadowNormal=a.getColor(R.styleable.StateShadowTextView_shadowNormal, shadowNormal);
		shadowPressed=a.getColor(R.styleable.StateShadowTextView_shadowPressed, shadowPressed);
		shadowSelected=a.getColor(R.styleable.StateShadowTextView_shadowSelected, shadowSelected);
		shadowDisabled=a.getColor(R.styleable.StateShadowTextView_shadowDisabled, shadowDisabled);
		a.recycle();
		refreshDrawableState();
	}
	
	@Override
	protected void drawableStateChanged(){
		super.drawableStateChanged();
		// Disabled wins over pressed, and pressed wins over selected.
		int color=shadowNormal;
		if(!isEnabled())
			color=shadowDisabled;
		else if(isPressed())
			color=shadowPressed;
		else if(isSelected())
			color=shadowSelected;
		// A radius of 0 removes the shadow layer, so a near-zero radius keeps a sharp shadow
		// offset 1 pixel down.
		setShadowLayer(0.0000001f, 0, 1, color);
	}
}
