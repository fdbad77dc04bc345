/*
 * Plays a video in a full-screen activity: onCreate wires the controls, then either starts
 * playback straight from the passed VideoFile or first fetches the full record with VideoGetById.
 * startFile hands external URLs to another app, or lets the user pick a quality and builds a
 * PlayerWrapper on a new SurfaceView. That wrapper reports back through the PlayerStateListener
 * callbacks, which set ready, size the surface and move the seek bar. The control bars are shown
 * and hidden by showUI and hideUI, with one shared Timer for delayed hides and the uiVisible and
 * ignoreNextVisibilityChange flags keeping the bars in step with system UI changes.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.VideoGetById;
import com.syvitix.android.media.PlayerWrapper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewVideoPlayerActivity extends CustomTitleActivity implements PlayerWrapper.PlayerStateListener, SeekBar.OnSeekBarChangeListener{
	private SurfaceView surface;
	private ProgressBar progress;
	private PlayerWrapper player;
	/**
	 * Video frame size from onPlayerReady; resize divides by these, so they only hold meaningful
	 * values once ready is true.
	 */
	private int width, height;
	/**
	 * ready blocks every control until the player has reported its size;
	 * ignoreNextVisibilityChange lets the listener skip one system UI callback caused by showUI or
	 * hideUI themselves.
	 */
	private boolean playing, uiVisible=true, fillScreen=false, ready=false, ignoreNextVisibilityChange=false;
	private SeekBar seekBar;
	private Animation animBottomHide, animBottomShow, animTopHide, animTopShow;
	/**
	 * Pending delayed hide; at most one is live, because every reschedule or cancel first cancels
	 * the old Timer.
	 */
	private Timer timer;
	/**
	 * True while the user drags the seek bar, so position updates don't move the thumb under the
	 * finger.
	 */
	private boolean seeking;
	private VideoFile file;
	private PowerManager.WakeLock wakelock;
	/**
	 * Reset in initPlayer and used only to log how long the player took to become ready.
	 */
	long startTime=System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitle();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_player);
		impl.initGlobal();
		Global.setFontOnAll(findViewById(R.id.video_root));
		progress=(ProgressBar) findViewById(R.id.video_progress);
		seekBar=(SeekBar) findViewById(R.id.video_seekbar);
		// The code below dereferences file without a null check, so callers must always put a
		// VideoFile in the "file" extra.
		file=getIntent().getParcelableExtra("file");
		// All four slide animations last 300 ms, matching the 300 ms hideUI waits before setting
		// the bars GONE.
		animBottomHide=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		animBottomHide.setDuration(300);
		animTopHide=AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
		animTopHide.setDuration(300);
		animBottomShow=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		animBottomShow.setDuration(300);
		animTopShow=AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
		animTopShow.setDuration(300);
		seekBar.setOnSeekBarChangeListener(this);
		findViewById(R.id.video_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Play and pause only work once the player exists and is ready; each tap also
				// restarts the five-second auto-hide.
				if(player!=null){
					if(!ready)
						return;
					hideUI(5000);
					if(playing){
						player.pause();
						((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
					}else{
						player.play();
						((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
					}
					// playing mirrors the icon: after pause the play icon shows, after play the
					// pause icon.
					playing=!playing;
				}
			}
		});
		findViewById(R.id.video_click).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!ready)
					return;
				if(uiVisible){
					hideUI();
				}else{
					showUI();
				}
			}
		});
		findViewById(R.id.video_resize).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!ready)
					return;
				hideUI(5000);
				// resize reads fillScreen to choose between fitting the whole frame and covering
				// the screen.
				fillScreen=!fillScreen;
				resize();
			}
		});
		((TextView)findViewById(R.id.video_title)).setText(file.title);
		((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));


		// no playable URL in the passed file: load the full video info first

		if(file.url240==null && file.urlExternal==null) {
			// The bars start hidden while the record loads; on success showUI reveals them and
			// cancelHideUI drops the auto-hide showUI schedules, so they stay up until playback
			// starts.
			findViewById(R.id.video_bottombar).setVisibility(View.GONE);
			findViewById(R.id.video_title_wrap).setVisibility(View.GONE);
			uiVisible = false;

			new VideoGetById(file.oid, file.vid).setCallback(new VideoGetById.Callback() {
				@Override
				public void success(VideoFile video) {
					file = video;
					startFile();
					showUI();
					cancelHideUI();
				}

				@Override
				public void fail(int ecode, String emsg) {
					// Any API failure is shown as error code -1, the network error message.
					onError(-1);
				}
			}).exec(this);
		}else{
			startFile();
		}

		// Seek bar units are seconds, the same units onUpdatePlaybackPosition and
		// onStopTrackingTouch use.
		seekBar.setMax(file.duration);
		((ProgressBar)findViewById(R.id.video_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));


		// Keeps the screen bright for the life of the activity; onDestroy releases it.
		wakelock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VkVideoPlayer");
		wakelock.acquire();

		Intent intent=new Intent("com.syvitix.android.PLAYER_CONTROL");
		intent.putExtra("action", 7);
		sendBroadcast(intent);

		// The system UI visibility listener only exists from API 11, and is attached from a
		// Runnable posted to the root view.
		if(Integer.parseInt(Build.VERSION.SDK)>=11){
			findViewById(R.id.video_root).post(new Runnable(){
				@Override
				public void run() {
					findViewById(R.id.video_root).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
						@Override
						public void onSystemUiVisibilityChange(int vis) {
							// On API 14 and up the usable area changes as system bars appear or
							// vanish, so the surface is resized on every change.
							if(Integer.parseInt(Build.VERSION.SDK)>=14)
								resize();
							// A change caused by showUI or hideUI is swallowed once; any other
							// change to visibility 0 brings the controls back.
							if(ignoreNextVisibilityChange)
								ignoreNextVisibilityChange=false;
							else if(vis==0){
								showUI();
							}
						}
					});
				}
			});
		}
	}

	private void startFile() {
		// Without a direct stream, URLs with the plain http YouTube prefix go to openYoutubeApp
		// and any other to an ACTION_VIEW handler; onActivityResult then closes this activity.
		if(file.url240==null){
			if(file.urlExternal.startsWith("http://www.youtube.com/")){
				openYoutubeApp(file.urlExternal);
			}else{
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(file.urlExternal));
				startActivityForResult(intent, 100500);
			}
		}else{
			// Built-in playback needs API 5 or higher; older systems get the OS error.
			if(Integer.parseInt(Build.VERSION.SDK)<5){
				onError(0);
			}else{
				String[] qualities={"240", "360", "480", "720 (HD)"};
				// qCount counts url240 plus each non-null higher URL, and the dialog lists the
				// first qCount labels; with url360 and url480 set, qCount is 3 and the items are
				// 240, 360, 480, each index picking the URL at the same position.
				int qCount=1;
				if(file.url360!=null)
					qCount++;
				if(file.url480!=null)
					qCount++;
				if(file.url720!=null)
					qCount++;
				// With a single quality, or below API 8, url240 plays with no dialog.
				if(qCount>1 && Integer.parseInt(Build.VERSION.SDK)>=8){
					String[] items=new String[qCount];
					System.arraycopy(qualities, 0, items, 0, qCount);
					new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url=file.url240;
							switch(which){
								case 0:
									url=file.url240;
									break;
								case 1:
									url=file.url360;
									break;
								case 2:
									url=file.url480;
									break;
								case 3:
									url=file.url720;
									break;
							}
							initPlayer(url);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).setTitle(R.string.video_select_quality).show();
				}else{
					initPlayer(file.url240);
				}
			}
		}
	}

	/**
	 * Adds a fresh SurfaceView at index 0 of the root so it sits beneath the overlay controls,
	 * then gives its holder to PlayerWrapper and registers this activity for its callbacks.
	 */
	public void initPlayer(String url){
		startTime=System.currentTimeMillis();
		surface=new SurfaceView(this);
		((ViewGroup)findViewById(R.id.video_root)).addView(surface, 0);
		player=new PlayerWrapper(this, surface.getHolder());
		player.init(url);
		player.setListener(this);
	}
	
	@Override
	public void onPlayerReady(int vw, int vh){
		width=vw; height=vh;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Log.i("vk", "VIDEO SIZE = "+width+"x"+height);
				resize();
				progress.setVisibility(View.GONE);
				player.play();
				playing=true;
				Log.i("vk", "t = "+(System.currentTimeMillis()-startTime));
				((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
				showUI();
				// showUI has already scheduled a five-second hide; this call replaces it with a
				// three-second one.
				hideUI(3000);
			}
		});
		ready=true;
	}

	public void resize(){
		int scrW=findViewById(R.id.video_root).getWidth(), scrH=findViewById(R.id.video_root).getHeight();
		float sratio=(float)scrW/(float)scrH;
		float vratio=(float)width/(float)height;
		// Fit mode gives the surface the full screen width when the video is at least as wide in
		// ratio as the screen, else full height; fill mode flips the choice so the video covers
		// the screen. Example: 1280x720 screen (1.78) and 640x480 video (1.33): fit takes the else
		// branch, k=720/480=1.5, surface 960x720; fill takes the first, k=1280/640=2, surface
		// 1280x960, centred and cropped.
		if((fillScreen) ? !(vratio>sratio) : !(vratio<sratio)){
			float k=(float)scrW/(float)width;
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(scrW, (int)(height*k));
			lp.gravity=Gravity.CENTER;
			surface.setLayoutParams(lp);
		}else{
			float k=(float)scrH/(float)height;
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)(width*k), scrH);
			lp.gravity=Gravity.CENTER;
			surface.setLayoutParams(lp);
		}
	}

	@Override
	public void onUpdatePlaybackPosition(final int sec) {
		runOnUiThread(new Runnable(){
			public void run(){
				if(!seeking)
					seekBar.setProgress(sec);
				((TextView)findViewById(R.id.video_time1)).setText(String.format("%d:%02d", sec/60, sec%60));
				
			}
		});
	}
	
	/**
	 * Pins the YouTube app's component when it can handle the URL; otherwise the intent stays
	 * implicit and the system chooses a handler.
	 */
	private void openYoutubeApp(String url){
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		List<ResolveInfo> info=getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo ri:info){
			if(ri.activityInfo.packageName.equals("com.google.android.youtube")){
				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				break;
			}
		}
		startActivityForResult(intent, 100500);
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data){
		finish();
	}
	
	@Override
	public void onDestroy(){
		// Stops the player only if one was created, broadcasts action 8, then a new Timer calls
		// System.exit one second later.
		super.onDestroy();
		wakelock.release();
		if(player!=null)
			player.stopAndRelease();
		Intent intent=new Intent("com.syvitix.android.PLAYER_CONTROL");
		intent.putExtra("action", 8);
		sendBroadcast(intent);
		Timer t=new Timer();
		t.schedule(new TimerTask(){
			@Override
			public void run() {
				System.exit(0);
			}
		}, 1000);
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		// Dragging before ready is ignored; while dragging, the auto-hide is cancelled so the bars
		// stay up.
		if(!ready)
			return;
		seeking=true;
		cancelHideUI();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		if(!ready)
			return;
		seeking=false;
		// On release the player seeks to the thumb's value in seconds, and the five-second hide
		// starts again.
		player.seek(seekbar.getProgress());
		hideUI(5000);
	}

	@Override
	public void onPlaybackCompleted() {
		// Only the toggle state and icon are reset; the next tap on the button calls play again.
		playing=false;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
			}
		});
	}

	@Override
	public void onError(final int errCode) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Codes -1, 0 and 1 map to network, OS and decode messages; any other code shows
				// no dialog. Both ways of closing the dialog finish the activity.
				int stringR=-1;
				switch(errCode){
					case -1:
						stringR=R.string.video_err_network;
						break;
					case 0:
						stringR=R.string.video_err_os;
						break;
					case 1:
						stringR=R.string.video_err_decode;
						break;
				}
				if(stringR!=-1) {
					new AlertDialog.Builder(NewVideoPlayerActivity.this).setTitle(R.string.error).setMessage(stringR).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							finish();
						}
					}).show();
				}
			}
		});
	}
	
	@Override
	public void onUpdateBuffered(int buffered){
		// buffered is a percentage; 40 on a 300-second video gives secondary progress 120.
		seekBar.setSecondaryProgress((int)(((float)buffered/100f)*file.duration));
	}
	
	/**
	 * Cancels any pending hide, animates both bars out, and sets them GONE once the 300 ms
	 * animation ends. setSystemUiVisibility is called by reflection, and any exception is ignored.
	 */
	private void hideUI(){
		if(timer!=null)
			timer.cancel();
		timer=null;
		if(uiVisible){
			uiVisible=false;
			findViewById(R.id.video_bottombar).startAnimation(animBottomHide);
			findViewById(R.id.video_title_wrap).startAnimation(animTopHide);
			findViewById(R.id.video_root).postDelayed(new Runnable(){
				@Override
				public void run() {
					findViewById(R.id.video_bottombar).setVisibility(View.GONE);
					findViewById(R.id.video_title_wrap).setVisibility(View.GONE);
				}
			}, 300);
			// On API 14 and up the flag change waits until the bars are gone and is followed by
			// resize; the flag is set first so the listener drops the resulting callback.
			if(Integer.parseInt(Build.VERSION.SDK)>=14){
				findViewById(R.id.video_root).postDelayed(new Runnable(){
					@Override
					public void run(){
						ignoreNextVisibilityChange=true;
						try{
							View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.video_root), 2);
						}catch(Exception x){}
						resize();
					}
				}, 300);
			}else if(Integer.parseInt(Build.VERSION.SDK)>=11){
				// On API 11 to 13 the flag is cleared, so the resulting callback reaches the
				// listener.
				ignoreNextVisibilityChange=false;
				try{
					View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.video_root), 1);
				}catch(Exception x){}
			}
		}
	}
	
	/**
	 * Replaces any pending hide with one that fires after delay ms; TimerTask runs off the main
	 * thread, so hideUI is posted back to the UI thread.
	 */
	private void hideUI(int delay){
		if (timer!=null) timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override public void run(){
						hideUI();
					}
				});
			}
		}, delay);
	}
	
	private void cancelHideUI(){
		if(timer!=null)
			timer.cancel();
		timer=null;
	}
	
	/**
	 * Does nothing when already visible; otherwise the bars become VISIBLE before animating in,
	 * the system UI is reset with the ignore flag set, and a five-second auto-hide is scheduled.
	 */
	private void showUI(){
		if(!uiVisible){
			uiVisible=true;
			findViewById(R.id.video_bottombar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_title_wrap).setVisibility(View.VISIBLE);
			findViewById(R.id.video_bottombar).startAnimation(animBottomShow);
			findViewById(R.id.video_title_wrap).startAnimation(animTopShow);
			if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=true;
				try{
					View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.video_root), 0);
				}catch(Exception x){}
			}
			hideUI(5000);
		}
	}
}
