/*
 * Pauses the shared audio player when a call rings or is active, and disables remote control and
 * media-button events for the duration. When the phone goes idle it re-enables both. It resumes
 * playback only if this listener was the one that paused it, which wasPlaying records.
 */
package com.syvitix.android;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateListener extends PhoneStateListener {

	boolean wasPlaying=false;
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.d("vk", "CALL STATE = "+state);
		if(AudioPlayerService.sharedInstance==null)
			return;
		if(state==TelephonyManager.CALL_STATE_IDLE){
			MediaButtonReceiver.receiveEvents=true;
			AudioPlayerService.sharedInstance.registerRemoteControl();
			if(wasPlaying){
				AudioPlayerService.sharedInstance.togglePlayPause();
				wasPlaying=false;
			}
		}else{
			AudioPlayerService.sharedInstance.unregisterRemoteControl();
			MediaButtonReceiver.receiveEvents=false;
			if(AudioPlayerService.sharedInstance.isPlaying()){
				AudioPlayerService.sharedInstance.togglePlayPause();
				wasPlaying=true;
			}
		}
	}

}
