package com.syvitix.android.api;

/**
 * Plain data holder for a video album's id and title.
 */
public class VideoAlbum{
	public int id;
	public String title;
}
