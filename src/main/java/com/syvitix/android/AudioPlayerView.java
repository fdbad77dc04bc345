/*
 * Builds an audio player screen: a title bar with back, add and, from Honeycomb on, menu buttons,
 * placed above an inflated player layout whose controls forward to
 * AudioPlayerService.sharedInstance. register() hands the view to the service's
 * registerPlayerView, and the public setters (displayInfo, setPlaying, setProgress, setBuffered,
 * setNumber, enableControlButtons) update the widgets from outside. Two pieces of state are
 * shared. The file set by displayInfo drives the add button and addCurrentFile. canUpdateProgress
 * is cleared by the seek bar listener so that setProgress does not move the thumb while the user
 * drags it.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.ui.SlidingDrawer;

import org.json.JSONObject;

public class AudioPlayerView extends LinearLayout {
	ImageView addBtn;
	/**
	 * Last file passed to displayInfo. It is null until then, and addCurrentFile does nothing
	 * while it is null.
	 */
	AudioFile file;
	/**
	 * Set to false between onStartTrackingTouch and onStopTrackingTouch so that external progress
	 * updates do not fight a drag.
	 */
	boolean canUpdateProgress = true;

	/**
	 * Kept in step with register() and unregister(), but only when the service instance exists at
	 * the time of the call.
	 */
	public boolean isRegistered = false;
	public AudioPlayerView(Context context){
		super(context);
		init();
	}
	public AudioPlayerView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	private void init(){
		setOrientation(VERTICAL);
		View titleBar=inflate(getContext(), R.layout.window_title, null);
		titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.scale(48)));
		addView(titleBar);
		((TextView) titleBar.findViewById(R.id.title_text_view)).setText("");
		View aview=inflate(getContext(), R.layout.audio_player, null);
		aview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		addView(aview);

		addBtn=new ImageView(getContext());
		addBtn.setImageResource(R.drawable.ic_btn_plus);
		addBtn.setScaleType(ImageView.ScaleType.CENTER);
		addBtn.setPadding((int) (12*Global.displayDensity), 0, (int) (12*Global.displayDensity), 0);
		((ViewGroup)findViewById(R.id.title_buttons_container_right)).addView(addBtn);
		addBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCurrentFile();
			}
		});

		ImageView backBtn=new ImageView(getContext());
		backBtn.setImageResource(R.drawable.ic_back);
		LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bparams.gravity=Gravity.CENTER_VERTICAL;
		backBtn.setLayoutParams(bparams);
		// Lets the back icon mirror the pressed state of the title bar, which is the view that
		// actually receives the click.
		backBtn.setDuplicateParentStateEnabled(true);
		((ViewGroup)titleBar.findViewById(R.id.title_buttons_container_left)).addView(backBtn, 0);
		titleBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the view is not hosted by AudioPlayerActivity, its parent must be a
				// SlidingDrawer, or the cast throws.
				if(getContext() instanceof AudioPlayerActivity) ((Activity) getContext()).finish();
				else ((SlidingDrawer)getParent()).animateClose();
			}
		});

		// PopupMenu only exists from Honeycomb (API 11), so older devices get no menu button.
		if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.HONEYCOMB){
			ImageView btnMenu=new ImageView(getContext());
			btnMenu.setImageResource(R.drawable.ic_btn_menu);
			bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			bparams.leftMargin=Global.scale(3);
			bparams.bottomMargin=Global.scale(1);
			btnMenu.setLayoutParams(bparams);
			btnMenu.setPadding((int) (12 * Global.displayDensity), 0, (int) (12 * Global.displayDensity), 0);
			btnMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final PopupMenu pm=new PopupMenu(getContext(), v);
					Menu menu=pm.getMenu();
					pm.getMenuInflater().inflate(R.menu.audio, menu);
					// Any failure here, such as a null service instance or a missing menu item, is
					// swallowed, and the menu shows with whatever visibility was already applied.
					try{
						menu.findItem(R.id.audio_cache).setVisible(true);
						menu.findItem(R.id.audio_delete).setVisible(true);
						menu.findItem(R.id.audio_add).setVisible(true);
						menu.findItem(R.id.audio_search_artist).setVisible(true);
						menu.findItem(R.id.main_menu_settings).setVisible(false);
						menu.findItem(R.id.main_menu_about).setVisible(false);
						menu.findItem(R.id.main_menu_exit).setVisible(false);
						// Delete and add are exact complements: a track whose owner id is the
						// current user or 0 can be deleted, and any other track can be added. For
						// example, an owner id of 42 with Global.uid 7 enables add and disables
						// delete.
						menu.findItem(R.id.audio_delete).setEnabled(AudioPlayerService.sharedInstance.getOid()==Global.uid || AudioPlayerService.sharedInstance.getOid()==0);
						menu.findItem(R.id.audio_add).setEnabled(!(AudioPlayerService.sharedInstance.getOid()==Global.uid || AudioPlayerService.sharedInstance.getOid()==0));
						AudioFile f = AudioPlayerService.sharedInstance.getCurrentFile();
						// The cache item is hidden once the user has already cached the current
						// file.
						if(f!=null && AudioCache.isCachedByUser(f.oid, f.aid))
							menu.findItem(R.id.audio_cache).setVisible(false);
					}catch(Exception x){}
					pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							boolean r=true;
							// Menu actions go to the hosting activity when it can handle them,
							// otherwise to AudioListActivity.lastInstance; if that call throws,
							// the item still reports handled (true).
							if(getContext() instanceof AudioListActivity || getContext() instanceof AudioPlayerActivity)
								r=((Activity)getContext()).onOptionsItemSelected(item);
							else{
								try{
									r=AudioListActivity.lastInstance.onOptionsItemSelected(item);
								}catch(Exception x){}
							}
							return r;
						}
					});
					pm.show();
				}
			});
			((ViewGroup)findViewById(R.id.title_buttons_container_right)).addView(btnMenu);
		}

		findViewById(R.id.aplayer_play).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance!=null){
					// The remote control is unregistered just before a pause and registered just
					// before playback starts, so the check must run before togglePlayPause flips
					// the state.
					if(AudioPlayerService.sharedInstance.isPlaying())
						AudioPlayerService.sharedInstance.unregisterRemoteControl();
					else
						AudioPlayerService.sharedInstance.registerRemoteControl();
					AudioPlayerService.sharedInstance.togglePlayPause();
				}
			}
		});

		findViewById(R.id.aplayer_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.nextTrack();
			}
		});

		findViewById(R.id.aplayer_prev).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.prevTrack();
			}
		});

		((SeekBar)findViewById(R.id.aplayer_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.seek(seekBar.getProgress());
				canUpdateProgress=true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				canUpdateProgress=false;
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){}
		});

		((TextView)findViewById(R.id.title_text_view)).setText("");
		((TextView)findViewById(R.id.aplayer_artist)).setText("");
		((TextView)findViewById(R.id.aplayer_title)).setText("");

		// Repeat and shuffle start out matching the service's state; with no service yet, both
		// stay unselected.
		if(AudioPlayerService.sharedInstance!=null){
			findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
			findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
		}
		findViewById(R.id.aplayer_repeat).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				if(AudioPlayerService.sharedInstance!=null){
					// The button state is read back from the service after toggling, so it shows
					// what the service actually holds.
					AudioPlayerService.sharedInstance.setLoop(!AudioPlayerService.sharedInstance.isLoop());
					findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
				}
			}
		});

		findViewById(R.id.aplayer_shuffle).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				if(AudioPlayerService.sharedInstance!=null){
					AudioPlayerService.sharedInstance.setRandom(!AudioPlayerService.sharedInstance.isRandom());
					findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
				}
			}
		});
	}

	/**
	 * Returns false, and leaves isRegistered unchanged, when no service instance exists yet; the
	 * caller is expected to try again later.
	 */
	public boolean register(){
		boolean r=true;
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.registerPlayerView(this);
			isRegistered=true;
		}else
			r=false;
		return r;
	}
	public void unregister(){
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.unregisterPlayerView(this);
			isRegistered=false;
		}
	}

	/**
	 * Consumes every touch that reaches this view and is not taken by a child, so touches do not
	 * fall through to whatever lies beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		return true;
	}

	public void addCurrentFile(){
		// The file is captured at request time, so a reply that arrives after the track changed
		// updates only the captured object and leaves the button and the service alone.
		final AudioFile added=file;
		if(file!=null)
			new APIRequest("audio.add").param("aid", file.aid).param("oid", file.oid).handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject r){
					Toast.makeText(getContext(), R.string.audio_added, Toast.LENGTH_SHORT).show();
					try{
						// The captured object is rewritten in place to become the user's own copy.
						// For example, oid 5 and aid 100 with a response of 777 becomes oid
						// Global.uid and aid 777.
						added.oid=Global.uid;
						added.aid=r.getInt("response");
						if(AudioListActivity.fromTab!=null)
							AudioListActivity.fromTab.addFromTop(added);
						// Only when the added file is still the one on screen do the service's
						// current ids follow the new copy and the add button disappear.
						if(added==file){
							AudioPlayerService.sharedInstance.setCurrentFileIDs(added.oid, added.aid);
							addBtn.setVisibility(GONE);
						}
					}catch(Exception x){Log.w("vk", x);}
				}

				@Override
				public void fail(int ecode, String emsg){
					Toast.makeText(getContext(), R.string.audio_add_error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
	}

	public void displayInfo(AudioFile f){
		file=f;
		// The add button is offered only for tracks owned by someone other than the current user.
		addBtn.setVisibility(f.oid==Global.uid ? GONE : VISIBLE);
		((TextView)findViewById(R.id.aplayer_artist)).setText(f.artist);
		((TextView)findViewById(R.id.aplayer_title)).setText(f.title);
		((TextView)findViewById(R.id.aplayer_duration)).setText(f.durationS);
	}
	/**
	 * Only play, next and prev are affected; repeat, shuffle and the seek bar stay usable.
	 */
	public void enableControlButtons(boolean enable){
		findViewById(R.id.aplayer_play).setEnabled(enable);
		findViewById(R.id.aplayer_next).setEnabled(enable);
		findViewById(R.id.aplayer_prev).setEnabled(enable);
	}
	/**
	 * Title text comes from the player_num format, filled with current and then total.
	 */
	public void setNumber(int current, int total){
		((TextView)findViewById(R.id.title_text_view)).setText(getResources().getString(R.string.player_num, current, total));
	}
	public void setPlaying(boolean playing){
		((ImageView)findViewById(R.id.aplayer_play)).setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
	}
	/**
	 * Dropped entirely while the user drags the seek bar, including the time text, so the thumb
	 * does not jump back under the finger.
	 */
	public void setProgress(int progr, String sDuration){
		if(!canUpdateProgress)
			return;
		((SeekBar)findViewById(R.id.aplayer_progress)).setProgress(progr);
		((TextView)findViewById(R.id.aplayer_time)).setText(sDuration);
	}
	/**
	 * Buffered amount is drawn as the seek bar's secondary progress, on the same scale as
	 * setProgress.
	 */
	public void setBuffered(int progr){
		((SeekBar)findViewById(R.id.aplayer_progress)).setSecondaryProgress(progr);
	}
}
