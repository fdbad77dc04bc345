/*
 * Plain data holder for a document that can also travel inside an Android Parcel. writeToParcel
 * writes three ints and then five strings, and CREATOR reads them back in the same sequence, so
 * any added field must go into both at the same position.
 */
package com.syvitix.android.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A document from docs.get. size_str is size formatted for display.
 */
public class Document implements Parcelable{
	public int did, oid, size;
	public String title, ext, url, thumb, size_str;

	/**
	 * No field is a file descriptor, so no special content flags are reported.
	 */
	public int describeContents(){
		return 0;
	}

	/**
	 * Write order must match CREATOR.
	 */
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(did);
		p.writeInt(oid);
		p.writeInt(size);
		p.writeString(title);
		p.writeString(ext);
		p.writeString(url);
		p.writeString(thumb);
		p.writeString(size_str);
	}

	public static final Parcelable.Creator<Document> CREATOR=new Parcelable.Creator<Document>(){
		public Document createFromParcel(Parcel p){
			Document d=new Document();
			d.did=p.readInt();
			d.oid=p.readInt();
			d.size=p.readInt();
			d.title=p.readString();
			d.ext=p.readString();
			d.url=p.readString();
			d.thumb=p.readString();
			d.size_str=p.readString();
			return d;
		}

		public Document[] newArray(int size){
			return new Document[size];
		}
	};
}
