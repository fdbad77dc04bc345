/*
 * Runs background audio playback as a started Android service. Commands arrive either as start
 * intents or as PLAYER_CONTROL broadcasts, and both are dispatched by action number into
 * playNewFile, playNewPlaylist, togglePlayPause, nextTrack, prevTrack or showPlayer. playNewFile
 * resets the shared track state and refreshes the notification and widget. A worker thread then
 * fetches a missing URL through an API "execute" request before doStartPlayer builds a fresh
 * MediaPlayer and prepares it asynchronously. Play state goes out through broadcasts, the ongoing
 * notification, the home-screen widget, a remote control client and a registered AudioPlayerView
 * that a timer refreshes every 200 ms.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.media.RemoteControlClientCompat;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class AudioPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, OnCompletionListener, OnErrorListener{
	private static final long MIN_SPACE_TO_CACHE=50*1024*1024;
	private static final int PROXY_PORT=48329;
	private MediaPlayer player=null;
	private Timer timer=null;
	private AudioPlayerView view;
	/**
	 * Last buffering percent, 0–100; the view bars use a 0–1000 scale, so it is multiplied by 10
	 * wherever it is shown (45% becomes 450).
	 */
	private int nBuffered=0;
	private AudioFile currentFile=null;
	private AudioFile[] currentPlaylist=null;
	/**
	 * Index into currentPlaylist, only meaningful while currentPlaylist is non-null; -1 until a
	 * playlist is started.
	 */
	private int playlistPosition=-1;
	/**
	 * True from playNewFile until onPrepared or an error; isPlaying reports true during this
	 * window, and the progress timer skips updates while it is set.
	 */
	boolean initing=false;
	/**
	 * Views told about play state; cleared on every new file, so each view must re-add itself for
	 * the new track.
	 */
	private Vector<AudioAttachView> attachViews=new Vector<AudioAttachView>();
	private boolean loop=false, random=false;
	private boolean cacheCurrent=false;
	/**
	 * Set only when ACTION_PAUSE_IF_PLAYING pauses playback, so ACTION_PLAY_IF_PAUSED resumes only
	 * that pause; any explicit resume clears it.
	 */
	private boolean pausedBySystem=false;
	private RemoteViews notificationViews, widgetViews;
	private Notification notification;
	private NotificationManager nm;
	/**
	 * When true, broadcastPlayStateChanged neither acquires nor releases the Wi-Fi lock.
	 */
	private boolean currentIsCached=false;
	private WifiLock wifiLock;
	private RemoteControlClientCompat remoteControlClient;
	/**
	 * onCompletion advances the playlist only while this is positive and resets it to 5 otherwise;
	 * the onPrepared UI runnable also resets it to 5.
	 */
	private int errorRetries=5;
	
	/**
	 * Codes read from the "action" int extra; onStartCommand handles 1–6, while the broadcast
	 * receiver also handles 7 and 8.
	 */
	public static final int ACTION_NEW_FILE=1;
	public static final int ACTION_NEW_PLAYLIST=2;
	public static final int ACTION_PLAY_PAUSE=3;
	public static final int ACTION_SHOW_PLAYER=4;
	public static final int ACTION_NEXT_TRACK=5;
	public static final int ACTION_PREV_TRACK=6;
	public static final int ACTION_PAUSE_IF_PLAYING=7;  
	public static final int ACTION_PLAY_IF_PAUSED=8; 
	/**
	 * Fallback playlist read when an ACTION_NEW_PLAYLIST start intent carries an empty "list"
	 * array.
	 */
	public static AudioFile[] listToPlay;
	
	public static final String B_ACTION_PLAYER_CONTROL="com.syvitix.android.PLAYER_CONTROL",
			B_ACTION_UPDATE_AUDIO_LISTS="com.syvitix.android.UPDATE_AUDIO_LISTS";
	
	/**
	 * Set to the live service in onCreate.
	 */
	public static AudioPlayerService sharedInstance;
	private static final int ID_NOTIFICATION=300;
	
    @Override
    public void onCreate(){
    	sharedInstance=this;
    	nm=(NotificationManager)AudioPlayerService.this.getSystemService(Context.NOTIFICATION_SERVICE);
    	    // The notification is built once here and reused; later code only changes its
    	    // RemoteViews text or button image and re-posts it under ID_NOTIFICATION.
    	    notification=new Notification(R.drawable.ic_stat_notify_play, null, System.currentTimeMillis());
    		notification.flags|=Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
    		notificationViews=new RemoteViews(getPackageName(), R.layout.audio_notification);
    		// Tapping the notification restarts this service with ACTION_SHOW_PLAYER and
    		// from_notify, which showPlayer turns into from_remote on the activity intent.
    		Intent notintent=new Intent(this, getClass());
    		notintent.putExtra("action", ACTION_SHOW_PLAYER);
    		notintent.putExtra("from_notify", true);
    		PendingIntent pintent=PendingIntent.getService(this, 0, notintent, PendingIntent.FLAG_UPDATE_CURRENT);
    		LegacyNotifications.info(notification, this, null, null, pintent);
    		Intent nextTrackIntent=new Intent(this, AudioPlayerService.class);
    		// The action string keeps this PendingIntent distinct from the notification tap
    		// intent, which shares request code 0, because PendingIntent matching compares actions
    		// but not extras. It carries ACTION_PLAY_PAUSE with from_notify, so a pause from here
    		// keeps the notification visible.
    		nextTrackIntent.setAction("PlayPauseN");
    		nextTrackIntent.putExtra("action", ACTION_PLAY_PAUSE);
    		nextTrackIntent.putExtra("from_notify", true);
    		PendingIntent pendingNextTrack=PendingIntent.getService(this, 0, nextTrackIntent, 0);
    		// The button is wired only on tablets running API 11 or higher; the SDK string is
    		// parsed as an integer.
    		if(Global.isTablet) {
	    		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
	        		notificationViews.setOnClickPendingIntent(R.id.anotify_button, pendingNextTrack);
	        	}
    		}
    		notification.contentView=notificationViews;
    		
    		AudioCache.Proxy proxy=new AudioCache.Proxy(getApplicationContext());
    		proxy.start();
    		
    		// Acquired and released per play state in broadcastPlayStateChanged for streamed
    		// tracks, and drained in onDestroy.
    		wifiLock=((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock("vk_audio_streaming_player");
    		IntentFilter filter=new IntentFilter();
    		filter.addAction(B_ACTION_PLAYER_CONTROL);
    		// Registered here and unregistered in onDestroy.
    		registerReceiver(receiver, filter);
    	    
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onStart(Intent intent, int startId){
    	// Forwards the legacy callback so both start paths run the same dispatch.
    	AudioPlayerService.this.onStartCommand(intent, 0, startId);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
		// A missing or unknown action reads as -1, matches no case and does nothing;
		// START_NOT_STICKY means the system does not restart a killed service with a null intent.
		int action=intent.getIntExtra("action", -1);
		Log.d("vk", "action="+action);
		switch(action){
		case ACTION_NEW_FILE:
			// Clearing the playlist makes the file stand alone, so nextTrack and prevTrack return
			// without doing anything.
			currentPlaylist=null;
			AudioFile file=intent.getParcelableExtra("file");
			playNewFile(file);
			break;
		case ACTION_NEW_PLAYLIST:
			Parcelable[] pa=intent.getParcelableArrayExtra("list");
			// An empty array redirects to the static listToPlay.
			if(pa.length==0){
				playNewPlaylist(listToPlay, intent.getIntExtra("position", 0));
				break;
			}
			AudioFile[] list=new AudioFile[pa.length];
			// arraycopy from Parcelable[] into AudioFile[] checks each element's type, so any
			// element that is not an AudioFile throws ArrayStoreException.
			System.arraycopy(pa, 0, list, 0, pa.length);
			playNewPlaylist(list, intent.getIntExtra("position", 0));
			break;
		case ACTION_PLAY_PAUSE:
			// Only the notification button sends from_notify, and passing false keeps the
			// notification up on pause with a play icon.
			togglePlayPause(!intent.hasExtra("from_notify"));
			break;
		case ACTION_SHOW_PLAYER:
			showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
			break;
		case ACTION_NEXT_TRACK:
			nextTrack();
			break;
		case ACTION_PREV_TRACK:
			prevTrack();
			break;
		}
		return Service.START_NOT_STICKY;
    }
    
    private void playNewFile(final AudioFile f){
    	Log.d("vk", "New file "+f);
    	if(f==null)
    		return;
    	// The previous track's cache playback is ended and its stop is broadcast before
    	// currentFile changes.
    	if(currentFile!=null){
    		AudioCache.endPlayback(currentFile.oid, currentFile.aid);
    		broadcastPlayStateChanged(false);
    	}
    	currentFile=f;
    	// registerRemoteControl reads currentFile's artist and title, so it must run after the
    	// assignment.
    	registerRemoteControl();
    	attachViews.clear();
		// UI changes are posted to the view's thread, and any exception there is swallowed.
		if(view!=null)
			view.post(new Runnable(){
				public void run(){
					try{
						view.setProgress(0, "0:00");
						view.setBuffered(0);
						view.displayInfo(f);
						if(currentPlaylist!=null)
							view.setNumber(playlistPosition+1, currentPlaylist.length);
					}catch(Exception x){}
				}
			});
		// Set before the worker starts, so isPlaying reports true and the timer pauses while
		// loading.
		initing=true;
		if(AudioListActivity.lastInstance!=null)
			AudioListActivity.lastInstance.updateList();
		notificationViews.setTextViewText(R.id.anotify_artist, f.artist);
		notificationViews.setTextViewText(R.id.anotify_title, f.title);
		LegacyNotifications.notify(nm, ID_NOTIFICATION, notification);
		new Thread(new Runnable(){
			public void run(){
				// The worker reads the field currentFile rather than f. The URL is fetched only
				// when it is missing and not cached, by asking for audio "oid_aid" (oid 5, aid 77
				// gives "5_77") and taking the first result's url. Any failure goes to onError,
				// which stops the service.
				if(currentFile.url==null && !AudioCache.isCached(currentFile.oid, currentFile.aid)){
					new APIRequest("execute").param("code", "return API.audio.getById({\"audios\":\""+currentFile.oid+"_"+currentFile.aid+"\"})[0].url;").handler(new APIRequest.APIHandler(){
						public void success(JSONObject r){
							try{
								currentFile.url=r.getString("response");
								doStartPlayer();
							}catch(Exception x){
								onError(player, 0, 0);
							}
						}
						public void fail(int ecode, String emsg){
							onError(player, 0, 0);
						}
					}).exec();
				}else doStartPlayer();
			}
		}).start();
		updateWidgets();
    }
    
    private void doStartPlayer(){
    	// stop can throw IllegalStateException in some player states, so it is wrapped before
    	// release.
    	if(player!=null){
			try{
				player.stop();
			}catch(Exception x){}
			player.release();
		}
		// Locks the same monitor as the onPrepared UI runnable.
		synchronized(this){
			try{
				if(player!=null) player.release();

				Log.d("vk", "player starting");
				initing=true;
				nBuffered=0;
				player=new MediaPlayer();
				if(player==null){
					Log.e("vk", "Player=null");
					return;
				}
				// A partial wake lock keeps the CPU running during playback with the screen off.
				player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				player.setOnBufferingUpdateListener(AudioPlayerService.this);
				player.setOnCompletionListener(AudioPlayerService.this);
				player.setOnErrorListener(AudioPlayerService.this);
				currentIsCached=false;
				String cachedURL=LegacyAudioTransport.resolve(this, currentFile.url);
				LegacyAudioTransport.setSource(player, cachedURL);
				// Checked after the source is set; the result decides whether
				// broadcastPlayStateChanged manages the Wi-Fi lock for this track.
				currentIsCached=AudioCache.isCached(currentFile.oid, currentFile.aid);
				
				Log.d("vk", "player preparing");
				// Runs after prepareAsync completes. It applies the loop flag, starts playback and
				// clears initing. errorRetries is reset only inside the posted runnable, so only
				// when a view is registered.
				player.setOnPreparedListener(new OnPreparedListener(){
					public void onPrepared(MediaPlayer mp){
						player.setLooping(loop);
						player.start();
						
						initing=false;
						if(AudioListActivity.lastInstance!=null)
							AudioListActivity.lastInstance.updateList();
						if(view!=null){
							view.post(new Runnable(){
								public void run(){
									errorRetries=5;
									synchronized(AudioPlayerService.this){
										try{
											view.displayInfo(currentFile);
											view.setPlaying(player.isPlaying());
										}catch(Exception x){}
									}
								}
							});
						}
						Log.d("vk", "player started");
						broadcastPlayStateChanged(true);
					}
				});
				player.prepareAsync();
			}catch(Exception x){
				initing=false;
				LegacyAudioTransport.failed(this);
				stopSelf();
				Log.w("vk",x);
			}
		}
    }

	private void playNewPlaylist(AudioFile[] files, int startPos) {
		// A null list or out-of-range start is ignored with the state unchanged; for example, a
		// length of 3 with startPos 3 does nothing.
		if(files==null || startPos<0 || startPos>=files.length)
			return;
		currentPlaylist=files;
		playlistPosition=startPos;
		playNewFile(files[startPos]);
	}

	public void togglePlayPause(){
		togglePlayPause(true);
	}
	
	@SuppressWarnings("deprecation")
	public void togglePlayPause(boolean cancelNotify){
		if(player!=null){
			try{
				if(player.isPlaying()){
					player.pause();
					if(cancelNotify)
						nm.cancel(ID_NOTIFICATION);
					else{
						notificationViews.setImageViewResource(R.id.anotify_button, R.drawable.ic_widget_play);
						LegacyNotifications.notify(nm, ID_NOTIFICATION, notification);
					}
					broadcastPlayStateChanged(false);
				}else{
					// An explicit resume clears pausedBySystem, so a later ACTION_PLAY_IF_PAUSED
					// will not restart playback.
					pausedBySystem=false;
					player.start();
					if(Global.isTablet) {
			    		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
				    		notificationViews.setImageViewResource(R.id.anotify_button, R.drawable.ic_widget_pause);
			    		}
		    		}
					LegacyNotifications.notify(nm, ID_NOTIFICATION, notification);
					broadcastPlayStateChanged(true);
				}
				if(view!=null)
					view.setPlaying(player.isPlaying());
				updateWidgets();
			}catch(Exception x){}
		}
	}
	
	private void broadcastPlayStateChanged(boolean state){
		// Sends two broadcasts, a per-track one with oid, aid and playing flag and a general list
		// refresh; nothing is sent when no track is set.
		if(currentFile!=null){
			Intent i=new Intent("com.syvitix.android.UPDATE_AUDIO_ATTACH_VIEWS");
			i.putExtra("oid", currentFile.oid);
			i.putExtra("aid", currentFile.aid);
			i.putExtra("playing", state);
			sendBroadcast(i);
			Intent listsIntent=new Intent(B_ACTION_UPDATE_AUDIO_LISTS);
			sendBroadcast(listsIntent);
			
			// WifiLock is reference-counted by default, so each acquire needs a matching release;
			// an unmatched release throws and is swallowed here.
			if(!currentIsCached)
				try{
					if(state){
						wifiLock.acquire();
						Log.d("vk", "acquired wifi lock");
					}else{
						wifiLock.release();
						Log.d("vk", "released wifi lock");
					}
				}catch(Exception x){}
		}
	}
	
	public AudioFile getCurrentFile(){
		return currentFile;
	}
	
	public boolean isPlaying(){
		// Loading counts as playing: with initing set, this returns true before the player is
		// prepared, and an exception from isPlaying falls back to initing.
		if(player==null)
			return initing;
		try{
			if(initing || player.isPlaying())
				return true;
		}catch(Exception x){}
		return initing;
	}
	
	public void registerPlayerView(final AudioPlayerView view){
		this.view=view;
		// The registered view is replaced and the 200 ms progress timer restarted, then the
		// current state is posted to the new view.
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		view.post(new Runnable(){
			@SuppressWarnings("deprecation")
			public void run(){
				if(currentFile!=null && view!=null){
					view.displayInfo(currentFile);
					view.setBuffered(nBuffered*10);
					view.setPlaying(isPlaying());
					if(currentPlaylist!=null)
						view.setNumber(playlistPosition+1, currentPlaylist.length);
				}
			}
		});
	}
	
	public void unregisterPlayerView(AudioPlayerView view){
		// Only the currently registered view can unregister, so a late call from an older view
		// leaves the newer registration intact.
		if(this.view!=null && this.view.equals(view)){
			timer.cancel();
			timer=null;
			this.view=null;
		}
	}
	
	public void seek(int p){
		if(player!=null)
			try{
				// p is on a 0–1000 scale: duration 240000 ms and p 500 give 240000/1000*500 =
				// 120000 ms.
				player.seekTo((int)(((float)player.getDuration()/1000f*(float)p)));
			}catch(Exception x){}
	}

	/**
	 * Called on the player's callback thread; setBuffered is called directly rather than posted.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		nBuffered=percent;
		if(view!=null)
			view.setBuffered(percent*10);
	}
	
	public void nextTrack(){
		if(currentPlaylist==null)
			return;
		// Random mode may pick the current index again. Sequential mode wraps: with length 4,
		// position 3 becomes 4 and then 0.
		if(!random) playlistPosition++;
		else playlistPosition=new Random().nextInt(currentPlaylist.length);
		if(playlistPosition>=currentPlaylist.length)
			playlistPosition=0;
		playNewFile(currentPlaylist[playlistPosition]);
	}
	
	public void prevTrack(){
		if(currentPlaylist==null)
			return;
		// Wraps backward: position 0 becomes -1 and then length-1.
		playlistPosition--;
		if(playlistPosition<0)
			playlistPosition=currentPlaylist.length-1;
		playNewFile(currentPlaylist[playlistPosition]);
	}

	/**
	 * A looping player does not reach completion. In a playlist the next track starts while
	 * errorRetries is positive; a single file instead clears the notification and resets the view,
	 * but currentFile stays set.
	 */
	public void onCompletion(MediaPlayer mp) {
		for(AudioAttachView v:attachViews)
			v.setPlaying(false);
		broadcastPlayStateChanged(false);
		if(currentPlaylist!=null){
			if(errorRetries>0)
				nextTrack();
			if(errorRetries<=0)
				errorRetries=5;
		}
		else{
			nm.cancel(ID_NOTIFICATION);
			if(view!=null){
				view.post(new Runnable(){
					public void run(){
						view.setPlaying(false);
						view.setProgress(0, "0:00");
						view.setBuffered(0);
					}
				});
			}
		}
	}
	
	public void showPlayer(boolean animate, boolean fromNotification){
		// Launches the activity only when no view is registered or it is GONE; NEW_TASK is
		// required to start an activity from a service context.
		if(view==null || view.getVisibility()==View.GONE){
			Intent i=new Intent(getApplicationContext(), AudioPlayerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The whole playlist and position are passed when one exists, otherwise the single
			// file.
			if(currentPlaylist!=null){
				i.putExtra("list", currentPlaylist);
				i.putExtra("position", playlistPosition);
			}else{
				i.putExtra("file", currentFile);
			}
			if(!animate)
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if(fromNotification)
				i.putExtra("from_remote", true);
			startActivity(i);
		}
	}
	
	public int getOid(){
		// Returns -1 when no track is set.
		return currentFile!=null ? currentFile.oid : -1;
	}
	
	public int getAid(){
		return currentFile!=null ? currentFile.aid : -1;
	}
	
	public void addAttachView(AudioAttachView v){
		attachViews.add(v);
		// Newly added views are synced to the current state at once.
		v.setPlaying(isPlaying());
	}
	
	public void removeAttachView(AudioAttachView v){
		attachViews.remove(v);
	}
	
	// Media button, audio focus and remote control client APIs are called via reflection
	public void registerRemoteControl(){
		// Each call registers the media button receiver, requests music-stream focus with a null
		// listener, creates a new client and sets its metadata. All steps share one try, so a
		// failure at any step silently skips the rest.
		AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		try{
			am.getClass().getMethod("registerMediaButtonEventReceiver", ComponentName.class).invoke(am, new ComponentName(this, MediaButtonReceiver.class));
			
			Intent mediaButtonIntent=new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(new ComponentName(this, MediaButtonReceiver.class));
			PendingIntent mediaPendingIntent=PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
			am.getClass().getMethod("requestAudioFocus", 
					Class.forName("android.media.AudioManager$OnAudioFocusChangeListener"), int.class, int.class)
						.invoke(am, null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			remoteControlClient=new RemoteControlClientCompat(mediaPendingIntent);
			am.getClass().getMethod("registerRemoteControlClient", 
					Class.forName("android.media.RemoteControlClient")).invoke(am, remoteControlClient.getActualRemoteControlClientObject());
			remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
			        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
			        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
			
			// editMetadata(true) starts from empty metadata, while updateWidgets passes false to
			// overwrite only the keys it sets.
			remoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title)
					.apply();
			Log.d("vk", "registered...");
		}catch(Exception x){}
	}
	
	public void unregisterRemoteControl(){
		// Undoes registerRemoteControl step by step; any failure, including a null client, is
		// swallowed.
		AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		try{
			am.getClass().getMethod("unregisterMediaButtonEventReceiver", ComponentName.class).invoke(am, new ComponentName(this, MediaButtonReceiver.class));
			am.getClass().getMethod("abandonAudioFocus",
					Class.forName("android.media.AudioManager$OnAudioFocusChangeListener"))
						.invoke(am, new Object[]{null});
			am.getClass().getMethod("unregisterRemoteControlClient", 
					Class.forName("android.media.RemoteControlClient")).invoke(am, remoteControlClient.getActualRemoteControlClientObject());
		}catch(Exception x){}
	}
	
	public boolean removeCurrentFile(){
		// Acts only when the current track's oid equals Global.uid and a playlist is active;
		// otherwise it returns false with no change. It returns true only when the playlist
		// becomes empty, after tearing down the player.
		if(currentFile.oid==Global.uid && currentPlaylist!=null){
			AudioFile[] list=new AudioFile[currentPlaylist.length-1];
			if(list.length==0){
				try{
					nm.cancel(ID_NOTIFICATION);
					for(AudioAttachView v:attachViews)
						v.setPlaying(false);
					if(player!=null) player.release();
					player=null;
					currentFile=null;
					currentPlaylist=null;
					updateWidgets();
				}catch(Exception x){}
				return true;
			}
			// Drops the current index. With 4 tracks at position 1, entries 0 and 2–3 are copied,
			// so position 1 now holds the former third track. At position 3 the new length is 3,
			// so position wraps to 0.
			System.arraycopy(currentPlaylist, 0, list, 0, playlistPosition);
			System.arraycopy(currentPlaylist, playlistPosition+1, list, playlistPosition, currentPlaylist.length-1-playlistPosition);
			currentPlaylist=list;
			if(playlistPosition>=currentPlaylist.length)
				playlistPosition=0;
			playNewFile(currentPlaylist[playlistPosition]);
		}
		return false;
	}

	public int getPlaylistPosition(){
		return playlistPosition;
	}
	
	public void fillInfo(View v){
		if(v!=null){
			// The title shows the 1-based position through the player_num string, or is cleared
			// for a single file.
			if(v.findViewById(R.id.title_text_view)!=null){
				v.findViewById(R.id.title_back_button).setVisibility(MainActivity.showBack ? View.VISIBLE : View.GONE);
				if(currentPlaylist!=null)
					((TextView)v.findViewById(R.id.title_text_view)).setText(getResources().getString(R.string.player_num, playlistPosition+1, currentPlaylist.length));
				else
					((TextView)v.findViewById(R.id.title_text_view)).setText("");
			}
			if(v.findViewById(R.id.aplayer_artist)!=null && currentFile!=null){
				((TextView)v.findViewById(R.id.aplayer_artist)).setText(currentFile.artist);
				((TextView)v.findViewById(R.id.aplayer_title)).setText(currentFile.title);
				((TextView)v.findViewById(R.id.aplayer_duration)).setText(currentFile.durationS);
				try{
					// Seconds format as m:ss, so 125 s gives "2:05", and progress is the position
					// fraction scaled to 0–1000.
					int pos=player.getCurrentPosition()/1000;
					float p=(float)player.getCurrentPosition()/(float)player.getDuration();
					String ds=pos/60+":";
					if((pos%60)<10) ds+="0";
					ds+=pos%60;
					((SeekBar)v.findViewById(R.id.aplayer_progress)).setProgress((int)(p*1000f));
					((SeekBar)v.findViewById(R.id.aplayer_progress)).setSecondaryProgress(nBuffered*10);
					((TextView)v.findViewById(R.id.aplayer_time)).setText(ds);
				}catch(Exception x){}
				((ImageView)v.findViewById(R.id.aplayer_play)).setImageResource(isPlaying() ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
			}else{
				// Reached when the layout has no artist view or no track is set.
				Log.e("vk", "WTF?!");
			}
		}
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver(){

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Mirrors onStartCommand with three differences: an empty list is not redirected to
			// listToPlay, play/pause always removes the notification on pause, and codes 7 and 8
			// are handled.
			if(B_ACTION_PLAYER_CONTROL.equals(intent.getAction())){
				int action=intent.getIntExtra("action", -1);
				Log.d("vk", "action="+action);
				switch(action){
				case ACTION_NEW_FILE:
					currentPlaylist=null;
					AudioFile file=intent.getParcelableExtra("file");
					playNewFile(file);
					break;
				case ACTION_NEW_PLAYLIST:
					Parcelable[] pa=intent.getParcelableArrayExtra("list");
					AudioFile[] list=new AudioFile[pa.length];
					System.arraycopy(pa, 0, list, 0, pa.length);
					playNewPlaylist(list, intent.getIntExtra("position", 0));
					break;
				case ACTION_PLAY_PAUSE:
					togglePlayPause();
					break;
				case ACTION_SHOW_PLAYER:
					showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
					break;
				case ACTION_NEXT_TRACK:
					nextTrack();
					break;
				case ACTION_PREV_TRACK:
					prevTrack();
					break;
				case ACTION_PAUSE_IF_PLAYING:
					// pausedBySystem is set before toggling so that code 8 can later resume only
					// this pause.
					if(isPlaying()){
						pausedBySystem=true;
						togglePlayPause();
					}
					break;
				case ACTION_PLAY_IF_PAUSED:
					if(!isPlaying() && pausedBySystem){
						togglePlayPause();
					}
					break;
				}
			}
		}
		
	};
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service through intents, broadcasts or
        // sharedInstance.
        return null;
    }
    
    @Override
    public void onDestroy(){
    	if(currentFile!=null)
    		AudioCache.endPlayback(currentFile.oid, currentFile.aid);
    	currentFile=null;
    	if(timer!=null)
    		timer.cancel();
    	timer=null;
    	// The view stays registered with no timer otherwise, and its later unregister would fail.
    	view=null;
    	if(player!=null)
    		player.release();
    	player=null;
    	// Drains every reference-counted acquire so the lock is fully released.
    	while(wifiLock.isHeld())
    		wifiLock.release();
    	nm.cancel(ID_NOTIFICATION);
    	unregisterReceiver(receiver);
    	// currentFile is null by now, so the widget switches to its welcome state.
    	updateWidgets();
    	super.onDestroy();
    }
    
    private class UpdateProgressTimerTask extends TimerTask{
    	public void run(){
    		// Runs on the Timer thread. The view is read once into a local, so a concurrent
    		// unregister cannot null it mid-run. initing is checked again in the posted runnable
    		// because loading may start before it runs.
    		final AudioPlayerView view=AudioPlayerService.this.view;
    		if(AudioPlayerService.this.initing || player==null || view==null)
    			return;
    		view.post(new Runnable(){
    			public void run(){
    				if(AudioPlayerService.this.initing)
    					return;
    				try{
    					// For 61000 ms of 244000 ms this gives "1:01" and progress 250.
    					int pos=player.getCurrentPosition()/1000;
    					float p=(float)player.getCurrentPosition()/(float)player.getDuration();
    					String ds=pos/60+":";
    					if((pos%60)<10) ds+="0";
    					ds+=pos%60;
    					view.setProgress((int)(p*1000f), ds);
    				}catch(Exception x){}
    			}
    		});
    	}
    }
    
    public void setCurrentFileIDs(int oid, int aid){
    	// Rewrites the current track's IDs in place; throws if no track is set.
    	currentFile.oid=oid;
    	currentFile.aid=aid;
    }
    

    private void updateWidgets(){
    	// Rebuilds the whole widget RemoteViews each time and pushes it to every PlayerWidget
    	// instance. Each intent gets its own action because all four share request code 0.
    	AppWidgetManager awm=AppWidgetManager.getInstance(this);
    	widgetViews=new RemoteViews(getPackageName(), R.layout.widget_player);
    	Intent intent;
    	PendingIntent pendingIntent;
    	// Play/Pause
    	intent=new Intent(this, AudioPlayerService.class);
    	intent.setAction("PlayPause");
    	intent.putExtra("action", ACTION_PLAY_PAUSE);
    	pendingIntent=PendingIntent.getService(this, 0, intent, 0);
    	widgetViews.setOnClickPendingIntent(R.id.w_player_play_pause, pendingIntent);
    	// Next
    	intent=new Intent(this, AudioPlayerService.class);
    	intent.setAction("Next");
    	intent.putExtra("action", ACTION_NEXT_TRACK);
    	pendingIntent=PendingIntent.getService(this, 0, intent, 0);
    	widgetViews.setOnClickPendingIntent(R.id.w_player_next, pendingIntent);
    	// Previous
    	intent=new Intent(this, AudioPlayerService.class);
    	intent.setAction("Prev");
    	intent.putExtra("action", ACTION_PREV_TRACK);
    	pendingIntent=PendingIntent.getService(this, 0, intent, 0);
    	widgetViews.setOnClickPendingIntent(R.id.w_player_prev, pendingIntent);
    	// Show player
    	intent=new Intent(this, AudioPlayerService.class);
    	intent.setAction("Show");
    	intent.putExtra("action", ACTION_SHOW_PLAYER);
    	// from_notify makes showPlayer mark the activity intent from_remote.
    	intent.putExtra("from_notify", true);
    	pendingIntent=PendingIntent.getService(this, 0, intent, 0);
    	widgetViews.setOnClickPendingIntent(R.id.w_player_show, pendingIntent);
    	
    	if(currentFile!=null){
    		widgetViews.setTextViewText(R.id.w_player_artist, currentFile.artist);
    		widgetViews.setTextViewText(R.id.w_player_title, currentFile.title);
    		widgetViews.setViewVisibility(R.id.w_player_welcome, View.GONE);
    		widgetViews.setViewVisibility(R.id.w_player_show, View.VISIBLE);
    		widgetViews.setViewVisibility(R.id.w_player_play_pause, View.VISIBLE);
    		widgetViews.setViewVisibility(R.id.w_player_next, View.VISIBLE);
    		widgetViews.setViewVisibility(R.id.w_player_prev, View.VISIBLE);
    		// Also pushes the play state and metadata to the remote control client when one
    		// exists.
    		if(remoteControlClient!=null){
	    		remoteControlClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
	    		remoteControlClient.editMetadata(false)
	    				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist)
	    				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist)
	    				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title)
	    				.apply();
    		}
    	}else{
    		widgetViews.setViewVisibility(R.id.w_player_welcome, View.VISIBLE);
    		widgetViews.setViewVisibility(R.id.w_player_show, View.GONE);
    		widgetViews.setViewVisibility(R.id.w_player_play_pause, View.GONE);
    		widgetViews.setViewVisibility(R.id.w_player_next, View.GONE);
    		widgetViews.setViewVisibility(R.id.w_player_prev, View.GONE);
    	}
    	// The icon follows isPlaying, which counts loading as playing.
    	widgetViews.setImageViewResource(R.id.w_player_play_pause, isPlaying() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
    	
    	awm.updateAppWidget(new ComponentName(this, PlayerWidget.class), widgetViews);
    }
    
    public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		// The stored flag is applied by onPrepared to each new player, and here to the live one.
		this.loop = loop;
		if(player!=null)
			try{
				player.setLooping(loop);
			}catch(Exception x){}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Every player error stops the whole service, and onDestroy releases the player. Returning
		// true marks the error handled, so the player does not also call onCompletion.
		initing=false;
		LegacyAudioTransport.failed(this);
		stopSelf();
		return true;
	}
	
	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		// Read only by nextTrack.
		this.random = random;
	}

	public void cacheCurrentFile() {
		AudioCache.saveCurrent(true);
	}
	
	@SuppressWarnings("deprecation")
	private long getExternalFreeSpace() {
	     StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
	     long blockSize = stat.getBlockSize();
	     long availableBlocks = stat.getAvailableBlocks();
	     // Both values are widened to long before multiplying, so 1000 blocks of 4096 bytes give
	     // 4,096,000 bytes without int overflow.
	     return availableBlocks * blockSize;
	  }

	public void setCurrentFile(AudioFile audio) {
		// Replaces the track and clears the playlist without touching the player or starting
		// playback.
		currentFile=audio;
		currentPlaylist=null;
	}
}
