package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syvitix.android.api.MessagesGetFull;
import com.syvitix.android.cache.ChatCache;
import com.syvitix.android.cache.DialogsCache;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The realtime connection: messages.getLongPollServer, then a loop of requests to the returned
 * server, each held by the server for up to 15 s (under the client's 20 s read timeout). In slow
 * mode (the app in the background) it asks once per MainActivity.updateInterval instead. Events
 * become broadcasts for the open screens, badges and the new-message notification.
 */
public class LongPollService extends Service {
	public static int numNewMessages, numFriendRequests, numNotifications;
	public static boolean longPollRunning=false, needFinishAllActivities=false;
	/** Chat history per peer, kept by ChatActivity; new messages are appended here. */
	public static HashMap<Integer, Vector<Message>> cachedDialogs=new HashMap<Integer, Vector<Message>>();
	public static HashMap<Integer, Boolean> dialogsMoreAvailable=new HashMap<Integer, Boolean>();
	public static HashMap<Integer, HashMap<Integer, String>> cachedKnownUsernames=new HashMap<Integer, HashMap<Integer, String>>();
	public static HashMap<Integer, HashMap<Integer, String>> cachedKnownUserphotos=new HashMap<Integer, HashMap<Integer, String>>();
	/** Held by ChatActivity while its own message is being sent; the echo of it waits for it. */
	public static Semaphore addOwnMessage=new Semaphore(1);
	private static final int NOTIFY_ID=1;
	private volatile boolean running=true, slowMode=false;
	private volatile HttpGet current;
	/** The text of a new incoming message to alert with once the server's count has come. */
	private volatile String alert;
	private static boolean notified;
	private final Object waiter=new Object();

	@Override
	public void onCreate(){
		super.onCreate();
		Global.longPoll=this;
		new Thread(new Runnable(){
			public void run(){
				loop();
			}
		}, "LongPoll").start();
	}

	/** A repeated start (network back, login) wakes a waiting loop at once. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		wake();
		return START_STICKY;
	}

	@Override
	public void onDestroy(){
		running=false;
		longPollRunning=false;
		if(Global.longPoll==this)
			Global.longPoll=null;
		HttpGet r=current;
		if(r!=null) r.abort();
		wake();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	/** Takes effect after the request now held by the server. */
	public void setSlowModeDelayed(){
		slowMode=true;
	}

	public void setNormalMode(){
		slowMode=false;
		wake();
	}

	private void wake(){
		synchronized(waiter){
			waiter.notifyAll();
		}
	}

	private void pause(long ms){
		synchronized(waiter){
			try{
				if(running) waiter.wait(ms);
			}catch(InterruptedException x){}
		}
	}

	private void loop(){
		String server=null, key=null, ts=null;
		while(running){
			try{
				if(key==null){
					final JSONObject[] s={null};
					final int[] err={0};
					new APIRequest("messages.getLongPollServer").handler(new APIRequest.APIHandler(){
						public void success(JSONObject r){
							s[0]=r.optJSONObject("response");
						}
						public void fail(int ecode, String emsg){
							err[0]=ecode;
						}
					}).execSync();
					if(err[0]==5){
						// The login is no longer valid (and was not renewed): every screen closes
						// and the next start asks for the login.
						needFinishAllActivities=true;
						LegacyDeviceCompat.preferences(this, null, MODE_PRIVATE).edit().remove("sid").commit();
						stopSelf();
						return;
					}
					server=s[0].getString("server");
					key=s[0].getString("key");
					ts=s[0].getString("ts");
					// A server without a scheme gets the one of the API base URL.
					if(!server.contains("://"))
						server=ServerConfig.getBaseUrl(this).replaceFirst("://.*", "://")+server;
					longPollRunning=true;
					updateCounters();
				}
				if(slowMode)
					pause(MainActivity.updateInterval);
				if(!running) break;
				HttpGet get=current=new HttpGet(server+"?act=a_check&key="+key+"&ts="+ts+"&wait="+(slowMode ? 0 : 15));
				JSONObject r=new JSONObject(EntityUtils.toString(LegacyHttpClient.create(this).execute(get).getEntity(), "UTF-8"));
				current=null;
				if(r.has("failed")){
					// The key expired or ts is too old: a new server, key and ts are fetched.
					key=null;
					continue;
				}
				ts=r.getString("ts");
				process(r.getJSONArray("updates"));
			}catch(Exception x){
				current=null;
				if(!running) break;
				Log.w("vk", "Long poll error", x);
				longPollRunning=false;
				key=null;
				pause(5000);
			}
		}
		longPollRunning=false;
	}

	private void process(JSONArray updates) throws Exception{
		boolean messages=false;
		for(int i=0;i<updates.length();i++){
			JSONArray u=updates.getJSONArray(i);
			LegacyRealtimeHooks.event(this, u);
			switch(u.getInt(0)){
			case 0:
				deleted(u.getInt(1));
				messages=true;
				break;
			case 2:
			case 3:
				// Flags set (2) or cleared (3): 1 = unread, 128 = deleted.
				if(u.getInt(0)==2 && (u.getInt(2)&128)!=0)
					deleted(u.getInt(1));
				else if((u.getInt(2)&1)!=0)
					send(new Intent("com.syvitix.android.MESSAGE_RSTATE_CHANGED").putExtra("msg_id", u.getInt(1)).putExtra("read_state", u.getInt(0)==3));
				messages=true;
				break;
			case 4:
				newMessage(u);
				messages=true;
				break;
			case 8:
			case 9:
				send(new Intent("com.syvitix.android.USER_PRESENCE").putExtra("uid", -u.getInt(1)).putExtra("online", u.getInt(0)==8));
				break;
			case 61:
				send(new Intent("com.syvitix.android.TYPING").putExtra("uid", u.getInt(1)).putExtra("user", u.getInt(1)));
				break;
			case 62:
				send(new Intent("com.syvitix.android.TYPING").putExtra("uid", 2000000000+u.getInt(2)).putExtra("user", u.getInt(1)));
				break;
			}
		}
		if(messages)
			updateCounters();
	}

	/** Drops the message from the kept chats as well as from the open screens. */
	private void deleted(int mid){
		for(Vector<Message> v:cachedDialogs.values()){
			for(Message m:v){
				if(m.id==mid){
					v.remove(m);
					break;
				}
			}
		}
		send(new Intent("com.syvitix.android.MESSAGE_DELETED").putExtra("msg_id", mid));
	}

	private void send(Intent intent){
		sendBroadcast(intent, Manifest.permission.ACCESS_DATA);
	}

	/** [4, mid, flags (1 unread, 2 outgoing), peer, date, subject, text, {from, attachments}] */
	private void newMessage(JSONArray u) throws Exception{
		Message m=new Message();
		m.id=u.getInt(1);
		int flags=u.getInt(2), peer=u.getInt(3);
		m.time=u.getInt(4);
		m.text=u.getString(6);
		m.out=(flags&2)!=0;
		m.readState=(flags&1)==0;
		JSONObject extra=u.optJSONObject(7);
		m.sender=m.out ? Global.uid : peer>=2000000000 && extra!=null ? extra.optInt("from") : peer;
		if(extra!=null && (extra.has("attach1_type") || extra.has("fwd") || extra.has("geo"))){
			final Message[] full={null};
			new MessagesGetFull(m.id).setCallback(new MessagesGetFull.Callback(){
				public void success(Message msg){
					full[0]=msg;
				}
				public void fail(int ecode, String emsg){}
			}).execSync();
			if(full[0]!=null){
				full[0].out=m.out;
				full[0].readState=m.readState;
				full[0].sender=m.sender;
				m=full[0];
			}
		}
		if(m.out){
			// Waits until ChatActivity has given its copy the real id, so the echo is recognised.
			addOwnMessage.acquireUninterruptibly();
			addOwnMessage.release();
		}
		if(cachedDialogs.containsKey(peer))
			cachedDialogs.get(peer).add(m);
		Vector<Message> v=new Vector<Message>();
		v.add(m);
		if(!m.out)
			ChatCache.add(this, peer, v, false);
		DialogsCache.update(this, peer, m.text, m.readState);
		// An open messages tab updates its list from the broadcast; a kept list is updated here.
		Vector<DialogEntry> dialogs=DialogsActivity.dialogs;
		if(DialogsActivity.instance==null && dialogs!=null){
			for(DialogEntry e:dialogs){
				if(e.profile.uid==peer){
					dialogs.remove(e);
					e.lastMessage=m.text;
					e.time=m.time;
					e.isOut=m.out;
					e.readState=m.readState;
					e.mid=m.id;
					dialogs.add(0, e);
					break;
				}
			}
		}
		send(new Intent("com.syvitix.android.NEW_MESSAGE").putExtra("peer_id", peer).putExtra("message", m));
		// The badge and the notification show the server's count, which updateCounters fetches next.
		if(!m.out && !m.readState && ChatActivity.activeUserID!=peer)
			alert=m.text;
	}

	/** getCounters: {friends, messages, notifications}; absent ones are 0. */
	public void updateCounters(){
		new APIRequest("getCounters").handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				JSONObject c=r.optJSONObject("response");
				if(c==null) c=new JSONObject();
				LegacyRealtimeHooks.initialize(LongPollService.this, c);
				int before=numNewMessages;
				numNewMessages=c.optInt("messages");
				numNotifications=c.optInt("notifications");
				MainActivity main=MainActivity.lastInstance;
				if(main!=null){
					main.setTabBadge(0, numNotifications);
					main.setTabBadge(1, numNewMessages);
					main.setTabBadge(4, numFriendRequests);
				}
				String text=alert;
				alert=null;
				if(text!=null || notified && numNewMessages!=before)
					updateNotification(text, text!=null);
			}
		}).exec();
	}

	/**
	 * The new-message notification: the number of unread messages, the text as ticker; sound,
	 * vibration and light as set when alert is true. No unread messages removes it.
	 */
	public static void updateNotification(String text, boolean alert){
		Context ctx=VKApplication.context;
		NotificationManager nm=(NotificationManager)ctx.getSystemService(NOTIFICATION_SERVICE);
		notified=numNewMessages>0;
		if(numNewMessages<=0){
			nm.cancel(NOTIFY_ID);
			return;
		}
		Notification n=new Notification(R.drawable.ic_stat_notify, alert ? text : null, System.currentTimeMillis());
		n.number=numNewMessages;
		n.flags|=Notification.FLAG_AUTO_CANCEL;
		if(alert){
			if(MainActivity.notifySound)
				n.sound=Global.prefNotifyRingtone;
			if(MainActivity.notifyVibration)
				n.defaults|=Notification.DEFAULT_VIBRATE;
		}else{
			n.flags|=Notification.FLAG_ONLY_ALERT_ONCE;
		}
		if(MainActivity.notifyLED)
			n.defaults|=Notification.DEFAULT_LIGHTS;
		Intent intent=new Intent(ctx, MainActivity.class).putExtra("messages", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LegacyNotifications.info(n, ctx, Global.langPlural(R.array.num_new_messages, numNewMessages, ctx.getResources()), text,
				PendingIntent.getActivity(ctx, NOTIFY_ID, intent, LegacyNotifications.pendingFlags()));
		LegacyNotifications.notify(nm, NOTIFY_ID, n);
	}
}
