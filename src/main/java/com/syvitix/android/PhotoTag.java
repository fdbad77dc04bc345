package com.syvitix.android;

import java.io.Serializable;

/**
 * A person marked on a photo. x1, y1, x2, y2 are percent (0 to 100) of the image.
 * Serializable so Photo can parcel its tags.
 */
public class PhotoTag implements Serializable{
	public int id, userID;
	public String userName;
	public float x1, y1, x2, y2;
}
