package com.syvitix.android.cache;

import android.content.Context;

import com.syvitix.android.NewsEntry;

/**
 * Cache of the signed-in user's own wall: the wall table of news.db (see NewsfeedCache).
 */
public class UserWallCache{

	public static NewsEntry[] get(Context ctx){
		return NewsfeedCache.get(ctx, "wall");
	}

	/**
	 * Also stores the current time as the update time.
	 */
	public static void replace(NewsEntry[] entries, Context ctx){
		NewsfeedCache.replace(ctx, "wall", entries);
	}

	public static boolean hasEntries(Context ctx){
		return NewsfeedCache.hasEntries(ctx, "wall");
	}

	public static int getUpdateTime(Context ctx){
		return NewsfeedCache.getUpdateTime(ctx, "wall");
	}

	/**
	 * Puts a new post first.
	 */
	public static void add(NewsEntry e, Context ctx){
		NewsfeedCache.add(ctx, "wall", e);
	}

	public static void remove(int pid, Context ctx){
		NewsfeedCache.remove(ctx, "wall", 0, pid);
	}

	/**
	 * An oid of 0 matches any owner.
	 */
	public static void update(Context ctx, int oid, int pid, int likes, int comments, boolean liked){
		NewsfeedCache.update(ctx, "wall", oid, pid, likes, comments, 8, liked ? 8 : 0);
	}
}
