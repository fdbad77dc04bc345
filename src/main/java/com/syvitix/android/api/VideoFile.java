package com.syvitix.android.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video. Any of the url fields may be null; urlExternal is set for videos hosted elsewhere.
 * The fields are public because LegacyVideoPlayback reads url360, oid and vid by reflection.
 */
public class VideoFile implements Parcelable{
	public int vid, oid, duration, date, views;
	public String title, descr, urlThumb, url240, url360, url480, url720, urlExternal;

	public VideoFile(){
	}

	public int describeContents(){
		return 0;
	}

	/**
	 * Write order must match CREATOR.
	 */
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(vid);
		p.writeInt(oid);
		p.writeInt(duration);
		p.writeInt(date);
		p.writeInt(views);
		p.writeString(title);
		p.writeString(descr);
		p.writeString(urlThumb);
		p.writeString(url240);
		p.writeString(url360);
		p.writeString(url480);
		p.writeString(url720);
		p.writeString(urlExternal);
	}

	public static final Parcelable.Creator<VideoFile> CREATOR=new Parcelable.Creator<VideoFile>(){
		public VideoFile createFromParcel(Parcel p){
			VideoFile v=new VideoFile();
			v.vid=p.readInt();
			v.oid=p.readInt();
			v.duration=p.readInt();
			v.date=p.readInt();
			v.views=p.readInt();
			v.title=p.readString();
			v.descr=p.readString();
			v.urlThumb=p.readString();
			v.url240=p.readString();
			v.url360=p.readString();
			v.url480=p.readString();
			v.url720=p.readString();
			v.urlExternal=p.readString();
			return v;
		}

		public VideoFile[] newArray(int size){
			return new VideoFile[size];
		}
	};
}
