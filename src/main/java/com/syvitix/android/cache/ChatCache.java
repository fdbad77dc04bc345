/*
 * Caches each conversation's messages in a local SQLite database, with one table per peer named
 * "chat" followed by the peer id. add creates that table through CacheTables when needed, can
 * empty it, and inserts a batch in one transaction, packing the attachment lists into a single
 * blob. get reads the table back in ascending time order and unpacks that blob. Every call opens
 * and closes its own helper and database, so no connection is shared between calls, and since the
 * helper's onCreate creates nothing, a peer's table exists only after add has run for it.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvitix.android.Global;
import com.syvitix.android.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class ChatCache{

	/**
	 * Returns an empty vector when the peer's table does not exist yet or the read fails, because
	 * the exception is logged and swallowed; a failure part-way keeps the messages already read.
	 */
	public static Vector<Message> get(Context ctx, int peerID) {
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Vector<Message> msgs = new Vector<Message>();
		Cursor cursor = null;
		try{
			cursor = db.query("chat"+peerID, null, null, null, null, null, "time asc");
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();
				ContentValues values = new ContentValues();
				do{
					Message msg = new Message();
					values.clear();
					// One ContentValues is reused for every row, so it must be cleared first or
					// columns from the previous row would carry over.
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					msg.sender = values.getAsInteger("sender");
					msg.id = values.getAsInteger("mid");
					msg.text = values.getAsString("text");
					msg.time = values.getAsInteger("time");
					msg.readState = values.getAsInteger("readstate")==1;
					// A message counts as outgoing when its sender equals Global.uid.
					msg.out = msg.sender == Global.uid;
					// The blob layout matches serializeAttachments: an int count and that many
					// ints, then four string lists, each an int count plus UTF strings, in the
					// order photos, doc thumbs, doc names, video thumbs.
					byte[] atts = values.getAsByteArray("attachments");
					if(atts!=null){
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(atts));
						int ac = in.readInt();
						for(int i=0;i<ac;i++)
							msg.attachCount[i]=in.readInt();
						ac=in.readInt();
						for(int i=0;i<ac;i++)
							msg.photoURLs.add(in.readUTF());
						// Older entries end after the photo URLs
						if(in.available()>0){
							ac=in.readInt();
							for(int i=0;i<ac;i++)
								msg.docThumbs.add(in.readUTF());
							ac=in.readInt();
							for(int i=0;i<ac;i++)
								msg.docNames.add(in.readUTF());
							ac=in.readInt();
							for(int i=0;i<ac;i++)
								msg.videoThumbs.add(in.readUTF());
						}
					}
					msgs.add(msg);
				}while (cursor.moveToNext());
			}
		}catch(Exception x){
			Log.w("vk", x);
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		db.close();
		helper.close();
		return msgs;
	}
	
	/**
	 * Returns null if writing fails, which stores a null attachments column that get skips.
	 */
	private static byte[] serializeAttachments(Message msg){
		try{
			ByteArrayOutputStream out1=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(out1);
			out.writeInt(msg.attachCount.length);
			for(int i:msg.attachCount)
				out.writeInt(i);
			out.writeInt(msg.photoURLs.size());
			for(String u:msg.photoURLs)
				out.writeUTF(u);
			
			out.writeInt(msg.docThumbs.size());
			for(String u:msg.docThumbs)
				out.writeUTF(u);
			out.writeInt(msg.docNames.size());
			for(String u:msg.docNames)
				out.writeUTF(u);
			out.writeInt(msg.videoThumbs.size());
			for(String u:msg.videoThumbs)
				out.writeUTF(u);
			
			out.flush();
			return out1.toByteArray();
		}catch(Exception x){}
		return null;
	}
	
	/**
	 * With clear set, old rows are deleted before the insert transaction starts, so that delete is
	 * not undone if the inserts fail.
	 */
	public static void add(Context ctx, int peerID, Vector<Message> msgs, boolean clear){
		CacheOpenHelper helper = new CacheOpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			CacheTables.createChat(db, peerID);
			if(clear)
				db.delete("chat"+peerID, null, null);
			ContentValues values = new ContentValues();
			db.beginTransaction();
			try{
				for(Message msg:msgs){
					values.clear();
					values.put("mid", msg.id);
					values.put("sender", msg.sender);
					values.put("text", msg.text);
					values.put("attachments", serializeAttachments(msg));
					values.put("time", msg.time);
					values.put("readstate", msg.readState);
					db.insert("chat"+peerID, null, values);
				}
				// If any insert throws, this is skipped and endTransaction discards the whole
				// batch.
				db.setTransactionSuccessful();
			}catch(Exception x){
				Log.w("vk", x);
			}
			db.endTransaction();
		}catch(Exception x){
			Log.w("vk", x);
		}
		db.close();
		helper.close();
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{

		public CacheOpenHelper(Context context){
			// Version 1 with an empty onCreate; per-peer tables come only from
			// CacheTables.createChat.
			super(context, "chats.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			onCreate(db);
		}
	}
}
