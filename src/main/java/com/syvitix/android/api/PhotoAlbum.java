package com.syvitix.android.api;

/**
 * A photo album. created and updated are Unix seconds.
 */
public class PhotoAlbum{
	public int id, oid, created, updated, numPhotos, privacy;
	public String title, descr, thumbURL;
}
