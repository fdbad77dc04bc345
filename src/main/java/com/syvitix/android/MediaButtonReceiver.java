/*
 * Maps media-key presses to the current AudioPlayerService. A key is ignored when the receiver is
 * switched off, when it is not a first key-down, or when nothing is loaded. Handled keys consume
 * an ordered broadcast; unhandled ones leave it for other receivers.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Headset and Bluetooth media keys for the audio player. CallStateListener turns it off during
 * calls.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	public static boolean receiveEvents=true;

	@Override
	public void onReceive(Context context, Intent intent) {
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		KeyEvent ev=intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the first ACTION_DOWN is used, so one press gives one action: the matching
		// ACTION_UP and held-key repeats are dropped.
		if(!receiveEvents || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || ev==null || ev.getAction()!=KeyEvent.ACTION_DOWN
				|| ev.getRepeatCount()>0 || s==null || s.getCurrentFile()==null)
			return;
		switch(ev.getKeyCode()){
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			s.togglePlayPause();
			break;
		// The player only offers a toggle, so PLAY toggles only when paused and PAUSE/STOP toggle
		// only when playing; a repeated PLAY press never pauses.
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if(!s.isPlaying())
				s.togglePlayPause();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if(s.isPlaying())
				s.togglePlayPause();
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			s.nextTrack();
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			s.prevTrack();
			break;
		// Unknown keys return before the abort, so other media receivers still get them.
		default:
			return;
		}
		// abortBroadcast is only valid for ordered broadcasts, hence the check.
		if(isOrderedBroadcast())
			abortBroadcast();
	}
}
