package com.syvitix.android.cache;

import android.content.Context;

import com.syvitix.android.NewsEntry;

/**
 * Cache of the comments feed: the news_comments table of news.db (see NewsfeedCache).
 */
public class NewsfeedCommentsCache{

	public static NewsEntry[] get(Context ctx){
		return NewsfeedCache.get(ctx, "news_comments");
	}

	/**
	 * Also stores the current time as the update time.
	 */
	public static void replace(NewsEntry[] entries, Context ctx){
		NewsfeedCache.replace(ctx, "news_comments", entries);
	}

	public static boolean hasEntries(Context ctx){
		return NewsfeedCache.hasEntries(ctx, "news_comments");
	}

	public static int getUpdateTime(Context ctx){
		return NewsfeedCache.getUpdateTime(ctx, "news_comments");
	}

	/**
	 * An oid of 0 matches any owner.
	 */
	public static void remove(int oid, int pid, Context ctx){
		NewsfeedCache.remove(ctx, "news_comments", oid, pid);
	}

	public static void update(Context ctx, int oid, int pid, int likes, int comments, boolean liked, boolean retweeted){
		NewsfeedCache.update(ctx, "news_comments", oid, pid, likes, comments, 12, (liked ? 8 : 0)|(retweeted ? 4 : 0));
	}
}
