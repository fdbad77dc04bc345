package com.syvitix.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.syvitix.android.R;
import com.syvitix.android.VKApplication;

/**
 * List row background: draws R.drawable.highlight, or highlight_first for the first row, in the
 * row's state. isSel tells the row views that the row is selected, so they keep it selected
 * until deselect().
 */
public class HighlightDrawable extends Drawable {
	private boolean first;
	private Drawable d=load(false);
	
	private static Drawable load(boolean first){
		return VKApplication.context.getResources().getDrawable(first ? R.drawable.highlight_first : R.drawable.highlight);
	}
	
	public void setFirst(boolean first){
		if(this.first==first)
			return;
		this.first=first;
		d=load(first);
		d.setState(getState());
		d.setBounds(getBounds());
		invalidateSelf();
	}
	
	public boolean isSel(){
		for(int s:getState())
			if(s==android.R.attr.state_selected)
				return true;
		return false;
	}
	
	@Override
	public boolean isStateful(){
		return true;
	}
	
	@Override
	protected boolean onStateChange(int[] state){
		return d.setState(state);
	}
	
	@Override
	protected void onBoundsChange(Rect bounds){
		d.setBounds(bounds);
	}
	
	@Override
	public boolean getPadding(Rect padding){
		return d.getPadding(padding);
	}
	
	@Override
	public void draw(Canvas canvas){
		d.draw(canvas);
	}
	
	@Override
	public void setAlpha(int alpha){
		d.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf){
		d.setColorFilter(cf);
	}
	
	@Override
	public int getOpacity(){
		return d.getOpacity();
	}
}
