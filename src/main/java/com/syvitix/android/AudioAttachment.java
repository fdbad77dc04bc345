/*
 * An audio attachment built from API fields or from the cache. Its list view is an AudioAttachView
 * given a one-track playlist, and the full view is that same row.
 */
package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

public class AudioAttachment extends Attachment{
	public int aid, oid, duration;
	public String artist, title;

	public AudioAttachment(int _aid, int _oid, String _artist, String _title, int _duration){
		aid=_aid;
		oid=_oid;
		artist=_artist;
		title=_title;
		duration=_duration;
	}

	/**
	 * The track is its own one-item playlist; NewsItemView replaces it with the playlist of all
	 * tracks of the post.
	 */
	@Override
	public View getViewForList(Context c){
		AudioAttachView v=(AudioAttachView)View.inflate(c, R.layout.attach_audio, null);
		((TextView)v.findViewById(R.id.aa_title)).setText(artist+" – "+title);
		// url stays null here. The constructor also fills durationS, so a duration of 185 gives
		// "3:05".
		v.playlist=new AudioFile[]{new AudioFile(aid, oid, artist, title, duration, null)};
		v.playlistPos=0;
		return v;
	}

	@Override
	public View getFullView(Context c){
		return getViewForList(c);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// Tag 1 and the order aid, oid, artist, title, duration must match case 1 in
		// Attachment.deserialize, or cached items read back wrong.
		os.writeInt(1);
		os.writeInt(aid);
		os.writeInt(oid);
		writeString(os, artist);
		writeString(os, title);
		os.writeInt(duration);
	}
}
