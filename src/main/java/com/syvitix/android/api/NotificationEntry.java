package com.syvitix.android.api;

import android.text.Html;

import com.syvitix.android.NewsEntry;
import com.syvitix.android.UserProfile;

import java.util.Vector;

/**
 * One item of the replies tab. action: 1 like, 2 copy, 3 follow, 4 mention, 5 wall post,
 * 6 friend accepted. feedbackType: 1 and 4 users, 2 post, 3 comment. parentType: 0 none, 1 post,
 * 2 photo, 3 video, 4 comment, 5 topic. users may hold nulls for unknown users.
 */
public class NotificationEntry{
	public int time, action, feedbackType, parentType, commentID, numLikes, replyID, replyTime;
	public boolean isLiked;
	public NewsEntry parent, ppost;
	public UserProfile commentUser;
	public String nameDat, text, reply;
	public CharSequence displayableText;
	public Vector<UserProfile> users=new Vector<UserProfile>();

	/**
	 * Sets text (HTML) and displayableText, its rendered form.
	 */
	public void setText(String t){
		text=t;
		displayableText=Html.fromHtml(t);
	}
}
