/*
 * A thin wrapper that forwards each call to one platform RemoteControlClient. editMetadata wraps
 * the platform editor, and putString returns the wrapper, so puts chain before the final apply().
 */
package com.syvitix.android.media;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen and headset control client, over the platform RemoteControlClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
	private RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent){
		client=new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * Hands out the platform object for callers that need the platform type itself.
	 */
	public Object getActualRemoteControlClientObject(){
		return client;
	}

	public void setPlaybackState(int state){
		client.setPlaybackState(state);
	}

	public void setTransportControlFlags(int flags){
		client.setTransportControlFlags(flags);
	}

	public MetadataEditorCompat editMetadata(boolean startEmpty){
		return new MetadataEditorCompat(client.editMetadata(startEmpty));
	}

	public static class MetadataEditorCompat {
		private RemoteControlClient.MetadataEditor editor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor){
			this.editor=editor;
		}

		public MetadataEditorCompat putString(int key, String value){
			editor.putString(key, value);
			return this;
		}

		public void apply(){
			editor.apply();
		}
	}
}
