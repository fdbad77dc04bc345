/*
 * Builds one chat message row: linkified text inside a bubble background, with an optional masked
 * sender photo. Incoming rows sit on the left and outgoing rows on the right. After linkifying,
 * link spans are swapped for non-underlined ones and the drawables of image spans are collected.
 * Color spans of exact opaque green are swapped for state-aware ones, so pressing or selecting the
 * row recolors the links and marked text and updates the attachment icons' state. ImgGetter turns
 * numeric image sources in parsed HTML into attachment icons.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public class ChatBubble extends LinearLayout {
	TextView txt;
	Vector<Drawable> attachImgs=new Vector<Drawable>();

	public ChatBubble(Context context, CharSequence text, boolean out, boolean showPhoto) {
		super(context);
		txt=new TextView(context);
		setGravity(out ? Gravity.RIGHT : Gravity.LEFT);
		txt.setTextColor(getResources().getColorStateList(R.color.main_text));
		txt.setLinkTextColor(0xff2b587a);
		txt.setHighlightColor(0x802b587a);
		txt.setBackgroundResource(out ? R.drawable.chat_bubble_2 : R.drawable.chat_bubble_1);
		// The SPANNABLE buffer type is what lets stripUnderlines cast getText() to Spannable.
		txt.setText(text, TextView.BufferType.SPANNABLE);
		txt.setFocusable(true);
		txt.setSelectAllOnFocus(true);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight=1;
		Linkify.addLinks(txt, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
  		// Linkify installs a link movement method when it adds links; clearing it keeps the link
  		// spans for drawing while taps reach the view's normal handling.
  		txt.setMovementMethod(null);
  		// If the cast or the span rewrite fails, the bubble keeps Linkify's default link style.
  		try{
		    stripUnderlines((Spannable)txt.getText());
  		}catch(Exception ex){}
		setOrientation(HORIZONTAL);
		setGravity(out ? Gravity.RIGHT : Gravity.LEFT);
		ImageView photo=null;
		FrameLayout photoHolder=null;
		if(showPhoto){
			// The photo is 33.4 dp square; at density 2.0 that is round(66.8) = 67 px.
			int ps=Math.round(33.4f*Global.displayDensity);
		    photoHolder=new FrameLayout(context);
		    photo=new ImageView(context);
		    photo.setLayoutParams(new FrameLayout.LayoutParams(ps, ps));
		    // The fixed id lets other code find the photo view with findViewById(1).
		    photo.setId(1);
		    photoHolder.addView(photo);
		    ImageView mask=new ImageView(context);
		    mask.setLayoutParams(new FrameLayout.LayoutParams(ps, ps));
		    mask.setImageResource(R.drawable.chat_photo_mask);
		    photoHolder.addView(mask);
		    photoHolder.setPadding(!out ? (int)(7*Global.displayDensity) : 0, 0, out ? (int)(7*Global.displayDensity) : 0, 0);
		    LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    llp.gravity=Gravity.BOTTOM;
		    photoHolder.setLayoutParams(llp);
		}
		// Incoming rows get the photo, then the text box; outgoing rows get the box, then the
		// photo.
		if(photoHolder!=null && !out) addView(photoHolder);
		FrameLayout box=new FrameLayout(context);
		FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flp.gravity=out ? Gravity.RIGHT : Gravity.LEFT;
		box.addView(txt, flp);
		addView(box, lp);
		if(photoHolder!=null && out) addView(photoHolder);
		// 20 dp of padding goes on the side away from the sender (left for outgoing, right for
		// incoming), and 5 dp goes above and below.
		setPadding(out ? (int)(20*Global.displayDensity) : 0, (int)(5*Global.displayDensity), !out ? (int)(20*Global.displayDensity) : 0, (int)(5*Global.displayDensity));
	}
	
	@Override
	protected void drawableStateChanged() {
		// Every descendant is marked pressed while the row is pressed or selected. Each collected
		// attachment drawable gets the row's full drawable state, so the icons follow it too.
		setStateOnGroup(this, this.isPressed() || this.isSelected());
		for (int i = 0; i < attachImgs.size(); i++) {
			Drawable d=attachImgs.elementAt(i);
			d.setState(this.getDrawableState());
		}
	}

	/**
	 * Recurses so that views nested inside the photo holder and the text box change state as well.
	 */
	private void setStateOnGroup(ViewGroup vg, boolean pressed){
		for (int i = 0; i < vg.getChildCount(); i++) {
			View _v=vg.getChildAt(i);
			_v.setPressed(pressed);
			if(_v instanceof ViewGroup)
				setStateOnGroup((ViewGroup)_v, pressed);
		}
	}


	private Spannable stripUnderlines(Spannable s) {
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		ImageSpan[] imgSpans = s.getSpans(0, s.length(), ImageSpan.class);
		for (ImageSpan span : imgSpans) {
			s.getSpanStart(span);
			s.getSpanEnd(span);
			Log.d("vk", span.getDrawable()+"");
			// Kept so that drawableStateChanged can pass the row's state to these icons.
			attachImgs.add(span.getDrawable());
		}
		ForegroundColorSpan[] colorSpans=s.getSpans(0, s.length(), ForegroundColorSpan.class);
		for(ForegroundColorSpan span : colorSpans){
			// Only spans of exactly 0xff00ff00 are treated as markers; any other color stays as it
			// was set.
			if(span.getForegroundColor()==0xff00ff00){
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				span=new StateColorSpan(span.getForegroundColor());
				s.setSpan(span, start, end, 0);
			}
		}
		return s;
	}
	
	public static class ImgGetter implements Html.ImageGetter{
		@Override
		public Drawable getDrawable(String st) {
			// st must be a decimal number. A source outside 1 to 4 leaves bmp null, and setBounds
			// then throws NullPointerException.
			int src=Integer.parseInt(st);
			Drawable bmp=null;
			switch(src){
			case 1:
				bmp=Global.res.getDrawable(R.drawable.ic_msg_attach_audio);
				break;
			case 2:
				bmp=Global.res.getDrawable(R.drawable.ic_msg_attach_video);
				break;
			case 3:
				bmp=Global.res.getDrawable(R.drawable.ic_msg_attach_photo);
				break;
			case 4:
				bmp=Global.res.getDrawable(R.drawable.ic_msg_attach_doc);
				break;
			}
			// Bounds are set to the intrinsic size because ImageSpan draws the drawable within its
			// bounds.
			bmp.setBounds(0, 0, bmp.getIntrinsicWidth(), bmp.getIntrinsicHeight());
		
			return bmp;
		}
		
	}
	
	
	private class StateColorSpan extends ForegroundColorSpan {

		public StateColorSpan(int color) {
			super(color);
		}
		
		/**
		 * super sets the span's own green, which is then overridden whenever the paint carries a
		 * drawable state: white while the row is pressed or selected, otherwise the same blue as
		 * links.
		 */
		public void updateDrawState(TextPaint tp) {
	        super.updateDrawState(tp);
	        tp.setUnderlineText(false);
	        if(tp.drawableState!=null){
		        if(isPressed() || isSelected())
		        	tp.setColor(0xffffffff);
		        else
		        	tp.setColor(0xff2b587a);
	        }
		}

		
	}

	private class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }
	    /**
	     * Same coloring as StateColorSpan, plus URLSpan's click behavior, with the underline that
	     * URLSpan adds removed.
	     */
	    public void updateDrawState(TextPaint tp) {
	        super.updateDrawState(tp);
	        tp.setUnderlineText(false);
	        if(tp.drawableState!=null){
		        if(isPressed() || isSelected())
		        	tp.setColor(0xffffffff);
		        else
		        	tp.setColor(0xff2b587a);
	        }
	    }
	}
}
