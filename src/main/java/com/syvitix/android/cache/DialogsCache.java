/*
 * Keeps the dialogs list in one dialogslist table, one row per conversation holding the peer's
 * uid, photo and title, the last message, its time, a read flag and an attachment type, plus a
 * small file holding the last update time. replace rewrites the whole table in a transaction, add
 * inserts one row, update changes a row by uid and reports whether one matched, and get returns
 * rows newest first. Each call opens and closes its own helper and database. The update time lives
 * outside SQLite, as four bytes in the app's files directory, written by setUpdateTime and read by
 * getUpdateTime.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvitix.android.DialogEntry;
import com.syvitix.android.UserProfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class DialogsCache{

	/**
	 * Columns are read by position, 0 to 6 as uid, photo, title, last message, time, read state
	 * and attachment type, so this relies on the column order set by CacheTables.createDialogs. On
	 * an error the empty array is returned, or the sized array with its unread slots left null.
	 */
	public static DialogEntry[] get(Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		DialogEntry[] dl = new DialogEntry[0];
		try{
			Cursor cursor = db.query("dialogslist", null, null, null, null, null, "time desc");
			if(cursor!=null && cursor.getCount()>0){
				dl = new DialogEntry[cursor.getCount()];
				int i=0;
				cursor.moveToFirst();
				do{
					DialogEntry e = new DialogEntry();
					e.profile=new UserProfile();
					e.profile.uid=cursor.getInt(0);
					e.profile.photo=cursor.getString(1);
					e.profile.fullName=cursor.getString(2);
					e.lastMessage=cursor.getString(3);
					e.time=cursor.getInt(4);
					e.readState = cursor.getInt(5)==1;
					// Any uid above 2000000000 is flagged as a conference; for example 2000000005
					// gives true and 12345 gives false.
					e.isConference = e.profile.uid>2000000000;
					e.attachmentType=cursor.getInt(6);
					dl[i]=e;
					i++;
				}while (cursor.moveToNext());
			}
			if(cursor!=null) cursor.close();
		}catch(Exception x){
			Log.e("vk","Error reading dialogs cache DB!",x);
		}
		try{
			db.close();
			helper.close();
		}catch(Exception x){}
		
		return dl;
	}
	
	/**
	 * The delete and all inserts share one transaction, so a failure part-way leaves the previous
	 * list in place.
	 */
	public static void replace(Vector<DialogEntry> items, Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.delete("dialogslist", null, null);
			for(DialogEntry p:items){
				ContentValues values = new ContentValues();
				values.put("uid", p.profile.uid);
				values.put("photo", p.profile.photo);
				values.put("title", p.profile.fullName);
				values.put("lastmsg", p.lastMessage);
				values.put("time", p.time);
				values.put("readstate", p.readState);
				values.put("attach_type", p.attachmentType);
				db.insert("dialogslist", null, values);
			}
			db.setTransactionSuccessful();
		}catch(Exception x){
			Log.e("vk","Error writing dialogs cache DB!",x);
		}
		db.endTransaction();
		db.close();
		helper.close();
	}
	
	/**
	 * Inserts one row directly, outside any transaction.
	 */
	public static void add(DialogEntry p, Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try{
			ContentValues values = new ContentValues();
			values.put("uid", p.profile.uid);
			values.put("photo", p.profile.photo);
			values.put("title", p.profile.fullName);
			values.put("lastmsg", p.lastMessage);
			values.put("time", p.time);
			values.put("readstate", p.readState);
			db.insert("dialogslist", null, values);
		}catch(Exception x){
			Log.e("vk","Error writing dialogs cache DB!",x);
		}
		db.close();
		helper.close();
	}

	/**
	 * Returns true only when at least one row with that uid changed; false also covers a write
	 * that threw.
	 */
	public static boolean update(Context ctx, int uid, String lastmsg, boolean readstate) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean exists = false;
		try{
			ContentValues values = new ContentValues();
			// Without a message only the read flag changes; with one, the time is set to now in
			// seconds, so 1700000000123 ms becomes 1700000000.
			if (lastmsg != null)
			{
				values.put("lastmsg", lastmsg);
				values.put("time", (int) (System.currentTimeMillis()/1000));
			}
			values.put("readstate", readstate);
			int res=db.update("dialogslist", values, "uid="+uid, null);
			if(res>0)
				exists=true;
			else
				exists=false;
		}catch(Exception x){
			Log.e("vk","Error writing dialogs cache DB!",x);
		}
		db.close();
		helper.close();
		return exists;
	}
	
	/** Dialog rows are keyed by the peer's uid alone, so pid is not used. */
	public static void remove(int oid, int pid, Context ctx) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try{
			db.delete("dialogslist", "uid=?", new String[]{String.valueOf(oid)});
		}catch(Exception x){
			Log.e("vk","Error writing dialogs cache DB!",x);
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Counts rows with COUNT(*); any failure, including a missing table, yields false.
	 */
	public static boolean hasEntries(Context ctx){
		boolean has=false;
		try{
			CacheOpenHelper helper = new CacheOpenHelper(ctx);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor=db.rawQuery("SELECT COUNT(*) FROM `dialogslist`", null);
			cursor.moveToFirst();
			has=cursor.getInt(0)>0;
			cursor.close();
			
			db.close();
			helper.close();
		}catch(Exception x){
			Log.e("vk","Error reading dialogs cache DB!",x);
		}
		return has;
	}
	
	/**
	 * Falls back to the current time in seconds when the file is missing or unreadable, so callers
	 * always receive a value.
	 */
	public static int getUpdateTime(Context ctx){
		try{
			DataInputStream in = new DataInputStream(new FileInputStream(new File(ctx.getFilesDir(), "dialogs_last_update")));
			try{
				return in.readInt();
			}finally{
				in.close();
			}
		}catch(Exception x){}

		return (int)(System.currentTimeMillis()/1000);
	}
	
	/**
	 * Overwrites the file with the value as four big-endian bytes; any failure is silently
	 * ignored.
	 */
	public static void setUpdateTime(Context ctx, int ut){
		try{
			File file=new File(ctx.getFilesDir(), "dialogs_last_update");
			file.createNewFile();
			DataOutputStream _out=new DataOutputStream(new FileOutputStream(file));
			_out.writeInt(ut);
			_out.close();
		}catch(Exception x){}

	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{

		public CacheOpenHelper(Context context){
			// Version 2; onUpgrade only re-runs onCreate, so a version change is handled by
			// calling CacheTables.createDialogs again.
			super(context, "dialogs.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			CacheTables.createDialogs(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			onCreate(db);
		}
	}
}
