package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvitix.android.NewsEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * News feed cache in the news table of news.db, in the order it was given (newest first). The
 * comments feed (news_comments) and the own wall (wall) keep their tables in the same file and
 * use the table methods here. A row holds the entry's bytes (NewsEntry.serialize) plus the owner
 * and post id it is found by and the likes, comments and flags that update changes. Each table's
 * last update time is kept in a file named after it.
 */
public class NewsfeedCache{

	public static NewsEntry[] get(Context ctx){
		return get(ctx, "news");
	}

	/**
	 * The entries without the feed's photo items (types 6 and 7).
	 */
	public static NewsEntry[] getPostsOnly(Context ctx){
		Vector<NewsEntry> posts=new Vector<NewsEntry>();
		for(NewsEntry e:get(ctx))
			if(e.type!=6 && e.type!=7)
				posts.add(e);
		return posts.toArray(new NewsEntry[0]);
	}

	/**
	 * Also stores the current time as the update time. LegacyFeedCache calls this by reflection.
	 */
	public static void replace(NewsEntry[] entries, Context ctx){
		replace(ctx, "news", entries);
	}

	public static void add(NewsEntry e, Context ctx){
		add(ctx, "news", e);
	}

	/**
	 * An oid of 0 matches any owner.
	 */
	public static void remove(int oid, int pid, Context ctx){
		remove(ctx, "news", oid, pid);
	}

	public static void update(Context ctx, int oid, int pid, int likes, int comments, boolean liked, boolean retweeted){
		update(ctx, "news", oid, pid, likes, comments, 12, (liked ? 8 : 0)|(retweeted ? 4 : 0));
	}

	public static boolean hasEntries(Context ctx){
		return hasEntries(ctx, "news");
	}

	public static int getUpdateTime(Context ctx){
		return getUpdateTime(ctx, "news");
	}

	/**
	 * LegacyFeedCache calls this by reflection.
	 */
	public static void setUpdateTime(Context ctx, int ut){
		setUpdateTime(ctx, "news", ut);
	}

	static NewsEntry[] get(Context ctx, String table){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getReadableDatabase();
		Vector<NewsEntry> entries=new Vector<NewsEntry>();
		Cursor cursor=null;
		try{
			cursor=db.query(table, new String[]{"data", "likes", "comments", "flags"}, null, null, null, null, "rowid");
			while(cursor.moveToNext()){
				NewsEntry e=NewsEntry.deserialize(cursor.getBlob(0));
				e.numLikes=cursor.getInt(1);
				e.numComments=cursor.getInt(2);
				e.flags=cursor.getInt(3);
				entries.add(e);
			}
		}catch(Exception x){
			Log.e("vk", "Error reading news cache DB!", x);
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		db.close();
		helper.close();
		return entries.toArray(new NewsEntry[0]);
	}

	/**
	 * The delete and the inserts share one transaction, so on failure the previous entries are
	 * kept. Stores the current time as the table's update time.
	 */
	static void replace(Context ctx, String table, NewsEntry[] entries){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.delete(table, null, null);
			for(NewsEntry e:entries){
				ContentValues values=new ContentValues();
				values.put("uid", e.ownerID);
				values.put("pid", e.postID);
				values.put("likes", e.numLikes);
				values.put("comments", e.numComments);
				values.put("flags", e.flags);
				values.put("data", e.serialize());
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		}catch(Exception x){
			Log.e("vk", "Error writing news cache DB!", x);
		}
		db.endTransaction();
		db.close();
		helper.close();
		setUpdateTime(ctx, table, (int)(System.currentTimeMillis()/1000));
	}

	/**
	 * Puts e first by writing the table again; its update time is kept.
	 */
	static void add(Context ctx, String table, NewsEntry e){
		int time=getUpdateTime(ctx, table);
		NewsEntry[] old=get(ctx, table);
		NewsEntry[] entries=new NewsEntry[old.length+1];
		entries[0]=e;
		System.arraycopy(old, 0, entries, 1, old.length);
		replace(ctx, table, entries);
		setUpdateTime(ctx, table, time);
	}

	/**
	 * An oid of 0 matches any owner.
	 */
	static void remove(Context ctx, String table, int oid, int pid){
		exec(ctx, "DELETE FROM `"+table+"`", pid, oid, oid);
	}

	/**
	 * Sets likes and comments and, of the flags, the bits in mask to those in set. An oid of 0
	 * matches any owner.
	 */
	static void update(Context ctx, String table, int oid, int pid, int likes, int comments, int mask, int set){
		exec(ctx, "UPDATE `"+table+"` SET `likes`=?, `comments`=?, `flags`=(`flags`&~?)|?", likes, comments, mask, set, pid, oid, oid);
	}

	/**
	 * Runs sql on the rows of one post; the last three args are its post id and owner twice.
	 */
	private static void exec(Context ctx, String sql, Object... args){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			db.execSQL(sql+" WHERE `pid`=? AND (?=0 OR `uid`=?)", args);
		}catch(Exception x){
			Log.e("vk", "Error writing news cache DB!", x);
		}
		db.close();
		helper.close();
	}

	/**
	 * Returns false on any error.
	 */
	static boolean hasEntries(Context ctx, String table){
		boolean has=false;
		try{
			CacheOpenHelper helper=new CacheOpenHelper(ctx);
			SQLiteDatabase db=helper.getReadableDatabase();
			Cursor cursor=db.rawQuery("SELECT COUNT(*) FROM `"+table+"`", null);
			cursor.moveToFirst();
			has=cursor.getInt(0)>0;
			cursor.close();
			db.close();
			helper.close();
		}catch(Exception x){
			Log.e("vk", "Error reading news cache DB!", x);
		}
		return has;
	}

	/**
	 * Unix seconds; the current time when the file is missing or unreadable.
	 */
	static int getUpdateTime(Context ctx, String table){
		try{
			DataInputStream in=new DataInputStream(new FileInputStream(new File(ctx.getFilesDir(), table+"_last_update")));
			try{
				return in.readInt();
			}finally{
				in.close();
			}
		}catch(Exception x){}
		return (int)(System.currentTimeMillis()/1000);
	}

	static void setUpdateTime(Context ctx, String table, int ut){
		try{
			DataOutputStream out=new DataOutputStream(new FileOutputStream(new File(ctx.getFilesDir(), table+"_last_update")));
			out.writeInt(ut);
			out.close();
		}catch(Exception x){}
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{

		public CacheOpenHelper(Context context){
			super(context, "news.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			CacheTables.createNews(db, "news");
			CacheTables.createNews(db, "news_comments");
			CacheTables.createNews(db, "wall");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			onCreate(db);
		}
	}
}
