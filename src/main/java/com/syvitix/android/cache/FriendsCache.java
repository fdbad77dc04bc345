/*
 * Caches the friend list in one friendlist table of uid, first name, last name and photo. replace
 * swaps the whole list inside a transaction, update merges changed profiles and deletes removed
 * uids inside a transaction, add and remove touch single rows, and get reads every row back into
 * UserProfile objects. Each call opens and closes its own helper and database, and errors are
 * logged instead of thrown, so callers get no signal that a write failed.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.syvitix.android.UserProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class FriendsCache{

	/**
	 * Reads columns by position, 0 to 3 as uid, first name, last name and photo, and builds
	 * fullName by joining the two names with a single space. No ordering is requested, so rows
	 * come back in whatever order SQLite returns them. On an error the array keeps the slots not
	 * yet filled as null.
	 */
	public static UserProfile[] get(Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		UserProfile[] flist = new UserProfile[0];
		Cursor cursor = null;
		try{
			cursor = db.query("friendlist", null, null, null, null, null, null);
			if(cursor!=null && cursor.getCount()>0){
				flist = new UserProfile[cursor.getCount()];
				int i=0;
				cursor.moveToFirst();
				do{
					UserProfile p = new UserProfile();
					p.uid=cursor.getInt(0);
					p.firstName=cursor.getString(1);
					p.lastName=cursor.getString(2);
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=cursor.getString(3);
					flist[i]=p;
					i++;
				}while (cursor.moveToNext());
			}
		}catch(Exception x){
			Log.e("vk","Error reading friends cache DB!",x);
		}finally{
			if(cursor!=null) cursor.close();
		}
		try{
			db.close();
			helper.close();
		}catch(Exception x){}

		return flist;
	}
	
	/**
	 * The delete and every insert run in one transaction with endTransaction in finally, so a
	 * failure rolls back to the previous list.
	 */
	public static void replace(UserProfile[] items, Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.delete("friendlist", null, null);
			for(UserProfile p:items){
				ContentValues values = new ContentValues();
				values.put("uid", p.uid);
				values.put("firstname", p.firstName);
				values.put("lastname", p.lastName);
				values.put("photo", p.photo);
				db.insert("friendlist", null, values);
			}
			db.setTransactionSuccessful();
		}catch(Exception x){
			Log.e("vk","Error writing news cache DB!",x);
		}finally{
			db.endTransaction();
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Inserts or overwrites each profile by uid and deletes the uids in rem. Any exception,
	 * including a reflective one, rolls back the whole batch.
	 */
	public static void update(ArrayList<UserProfile> update, ArrayList<Integer> rem, Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try{
			// insertWithOnConflict is looked up by reflection, it only exists from API 8
			Method insertWithOnConflict=null;
			// Build.VERSION.SDK is a string, which is why it is parsed before the comparison.
			if(Integer.parseInt(Build.VERSION.SDK)>=8)
				insertWithOnConflict=db.getClass().getMethod("insertWithOnConflict", String.class, String.class, ContentValues.class, int.class);
			for(UserProfile p:update){
				ContentValues values = new ContentValues();
				values.put("uid", p.uid);
				values.put("firstname", p.firstName);
				values.put("lastname", p.lastName);
				values.put("photo", p.photo);
				// Fallback path: a plain insert, and if it throws a constraint exception the uid
				// is dropped from the values and the existing row with that uid is updated
				// instead.
				if(insertWithOnConflict==null){
					try{
						db.insert("friendlist", null, values);
					}catch(SQLiteConstraintException x){
						values.remove("uid");
						db.update("friendlist", values, "uid="+p.uid, null);
					}
				}else{
					// CONFLICT_REPLACE makes SQLite delete any row whose unique key clashes before
					// inserting, so an existing uid is overwritten in one step.
					insertWithOnConflict.invoke(db, "friendlist", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			// Removals run after all inserts, so a uid present in both lists ends up deleted.
			for(int uid:rem)
				db.delete("friendlist", "uid=?", new String[]{String.valueOf(uid)});
			db.setTransactionSuccessful();
		}catch(Exception x){
			Log.e("vk","Error writing friends cache DB!",x);
		}finally{
			db.endTransaction();
		}
		db.close();
		helper.close();
	}
	
	public static void add(UserProfile p, Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put("uid", p.uid);
			values.put("firstname", p.firstName);
			values.put("lastname", p.lastName);
			values.put("photo", p.photo);
			db.insert("friendlist", null, values);
		}catch(Exception x){
			Log.e("vk","Error writing friends cache DB!",x);
		}
		db.close();
		helper.close();
	}
	
	/**
	 * The uid is written straight into the where clause; a uid with no row changes nothing.
	 */
	public static void remove(int uid, Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			db.delete("friendlist", "`uid`="+uid, null);
		}catch(Exception x){
			Log.e("vk","Error writing friends cache DB!",x);
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Any error, such as a missing table, is logged and gives false.
	 */
	public static boolean hasEntries(Context ctx){
		boolean has=false;
		try{
			CacheOpenHelper helper = new CacheOpenHelper(ctx);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor=db.rawQuery("SELECT COUNT(*) FROM `friendlist`", null);
			cursor.moveToFirst();
			has=cursor.getInt(0)>0;
			cursor.close();
			db.close();
			helper.close();
		}catch(Exception x){
			Log.e("vk","Error reading friends cache DB!",x);
		}
		return has;
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{

		public CacheOpenHelper(Context context){
			// Version 2; onUpgrade just calls CacheTables.createFriends again through onCreate.
			super(context, "friends.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			CacheTables.createFriends(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			onCreate(db);
		}
	}
}
