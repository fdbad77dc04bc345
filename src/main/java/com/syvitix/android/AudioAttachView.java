/*
 * Each row holds playlist and playlistPos, which are assigned right after inflation, and isCurrent
 * treats a null playlist as never current. While the view is in a window it listens for the
 * broadcast and, if its track is the service's current one, also sits in the service's list of
 * attach views. onDetachedFromWindow undoes both, so each attach is paired with exactly one
 * unregister.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The row of an audio attachment (root of attach_audio). A tap plays playlist from playlistPos
 * through AudioPlayerService; a tap on the track that is playing pauses it. The play/pause icon
 * follows the service's UPDATE_AUDIO_ATTACH_VIEWS broadcasts for this track.
 */
public class AudioAttachView extends LinearLayout implements View.OnClickListener{
	public AudioFile[] playlist;
	public int playlistPos;
	
	public AudioAttachView(Context context) {
		super(context);
	}
	
	public AudioAttachView(Context c, AttributeSet as){
		super(c, as);
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		// The click listener goes on the root, so a tap anywhere on the row counts.
		setOnClickListener(this);
	}
	
	private boolean isCurrent(int oid, int aid){
		// playlistPos has to index into playlist, or the array access throws.
		return playlist!=null && playlist[playlistPos].oid==oid && playlist[playlistPos].aid==aid;
	}
	
	public void setPlaying(boolean playing){
		((ImageView)findViewById(R.id.aa_icon)).setImageResource(playing ? R.drawable.ic_pause_list : R.drawable.ic_play_list);
	}
	
	public void onClick(View v){
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		// Only a tap on the track the service already holds toggles playback. Any other tap sends
		// the whole list and position, so the service starts this list from that track.
		if(s!=null && isCurrent(s.getOid(), s.getAid())){
			s.togglePlayPause();
			return;
		}
		Intent intent=new Intent(getContext(), AudioPlayerService.class);
		intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
		intent.putExtra("list", playlist);
		intent.putExtra("position", playlistPos);
		getContext().startService(intent);
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		getContext().registerReceiver(receiver, new IntentFilter("com.syvitix.android.UPDATE_AUDIO_ATTACH_VIEWS"));
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		// A row whose track is not current shows the play icon straight away, instead of an icon
		// left over from an earlier attach.
		if(s!=null && isCurrent(s.getOid(), s.getAid()))
			s.addAttachView(this);
		else
			setPlaying(false);
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(receiver);
		if(AudioPlayerService.sharedInstance!=null)
			AudioPlayerService.sharedInstance.removeAttachView(this);
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// The broadcast goes to every attached row, and this check leaves each row reacting
			// only to its own track.
			if(!isCurrent(intent.getIntExtra("oid", 0), intent.getIntExtra("aid", 0)))
				return;
			boolean playing=intent.getBooleanExtra("playing", false);
			setPlaying(playing);
			// the service drops its attach views whenever a new track starts
			if(playing && AudioPlayerService.sharedInstance!=null){
				AudioPlayerService.sharedInstance.removeAttachView(AudioAttachView.this);
				AudioPlayerService.sharedInstance.addAttachView(AudioAttachView.this);
			}
		}
	};
}
