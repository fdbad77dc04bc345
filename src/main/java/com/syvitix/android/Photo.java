/*
 * Holds one photo's ids, counters, URLs, description and tags, and carries them between components
 * as a Parcelable. writeToParcel and CREATOR handle the fields in one fixed order, so a field
 * added to one must go in the same place in the other.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo in an album or a list. tags, nLikes, nComments and isLiked are valid once infoLoaded.
 */
public class Photo implements Parcelable{
	public int id, albumID, ownerID, date, nLikes, nComments, nTags;
	public String thumbURL, fullURL, descr;
	public boolean isLiked, infoLoaded;
	public PhotoTag[] tags;

	public Photo(){
	}

	public int describeContents(){
		return 0;
	}

	/**
	 * Write order must match CREATOR.
	 */
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(id);
		p.writeInt(albumID);
		p.writeInt(ownerID);
		p.writeInt(date);
		p.writeInt(nLikes);
		p.writeInt(nComments);
		p.writeInt(nTags);
		p.writeString(thumbURL);
		p.writeString(fullURL);
		p.writeString(descr);
		// Booleans travel as ints: 1 for true, and CREATOR reads them back with ==1.
		p.writeInt(isLiked ? 1 : 0);
		p.writeInt(infoLoaded ? 1 : 0);
		// tags goes as one serialized array, which is why PhotoTag implements Serializable;
		// CREATOR casts the result back to PhotoTag[].
		p.writeSerializable(tags);
	}

	public static final Parcelable.Creator<Photo> CREATOR=new Parcelable.Creator<Photo>(){
		public Photo createFromParcel(Parcel p){
			Photo ph=new Photo();
			ph.id=p.readInt();
			ph.albumID=p.readInt();
			ph.ownerID=p.readInt();
			ph.date=p.readInt();
			ph.nLikes=p.readInt();
			ph.nComments=p.readInt();
			ph.nTags=p.readInt();
			ph.thumbURL=p.readString();
			ph.fullURL=p.readString();
			ph.descr=p.readString();
			ph.isLiked=p.readInt()==1;
			ph.infoLoaded=p.readInt()==1;
			ph.tags=(PhotoTag[])p.readSerializable();
			return ph;
		}

		public Photo[] newArray(int size){
			return new Photo[size];
		}
	};
}
