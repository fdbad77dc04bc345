package com.syvitix.android.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table definitions of the caches. The open helpers call these from onCreate and again from
 * onUpgrade, so each one drops the old table first (the chat tables, made on every write, are
 * only created when missing).
 */
public class CacheTables{

	/**
	 * DialogsCache reads the columns by index, so their order is fixed.
	 */
	public static void createDialogs(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `dialogslist`");
		db.execSQL("CREATE TABLE `dialogslist` (`uid` int, `photo` text, `title` text, `lastmsg` text, `time` int, `readstate` int, `attach_type` int default -1)");
	}

	/**
	 * FriendsCache reads the columns by index and relies on uid being unique.
	 */
	public static void createFriends(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `friendlist`");
		db.execSQL("CREATE TABLE `friendlist` (`uid` int PRIMARY KEY, `firstname` text, `lastname` text, `photo` text)");
	}

	/**
	 * A message stored again (same mid) replaces the old row.
	 */
	public static void createChat(SQLiteDatabase db, int peerID){
		db.execSQL("CREATE TABLE IF NOT EXISTS `chat"+peerID+"` (`mid` int PRIMARY KEY ON CONFLICT REPLACE, `sender` int, `text` text, `attachments` blob, `time` int, `readstate` int)");
	}

	/**
	 * A table of news entries (see NewsfeedCache): owner, post id, the like and comment state,
	 * and the entry's bytes.
	 */
	public static void createNews(SQLiteDatabase db, String table){
		db.execSQL("DROP TABLE IF EXISTS `"+table+"`");
		db.execSQL("CREATE TABLE `"+table+"` (`uid` int, `pid` int, `likes` int, `comments` int, `flags` int, `data` blob)");
	}

	/**
	 * GroupsCache reads the columns by index.
	 */
	public static void createGroups(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `grouplist`");
		db.execSQL("CREATE TABLE `grouplist` (`gid` int PRIMARY KEY ON CONFLICT REPLACE, `name` text, `photo` text, `is_admin` int, `is_closed` int, `type` int)");
	}
}
