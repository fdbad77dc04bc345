/*
 * Draws an image clipped to a rounded rectangle, with an optional caption strip and a bitmap
 * centred on top. onDraw clips the canvas when the radius is positive and lets ImageView draw the
 * picture. It paints the strip and the shortened title inside that same clip, then restores the
 * canvas and draws the overlay outside the clip, so the rounding never cuts the overlay. Each
 * setter stores its value and invalidates, so the next draw uses it.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvitix.android.Global;
import com.syvitix.android.R;

/**
 * ImageView with rounded corners, an optional bitmap drawn in the middle (the video play sign)
 * and an optional title on a dark strip along the bottom (a document's name).
 */
public class RoundedImageView extends ImageView {
	private int radius;
	private Bitmap overlay;
	private String title;
	private Path path=new Path();
	private RectF rect=new RectF();
	private TextPaint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint stripPaint=new Paint();

	public RoundedImageView(Context context) {
		super(context);
	}
	
	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is read in pixels from the cornerRadius attribute. Without that attribute it
		// stays 0, and onDraw then makes no clip.
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		radius=a.getDimensionPixelSize(R.styleable.RoundedImageView_cornerRadius, 0);
		a.recycle();
	}
	
	public void setCornerRadius(int px){
		radius=px;
		invalidate();
	}
	
	public void setOverlay(Bitmap bmp){
		overlay=bmp;
		invalidate();
	}
	
	public void setTitle(String title){
		this.title=title;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		int w=getWidth(), h=getHeight();
		canvas.save();
		if(radius>0){
			path.reset();
			rect.set(0, 0, w, h);
			path.addRoundRect(rect, radius, radius, Path.Direction.CW);
			canvas.clipPath(path);
		}
		super.onDraw(canvas);
		if(title!=null){
			int pad=Global.scale(5);
			textPaint.setTextSize(Global.scale(12));
			textPaint.setColor(0xffffffff);
			// The strip is one text line tall plus pad above and below. The baseline sits pad plus
			// descent above the bottom edge, which centres the glyphs in the strip.
			float th=textPaint.descent()-textPaint.ascent()+pad*2;
			stripPaint.setColor(0x99000000);
			canvas.drawRect(0, h-th, w, h, stripPaint);
			// The title is fitted to the width minus both pads, so a long name ends in an ellipsis
			// instead of running past the right edge.
			CharSequence t=TextUtils.ellipsize(title, textPaint, w-pad*2, TextUtils.TruncateAt.END);
			canvas.drawText(t, 0, t.length(), pad, h-pad-textPaint.descent(), textPaint);
		}
		// Restoring before the overlay keeps the overlay out of the rounded clip.
		canvas.restore();
		// Integer division centres the overlay. If the overlay is larger than the view, the
		// offsets go negative and it is cropped equally on both sides.
		if(overlay!=null)
			canvas.drawBitmap(overlay, (w-overlay.getWidth())/2, (h-overlay.getHeight())/2, null);
	}
}
