/*
 * Handles incoming cloud push messages and device registration. On each push it copies the saved
 * session and notification settings from preferences into shared static fields. It then handles
 * only a "vkmsg" push, and only while long polling is stopped. It fetches the message's sender
 * info, then updates the notification, the in-memory dialog list and the dialog cache. If the
 * long-poll service holds a cached chat with that sender, it also fetches the full message,
 * appends it, broadcasts it and stores it in the chat cache. Registration saves the id under
 * "c2dm_regID" and sends it to the server; unregistration reads it back from there.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.syvitix.android.api.C2DMRegisterDevice;
import com.syvitix.android.api.C2DMUnregisterDevice;
import com.syvitix.android.api.GetMessageInfo;
import com.syvitix.android.api.MessagesGetFull;
import com.syvitix.android.cache.ChatCache;
import com.syvitix.android.cache.DialogsCache;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		   super("push.sender@mail.example");
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// The API requests below use the Global session fields, so they are filled from stored
		// preferences first, whatever state Global was left in.
		SharedPreferences prefs=LegacyDeviceCompat.preferences(context, null, Context.MODE_PRIVATE);
		Global.secret=prefs.getString("secret", null);
		Global.accessToken=prefs.getString("sid", null);
		Global.uid=prefs.getInt("uid", 0);
		prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    // The ringtone is replaced only when one is saved; otherwise Global.prefNotifyRingtone
	    // keeps its earlier value, and the default passed to getString is never reached.
	    if(prefs.getString("notifyRingtone", null)!=null){
	    	Global.prefNotifyRingtone=Uri.parse(prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
	    }
	    MainActivity.notifySound=prefs.getBoolean("notifySound", true);
	    MainActivity.notifyVibration=prefs.getBoolean("notifyVibrate", true);
	    MainActivity.notifyLED=prefs.getBoolean("notifyLED", true);
		Bundle b=intent.getExtras();
		Log.i("vk", "!!!onmessage!!!");
		// Every extra is logged before any filtering; this assumes the intent carries extras,
		// since b is not checked for null.
		Set<String> keys=b.keySet();
		for(String k:keys){
			Log.i("vk", k + " = " + b.getString(k));
		}
		Log.i("vk", "===============");
		
		String coKey=b.getString("collapse_key");
		// Pushes with any other collapse key are only logged.
		if("vkmsg".equals(coKey)){
			// The long-poll service delivers messages itself, so the push is dropped and the same
			// message is not handled along both paths.
			if(LongPollService.longPollRunning){
				Log.i("vk", "LongPoll running, push message discarded");
				return;
			}
			// parseInt throws NumberFormatException if badge, uid or msg_id is missing or not
			// numeric, and the exception leaves onMessage.
			final int num=Integer.parseInt(b.getString("badge"));
			final int uid=Integer.parseInt(b.getString("uid"));
			final int mid=Integer.parseInt(b.getString("msg_id"));
			final String text=b.getString("text");
			new GetMessageInfo(uid, mid).setCallback(new GetMessageInfo.Callback(){
				@Override
				public void success(String photo, String name, boolean readState) {
					// A message that the server already reports as read changes nothing: no
					// notification, list or cache update.
					if(readState){
						Log.e("vk", "Message " + mid + " already read - ignored!");
						return;
					}
					// The badge from the push replaces the unread count rather than adding to it.
					LongPollService.numNewMessages=num;
					LongPollService.updateNotification(text, true);
					// The dialog entry is moved here only when the messages tab is not open but
					// its list is still loaded. The entry is moved to the front with the new text
					// and the current time in Unix seconds. The break right after remove and add
					// is needed: continuing the for-each over the changed list would hit a
					// fail-fast iterator.
					if(DialogsActivity.instance==null && DialogsActivity.dialogs!=null && DialogsActivity.dialogs.size()>0){
						for(DialogEntry e:DialogsActivity.dialogs){
							if(e.profile.uid==uid){
								DialogsActivity.dialogs.remove(e);
								e.lastMessage=text;
								e.time=(int)(System.currentTimeMillis()/1000);
								e.readState=false;
								e.mid=mid;
								DialogsActivity.dialogs.add(0, e);
								break;
							}
						}
					}
					// When DialogsCache.update returns false, a new incoming, unread entry is
					// built from the fetched name and photo. It is added to the cache and to the
					// front of the in-memory list.
					if(!DialogsCache.update(context, uid, text, false)){
						UserProfile pr=new UserProfile();
						pr.fullName=name;
						pr.photo=photo;
						pr.uid=uid;
						DialogEntry e=new DialogEntry();
						e.isOut=false;
						e.time=(int)(System.currentTimeMillis()/1000);
						e.lastMessage=text;
						e.mid=mid;
						e.profile=pr;
						e.readState=false;
						DialogsCache.add(e, context);
						final DialogEntry ne=e;
						Runnable add=new Runnable(){
							public void run(){
								// A null or empty list is left untouched, so it is only filled by
								// a later full load.
								if(DialogsActivity.dialogs!=null && DialogsActivity.dialogs.size()>0){
									DialogsActivity.dialogs.add(0, ne);
									if(DialogsActivity.instance!=null) DialogsActivity.instance.updateList();
								}
							}
						};
						// The list of an open messages tab is changed on its UI thread only.
						if(DialogsActivity.instance!=null) DialogsActivity.instance.runOnUiThread(add);
						else add.run();
					}
				}
				@Override
				public void fail(int ecode, String emsg) {
				}
			}).execSync();
			
			// The full message is fetched only for a sender whose chat the long-poll service keeps
			// cached.
			if(LongPollService.cachedDialogs.containsKey(uid)){
				new MessagesGetFull(mid).setCallback(new com.syvitix.android.api.MessagesGetFull.Callback(){
					@Override
					public void success(Message msg) {
						// The check is repeated because the map may change between the request and
						// its answer.
						if(LongPollService.cachedDialogs.containsKey(uid))
									LongPollService.cachedDialogs.get(uid).add(msg);
						Intent intent=new Intent("com.syvitix.android.NEW_MESSAGE");
						intent.putExtra("peer_id", uid);
						intent.putExtra("message", msg);
						// Only receivers holding this permission get the new-message broadcast.
						sendBroadcast(intent, "org.meldatia.client.permission.ACCESS_DATA");
						Vector<Message> _msgs=new Vector<Message>();
						_msgs.add(msg);
						ChatCache.add(VKApplication.context, uid, _msgs, false);
					}
					@Override
					public void fail(int ecode, String emsg) {
					}
				}).exec();
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e("vk", "C2DM error! " + errorId);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i("vk", "C2DM Registered!");
		// The id is saved before the server call so that onUnregistered can find it later; commit
		// writes it synchronously.
		LegacyDeviceCompat.preferences(VKApplication.context, null, Context.MODE_PRIVATE).edit().putString("c2dm_regID", registrationId).commit();
		(new C2DMRegisterDevice(registrationId)).exec();
	}

	@Override
	public void onUnregistered(Context context) {
		Log.i("vk", "C2DM Unregistered!");
		// Without a saved id, no unregister request is sent.
		String regID=LegacyDeviceCompat.preferences(VKApplication.context, null, Context.MODE_PRIVATE).getString("c2dm_regID", null);
		if(regID!=null){
			(new C2DMUnregisterDevice(regID)).exec();
		}
	}

}
