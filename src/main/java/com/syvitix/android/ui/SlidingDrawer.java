package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sliding audio player's drawer (root of sliding_player). The framework's drawer does the
 * work; its listener interfaces are used through this class.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
