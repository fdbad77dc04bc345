package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track. url may be null until the player asks for it. Two files are equal when oid and aid
 * are, so a file compares equal to its copy that came back through a Parcel.
 */
public class AudioFile implements Parcelable{
	public int aid, oid, duration;
	public String artist, title, url;
	/**
	 * duration as "m:ss", set by the six-argument constructor and by CREATOR.
	 */
	public String durationS;

	public AudioFile(){
	}

	public AudioFile(int _aid, int _oid, String _artist, String _title, int _duration, String _url){
		aid=_aid;
		oid=_oid;
		artist=_artist;
		title=_title;
		duration=_duration;
		url=_url;
		durationS=String.format("%d:%02d", duration/60, duration%60);
	}

	@Override
	public boolean equals(Object o){
		return o instanceof AudioFile && ((AudioFile)o).oid==oid && ((AudioFile)o).aid==aid;
	}

	@Override
	public int hashCode(){
		return oid*31+aid;
	}

	public int describeContents(){
		return 0;
	}

	/**
	 * Write order must match CREATOR.
	 */
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(aid);
		p.writeInt(oid);
		p.writeString(artist);
		p.writeString(title);
		p.writeInt(duration);
		p.writeString(url);
	}

	public static final Parcelable.Creator<AudioFile> CREATOR=new Parcelable.Creator<AudioFile>(){
		public AudioFile createFromParcel(Parcel p){
			return new AudioFile(p.readInt(), p.readInt(), p.readString(), p.readString(), p.readInt(), p.readString());
		}

		public AudioFile[] newArray(int size){
			return new AudioFile[size];
		}
	};
}
