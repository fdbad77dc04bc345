/*
 * A TextView whose setHTML renders HTML, resolving each image src as a drawable resource id.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can show HTML whose images are drawable resource ids: <img src='2130837706'/>.
 */
public class ExTextView extends TextView {

	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHTML(String html){
		setText(Html.fromHtml(html, new Html.ImageGetter(){
			public Drawable getDrawable(String src){
				// src must be a decimal integer, or parseInt throws out of setHTML.
				Drawable d=getResources().getDrawable(Integer.parseInt(src));
				// Html lays images out by their bounds, so intrinsic size is set here.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		}, null));
	}
}
