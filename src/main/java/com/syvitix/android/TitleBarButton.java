/*
 * Builds a centred horizontal row in code, holding an icon and, when a label is given, bold white
 * text to its right.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title bar button: an icon with an optional label, as tall as the title bar.
 */
public class TitleBarButton extends LinearLayout {

	public TitleBarButton(Context context, String label, int iconRes) {
		super(context);
		setGravity(Gravity.CENTER);
		setPadding(Global.scale(12), 0, Global.scale(12), 0);
		// MATCH_PARENT height makes the button fill the bar's height.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		ImageView icon=new ImageView(context);
		icon.setImageResource(iconRes);
		// The icon takes its state from the whole button, so its state drawables react to touches
		// anywhere on it.
		icon.setDuplicateParentStateEnabled(true);
		addView(icon);
		if(label!=null){
			TextView text=new TextView(context);
			text.setText(label);
			text.setTextColor(0xffffffff);
			text.setTypeface(Global.boldFont);
			text.setPadding(Global.scale(5), 0, 0, 0);
			addView(text);
		}
	}
	
	/**
	 * Inflated from XML, it gets no icon or label.
	 */
	public TitleBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
