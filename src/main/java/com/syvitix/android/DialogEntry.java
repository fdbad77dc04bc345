/*
 * Plain data for one conversation row: last message text, time in Unix seconds, read state,
 * message id and the other party's profile.
 */
package com.syvitix.android;

import java.util.Vector;

public class DialogEntry{
	public boolean isOut, readState, isConference=false;
	public String lastMessage;
	public int time, attachmentType=-1;
	public UserProfile profile;
	public Vector<Integer> unreadIDs=new Vector<Integer>();
	public int mid;
}
