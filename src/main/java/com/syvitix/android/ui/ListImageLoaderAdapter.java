package com.syvitix.android.ui;

import android.graphics.Bitmap;

/**
 * Tells a ListImageLoader which images the list's items have. Items are data indices.
 */
public abstract class ListImageLoaderAdapter {
	public abstract int getItemCount();
	public abstract int getImageCountForItem(int item);
	/**
	 * May return null or "" for an image that isn't there.
	 */
	public abstract String getImageURL(int item, int image);
	/**
	 * Called on the loader's thread, not the UI thread.
	 */
	public abstract void imageLoaded(int item, int image, Bitmap bitmap);
}
