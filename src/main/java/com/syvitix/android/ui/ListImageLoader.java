package com.syvitix.android.ui;

import android.graphics.Bitmap;
import android.util.Log;

import com.syvitix.android.ImageCache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Loads the images of a range of list items on a background thread through ImageCache and hands
 * each one to the adapter. A new load() or cancel() stops the run in progress. The loaded images
 * are kept for the list's getView until clear().
 */
public class ListImageLoader {
	/**
	 * When false, an image that was already loaded is not handed to the adapter again.
	 */
	public boolean allowRepeat=true;
	private ListImageLoaderAdapter adapter;
	private HashMap<String, SoftReference<Bitmap>> images=new HashMap<String, SoftReference<Bitmap>>();
	private boolean active=true;
	private int runID;
	private ImageCache.RequestWrapper request;
	
	public void setAdapter(ListImageLoaderAdapter adapter){
		this.adapter=adapter;
	}
	
	public ListImageLoaderAdapter getAdapter(){
		return adapter;
	}
	
	/**
	 * Loads the images of items first to first+count (clamped to the adapter's items). Safe to call
	 * from any thread.
	 */
	public synchronized void load(final int first, final int count){
		cancel();
		if(!active || adapter==null)
			return;
		final int id=runID;
		new Thread(new Runnable(){
			public void run(){
				loadItems(id, first, count);
			}
		}).start();
	}
	
	private void loadItems(int id, int first, int count){
		try{
			int last=Math.min(first+count, adapter.getItemCount()-1);
			for(int item=Math.max(0, first);item<=last;item++){
				for(int image=0;image<adapter.getImageCountForItem(item);image++){
					String url=adapter.getImageURL(item, image);
					if(url==null || url.length()==0)
						continue;
					ImageCache.RequestWrapper w=new ImageCache.RequestWrapper();
					Bitmap bmp;
					synchronized(this){
						if(id!=runID)
							return;
						bmp=getImage(url);
						request=w;
					}
					if(bmp!=null){
						if(!allowRepeat)
							continue;
					}else{
						bmp=ImageCache.get(url, w);
						if(bmp==null)
							continue;
						synchronized(this){
							if(active)
								images.put(url, new SoftReference<Bitmap>(bmp));
							if(id!=runID)
								return;
						}
					}
					adapter.imageLoaded(item, image, bmp);
				}
			}
		}catch(Exception x){
			// the list changed under the run
			Log.w("vk", x);
		}
	}
	
	public synchronized void cancel(){
		runID++;
		if(request!=null && request.request!=null)
			request.request.abort();
		request=null;
	}
	
	/**
	 * Forgets the loaded images and loads nothing until activate().
	 */
	public synchronized void clear(){
		cancel();
		active=false;
		images.clear();
	}
	
	public synchronized void activate(){
		active=true;
	}
	
	public synchronized boolean isAlreadyLoaded(String url){
		return getImage(url)!=null;
	}
	
	public synchronized Bitmap getImage(String url){
		SoftReference<Bitmap> ref=images.get(url);
		return ref==null ? null : ref.get();
	}
}
