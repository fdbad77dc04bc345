/*
 * Stores the signed-in user's group list in SQLite for later reads. Each public method opens its
 * own CacheOpenHelper for one read or write and then closes the database and helper, so no
 * connection is kept between calls. Writes turn a Group into columns through values, and get reads
 * those columns back by position into new Group objects.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvitix.android.api.Group;

import java.util.Vector;

/**
 * The signed-in user's groups in the grouplist table of groups.db, in the order given, keyed by gid.
 */
public class GroupsCache{

	/**
	 * Columns are read by index as gid, name, photo, is_admin, is_closed, type.
	 */
	public static Vector<Group> get(Context ctx){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getReadableDatabase();
		Vector<Group> groups=new Vector<Group>();
		try{
			// Sorting by rowid returns the rows in the order they were inserted.
			Cursor cursor=db.query("grouplist", null, null, null, null, null, "rowid");
			while(cursor.moveToNext()){
				Group g=new Group();
				g.id=cursor.getInt(0);
				g.name=cursor.getString(1);
				g.photo=cursor.getString(2);
				g.isAdmin=cursor.getInt(3)==1;
				g.isClosed=cursor.getInt(4)==1;
				g.type=cursor.getInt(5);
				groups.add(g);
			}
			cursor.close();
		}catch(Exception x){
			// A read failure is logged, and whatever groups were read so far are returned,
			// possibly none.
			Log.e("vk", "Error reading groups cache DB!", x);
		}
		db.close();
		helper.close();
		return groups;
	}

	/**
	 * The delete and the inserts share one transaction, so on failure the previous list is kept.
	 */
	public static void replace(Vector<Group> groups, Context ctx){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.delete("grouplist", null, null);
			for(Group g:groups)
				db.insert("grouplist", null, values(g));
			// endTransaction commits only when this flag was set, so an exception from the delete
			// or the loop rolls the whole batch back.
			db.setTransactionSuccessful();
		}catch(Exception x){
			Log.e("vk", "Error writing groups cache DB!", x);
		}
		db.endTransaction();
		db.close();
		helper.close();
	}

	/**
	 * A group already stored is replaced.
	 */
	public static void add(Group g, Context ctx){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			// The gid key is declared ON CONFLICT REPLACE, so a plain insert overwrites a group
			// with the same gid instead of failing.
			db.insert("grouplist", null, values(g));
		}catch(Exception x){
			Log.e("vk", "Error writing groups cache DB!", x);
		}
		db.close();
		helper.close();
	}

	public static void remove(int gid, Context ctx){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			db.delete("grouplist", "`gid`=?", new String[]{String.valueOf(gid)});
		}catch(Exception x){
			Log.e("vk", "Error writing groups cache DB!", x);
		}
		db.close();
		helper.close();
	}

	/**
	 * Returns false on any error.
	 */
	public static boolean hasEntries(Context ctx){
		boolean has=false;
		try{
			CacheOpenHelper helper=new CacheOpenHelper(ctx);
			SQLiteDatabase db=helper.getReadableDatabase();
			// COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty
			// table.
			Cursor cursor=db.rawQuery("SELECT COUNT(*) FROM `grouplist`", null);
			cursor.moveToFirst();
			has=cursor.getInt(0)>0;
			cursor.close();
			db.close();
			helper.close();
		}catch(Exception x){
			Log.e("vk", "Error reading groups cache DB!", x);
		}
		return has;
	}

	private static ContentValues values(Group g){
		ContentValues values=new ContentValues();
		values.put("gid", g.id);
		values.put("name", g.name);
		values.put("photo", g.photo);
		// Booleans are stored as 1 and 0, which get compares against 1.
		values.put("is_admin", g.isAdmin);
		values.put("is_closed", g.isClosed);
		values.put("type", g.type);
		return values;
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{

		public CacheOpenHelper(Context context){
			// Raising this version makes onUpgrade run, which drops and recreates grouplist, so an
			// upgrade empties the cache.
			super(context, "groups.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			CacheTables.createGroups(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			onCreate(db);
		}
	}
}
