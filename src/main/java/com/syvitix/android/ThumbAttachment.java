/*
 * Contract for attachments shown as sized thumbnails: URL, dimensions, ratio and view bounds.
 */
package com.syvitix.android;

public interface ThumbAttachment{
	public void setViewSize(float maxW, float maxH, boolean singleW, boolean singleH);
	public String getThumbURL();
	public int getWidth();
	public int getHeight();
	public float getRatio();
}
