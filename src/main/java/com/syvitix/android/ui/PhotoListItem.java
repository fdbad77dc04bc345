/*
 * A dark cell holding one image view that stays invisible until a bitmap is set. setBitmapAnimated
 * fades the image in only for the first bitmap after reset. setBitmap shows a bitmap at once and
 * counts as that first one, and reset clears the image and re-arms the fade.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PhotoListItem extends FrameLayout {
	
	private int image, item;
	private ImageView img;
	private long animStartTime=0;
	private boolean reset=true;
	
	public PhotoListItem(Context context) {
		super(context);
		init();
	}

	public PhotoListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhotoListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		setBackgroundColor(0xff222222);
		img=new ImageView(getContext());
		img.setBackgroundColor(0xff000000);
		img.setVisibility(View.INVISIBLE);
		addView(img);
	}
	
	public void setBitmapAnimated(Bitmap bmp){
		// Skips the update only when the same bitmap is already shown; a null bmp always passes
		// and clears the image.
		if(img.getDrawable()==null || bmp==null || !(img.getDrawable() instanceof BitmapDrawable) || !bmp.equals(((BitmapDrawable)img.getDrawable()).getBitmap())){
			img.setImageBitmap(bmp);
			img.setVisibility(View.VISIBLE);
			// Only the first change after reset fades in over 200 ms; later changes appear without
			// animation.
			if(reset){
				animStartTime=System.currentTimeMillis();
				AlphaAnimation aa=new AlphaAnimation(0, 1);
				aa.setDuration(200);
				img.startAnimation(aa);
				reset=false;
			}
		}
	}

	/**
	 * Stops any running fade and marks the cell as already shown, so a following setBitmapAnimated
	 * does not fade.
	 */
	public void setBitmap(Bitmap bmp){
		img.clearAnimation();
		img.setVisibility(View.VISIBLE);
		img.setImageBitmap(bmp);
		reset=false;
	}

	public void reset(){
		reset=true;
		img.clearAnimation();
		img.setImageBitmap(null);
		img.setVisibility(View.INVISIBLE);
	}
}
