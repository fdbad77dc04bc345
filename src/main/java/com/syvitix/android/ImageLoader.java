package com.syvitix.android;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Vector;

/**
 * Loads the image whose URL is each queued view's tag, on a background thread through
 * ImageCache, and sets it on the view. Views are queued with add() and loaded by start().
 */
public class ImageLoader {
	private Vector<ImageView> views=new Vector<ImageView>();
	
	/**
	 * The flag (set for a post's one large photo) and the number (always 0) change nothing here:
	 * every image is loaded the same way.
	 */
	public ImageLoader add(ImageView view, boolean large, long x){
		views.add(view);
		return this;
	}
	
	public void start(){
		final Vector<ImageView> queue=new Vector<ImageView>(views);
		views.clear();
		new Thread(new Runnable(){
			public void run(){
				for(final ImageView view:queue){
					if(view==null || !(view.getTag() instanceof String))
						continue;
					final String url=(String)view.getTag();
					final Bitmap bmp=ImageCache.get(url);
					if(bmp!=null)
						view.post(new Runnable(){
							public void run(){
								if(url.equals(view.getTag()))
									view.setImageBitmap(bmp);
							}
						});
				}
			}
		}).start();
	}
}
