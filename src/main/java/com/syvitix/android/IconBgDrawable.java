/*
 * Wraps an icon so that it draws at its intrinsic size, against the left edge and centered
 * vertically in whatever bounds it is given. It also reports left padding so that content starts
 * after the icon. Drawing, state, opacity, configurations and intrinsic size all come from the
 * wrapped icon.
 */
package com.syvitix.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class IconBgDrawable extends Drawable {
	private Drawable drawable;
	
	public IconBgDrawable(Drawable icon){
		drawable=icon;
	}
	
	/**
	 * Centers the icon on the height of bounds. With a height of 40 and a 24x24 icon, it spans
	 * top+8 to top+32 and covers the icon's width from left.
	 */
	public void setBounds(Rect bounds){
		super.setBounds(bounds);
		int bw=drawable.getIntrinsicWidth();
		int bh=drawable.getIntrinsicHeight();
		int rh=bounds.height();
		Rect r=new Rect(bounds.left, bounds.top+rh/2-bh/2, bounds.left+bw, bounds.top+rh/2+bh/2);
		Log.d("vk", "bounds "+r);
		drawable.setBounds(r);
	}
	public void setBounds(int left, int top, int right, int bottom){
		int bw=drawable.getIntrinsicWidth();
		int bh=drawable.getIntrinsicHeight();
		// Bounds shorter than the icon are grown downward to the icon's height, so the computed
		// icon rect never pokes above top.
		if(bottom-top<bh)
			bottom=top+bh;
		int rh=bottom-top;
		super.setBounds(left, top, right, bottom);
		drawable.setBounds(left, rh/2+top-bh/2, left+bw, rh/2+top+bh/2);
		drawable.invalidateSelf();
	}
	
	public void draw(Canvas canvas) {
		drawable.draw(canvas);
	}
	
	public boolean getPadding (Rect padding){
		// Padding equals the icon width plus a scaled 5-unit gap, so a view using this as its
		// background lays its content out to the right of the icon.
		padding.left=drawable.getIntrinsicWidth()+Global.scale(5f);
		padding.bottom=padding.right=padding.top=0;
		return true;
	}

	public boolean isStateful(){
		return true;
	}
	
	/**
	 * Forwarding state lets a stateful icon, such as a selector, change with the host view's
	 * pressed or selected state. isStateful returning true makes the view pass that state on.
	 */
	public boolean setState(int[] stateSet){
		return drawable.setState(stateSet);
	}
	
	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	@Override
	public int getChangingConfigurations() {
		return drawable.getChangingConfigurations();
	}
	
	@Override
	public int getIntrinsicWidth(){
		return drawable.getIntrinsicWidth();
	}
	
	@Override
	public int getIntrinsicHeight(){
		return drawable.getIntrinsicHeight();
	}
}
