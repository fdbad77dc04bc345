/*
 * Stores a video attachment's title, thumbnail URL, owner id, video id and duration. It carries
 * them across three paths: Android parcels, a tagged binary stream, and an inflated view whose
 * VideoFile is rebuilt from the same fields.
 */
package com.syvitix.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.syvitix.android.api.VideoFile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class VideoAttachment extends Attachment implements Serializable{
	public String title;
	public String image;
	
	/**
	 * Package-private identifiers and duration, copied into the VideoFile when a view is built.
	 */
	int oid, vid, duration;
	
	public VideoAttachment(String _title, String _image, int _oid, int _vid, int _duration){
		title=_title;
		image=_image;
		oid=_oid;
		vid=_vid;
		duration=_duration;
	}
	
	public VideoAttachment(VideoFile vf){
		title=vf.title;
		image=vf.urlThumb;
		oid=vf.oid;
		vid=vf.vid;
		duration=vf.duration;
	}
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes title, image, oid, vid, duration; createFromParcel reads them in that same order, so
	 * any reordering here must be matched there.
	 */
	public void writeToParcel(Parcel p, int arg1) {
		p.writeString(title);
		p.writeString(image);
		p.writeInt(oid);
		p.writeInt(vid);
		p.writeInt(duration);
	}
	public static final Parcelable.Creator<VideoAttachment> CREATOR = new Parcelable.Creator<VideoAttachment>() {
        public VideoAttachment createFromParcel(Parcel in) {
            return new VideoAttachment(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        public VideoAttachment[] newArray(int size) {
            return new VideoAttachment[size];
        }
    };

	@Override
	public View getFullView(Context c) {
		// The full view and the list view are the same layout.
		return getViewForList(c);
	}

	@Override
	public View getViewForList(Context c) {
		// The rebuilt VideoFile gets id, owner, title and duration but not the thumbnail URL, so
		// the preview image has to be set separately.
		VideoAttachView vav=(VideoAttachView)View.inflate(c, R.layout.attach_video, null);
		VideoFile f=vav.file=new VideoFile();
		f.vid=vid;
		f.oid=oid;
		f.title=title;
		f.duration=duration;
		return vav;
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// The leading 2 tags the record as a video before its fields; writeUTF throws on a null
		// title or image.
		os.writeInt(2);
		os.writeUTF(title);
		os.writeUTF(image);
		os.writeInt(oid);
		os.writeInt(vid);
		os.writeInt(duration);
	}
}
