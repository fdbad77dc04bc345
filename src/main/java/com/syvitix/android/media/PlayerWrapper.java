/*
 * Wraps two playback backends behind one set of calls. init picks the backend, and play, pause,
 * seek and stopAndRelease then test nativePlayer!=null to choose which one to drive. MediaPlayer
 * events go through the same nativePlayer* methods that NativeVideoPlayer calls, so the listener
 * sees one event stream from either backend. The MediaPlayer path also keeps prepared, width,
 * height and a position timer. The expected call order is constructor, init, setListener, then
 * playback calls, with stopAndRelease last.
 */
package com.syvitix.android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Video playback for NewVideoPlayerActivity through NativeVideoPlayer, or through MediaPlayer when
 * the native libraries cannot be loaded. Callbacks may arrive on any thread. Error codes: -1
 * network, 0 OS, 1 decode.
 */
public class PlayerWrapper implements NativeVideoPlayer.Callback, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

	public interface PlayerStateListener{
		void onPlayerReady(int width, int height);
		void onUpdatePlaybackPosition(int sec);
		void onPlaybackCompleted();
		void onError(int code);
		void onUpdateBuffered(int percent);
	}

	private Context context;
	private SurfaceHolder holder;
	private PlayerStateListener listener;
	private NativeVideoPlayer nativePlayer;
	private MediaPlayer player;
	private Timer timer;
	private boolean prepared;
	private int width, height;

	public PlayerWrapper(Context ctx, SurfaceHolder holder){
		context=ctx;
		this.holder=holder;
	}

	/**
	 * The listener is set after this returns, so nothing is reported from inside it.
	 */
	public void init(String url){
		// Any LinkageError while the native player is set up falls through to MediaPlayer. The
		// callback is set before start() so that events start() triggers reach this wrapper.
		try{
			nativePlayer=new NativeVideoPlayer(context);
			nativePlayer.setSurfaceHolder(holder);
			nativePlayer.setDataSource(url);
			nativePlayer.callback=this;
			nativePlayer.start();
			// Leaves player null, so every later call goes to nativePlayer.
			return;
		}catch(LinkageError x){
			Log.w("vk", "Native video player unavailable, using MediaPlayer: "+x.getMessage());
			// Cleared so every later dispatch takes the MediaPlayer branch.
			nativePlayer=null;
		}
		player=new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnVideoSizeChangedListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The callback lets surfaceCreated attach the display when the surface appears later. The
		// check below attaches it now if the surface is already valid.
		holder.addCallback(this);
		if(holder.getSurface()!=null && holder.getSurface().isValid())
			player.setDisplay(holder);
		try{
			player.setDataSource(context, Uri.parse(url));
			player.prepareAsync();
		}catch(Exception x){
			Log.w("vk", x);
			// The failure is posted to the main looper instead of being reported directly, so it
			// arrives after init returns and a listener set right after init still gets code -1.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run(){
					nativePlayerError(-1);
				}
			});
		}
	}

	public void setListener(PlayerStateListener l){
		listener=l;
	}

	public void play(){
		if(nativePlayer!=null)
			nativePlayer.resume();
		else
			player.start();
	}

	public void pause(){
		if(nativePlayer!=null)
			nativePlayer.pause();
		else
			player.pause();
	}

	/**
	 * Takes seconds, while MediaPlayer takes milliseconds: seek(5) becomes seekTo(5000).
	 */
	public void seek(int sec){
		if(nativePlayer!=null)
			nativePlayer.seek(sec);
		else
			player.seekTo(sec*1000);
	}

	public void stopAndRelease(){
		// The timer exists only on the MediaPlayer path, after onPrepared.
		if(timer!=null)
			timer.cancel();
		if(nativePlayer!=null){
			nativePlayer.stop();
		}else{
			holder.removeCallback(this);
			player.release();
		}
	}

	/**
	 * Each nativePlayer* method forwards to the listener when one is set; events that come before
	 * setListener are dropped.
	 */
	public void nativePlayerPositionUpdate(int position){
		if(listener!=null)
			listener.onUpdatePlaybackPosition(position);
	}

	public void nativePlayerBufferingUpdate(int percent){
		if(listener!=null)
			listener.onUpdateBuffered(percent);
	}

	public void nativePlayerError(int code){
		if(listener!=null)
			listener.onError(code);
	}

	public void nativePlayerCompleted(){
		if(listener!=null)
			listener.onPlaybackCompleted();
	}

	public void nativePlayerReady(int w, int h){
		if(listener!=null)
			listener.onPlayerReady(w, h);
	}

	public void onPrepared(MediaPlayer mp){
		prepared=true;
		width=mp.getVideoWidth();
		height=mp.getVideoHeight();
		// Polls once a second after a one-second delay and reports whole seconds, so 4500 ms gives
		// 4. Exceptions from a player that refuses the call in its current state are swallowed.
		timer=new Timer();
		timer.schedule(new TimerTask(){
			public void run(){
				try{
					if(player.isPlaying())
						nativePlayerPositionUpdate(player.getCurrentPosition()/1000);
				}catch(Exception x){}
			}
		}, 1000, 1000);
		nativePlayerReady(width, height);
	}

	/**
	 * A size known only after preparing is reported as ready again, so the surface is resized.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h){
		// Zero widths are ignored. Before prepared is set, onPrepared does the first report
		// itself.
		if(prepared && w>0 && (w!=width || h!=height)){
			width=w;
			height=h;
			nativePlayerReady(w, h);
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent){
		nativePlayerBufferingUpdate(percent);
	}

	public void onCompletion(MediaPlayer mp){
		nativePlayerCompleted();
	}

	public boolean onError(MediaPlayer mp, int what, int extra){
		// IO and timeout errors map to -1, unsupported and malformed to 1, anything else to 0.
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		if(extra==MediaPlayer.MEDIA_ERROR_IO || extra==MediaPlayer.MEDIA_ERROR_TIMED_OUT)
			nativePlayerError(-1);
		else if(extra==MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra==MediaPlayer.MEDIA_ERROR_MALFORMED)
			nativePlayerError(1);
		else
			nativePlayerError(0);
		return true;
	}

	/**
	 * Only registered on the MediaPlayer path, so player is set here.
	 */
	public void surfaceCreated(SurfaceHolder sh){
		player.setDisplay(sh);
	}

	public void surfaceChanged(SurfaceHolder sh, int format, int w, int h){}

	/**
	 * Detaches the gone surface; an exception from an already released player is ignored.
	 */
	public void surfaceDestroyed(SurfaceHolder sh){
		try{
			player.setDisplay(null);
		}catch(Exception x){}
	}
}
