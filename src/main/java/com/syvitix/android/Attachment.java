package com.syvitix.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something attached to a post or a message. serialize writes a type tag and then the fields, and
 * deserialize reads them back; the news caches and the Parcel form use this. The tags follow
 * Message.ATTACH_* where one exists (0 photo, 1 audio, 2 video, 3 document, 5 geo, 6 post), then
 * 7 link, 8 note, 9 poll. The Serializable form carries attachments to UploaderService.
 */
public abstract class Attachment implements Parcelable, Serializable{

	public abstract View getFullView(Context c);

	public abstract View getViewForList(Context c);

	public abstract void serialize(DataOutputStream os) throws IOException;

	/**
	 * att is {"type":t, t:{...}}. A type without a class here (graffiti, for example) gives null.
	 * Callers pass -1 for message lists and 0 for a full message; the result does not depend on it.
	 */
	public static Attachment parse(JSONObject att, int x) throws JSONException{
		String type=att.getString("type");
		JSONObject o=att.optJSONObject(type);
		if("photo".equals(type))
			return photo(o);
		if("video".equals(type))
			return new VideoAttachment(o.optString("title"), o.optString("image"), o.getInt("owner_id"), o.getInt("vid"), o.optInt("duration"));
		if("audio".equals(type))
			return new AudioAttachment(o.getInt("aid"), o.getInt("owner_id"), o.optString("artist"), o.optString("title"), o.optInt("duration"));
		if("doc".equals(type))
			return new DocumentAttachment(o.getInt("did"), o.getInt("owner_id"), o.optString("title"), o.optString("ext"), o.optString("url"), o.has("thumb") ? o.getString("thumb") : null, o.optInt("size"));
		if("wall".equals(type))
			return new PostAttachment();
		if("link".equals(type))
			return new LinkAttachment(o.getString("url"), o.optString("title"));
		if("note".equals(type))
			return new NoteAttachment(o.getInt("owner_id"), o.getInt("nid"), o.optString("title"));
		if("poll".equals(type))
			return new PollAttachment(o.optString("question"));
		return null;
	}

	/**
	 * o is {lat, lon (or long), [address]}.
	 */
	public static GeoAttachment parseGeo(JSONObject o) throws JSONException{
		return new GeoAttachment(o.getDouble("lat"), o.has("lon") ? o.getDouble("lon") : o.getDouble("long"), o.has("address") ? o.getString("address") : null);
	}

	/**
	 * A photo object: pid, owner_id, aid, src, src_big and, when photo_sizes=1 was asked for,
	 * sizes [{type, src, width, height}].
	 */
	static PhotoAttachment photo(JSONObject o) throws JSONException{
		PhotoAttachment pa=new PhotoAttachment(o.optString("src"), o.optString("src_big"), o.getInt("owner_id"), o.getInt("pid"), o.optInt("aid"));
		JSONArray sizes=o.optJSONArray("sizes");
		for(int i=0;sizes!=null && i<sizes.length();i++){
			JSONObject s=sizes.getJSONObject(i);
			pa.images.put(s.getString("type"), new PhotoAttachment.Image(s.getString("type").charAt(0), s.getString("src"), s.getInt("width"), s.getInt("height")));
		}
		return pa;
	}

	public static Attachment deserialize(DataInputStream in) throws IOException{
		int tag=in.readInt();
		switch(tag){
		case 0:
			return new PhotoAttachment(in);
		case 1:
			return new AudioAttachment(in.readInt(), in.readInt(), readString(in), readString(in), in.readInt());
		case 2:
			return new VideoAttachment(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt());
		case 3:
			return new DocumentAttachment(in.readInt(), in.readInt(), readString(in), readString(in), readString(in), readString(in), in.readInt());
		case 5:
			return new GeoAttachment(in.readDouble(), in.readDouble(), readString(in));
		case 6:
			return new PostAttachment();
		case 7:
			return new LinkAttachment(readString(in), readString(in));
		case 8:
			return new NoteAttachment(in.readInt(), in.readInt(), readString(in));
		case 9:
			return new PollAttachment(readString(in));
		}
		throw new IOException("Unknown attachment tag "+tag);
	}

	/**
	 * writeUTF that also takes null.
	 */
	static void writeString(DataOutputStream os, String s) throws IOException{
		os.writeBoolean(s!=null);
		if(s!=null)
			os.writeUTF(s);
	}

	static String readString(DataInputStream in) throws IOException{
		return in.readBoolean() ? in.readUTF() : null;
	}

	public int describeContents(){
		return 0;
	}

	/**
	 * The parcel holds the serialize bytes; CREATOR (also found by Parcel for subclasses that
	 * declare none) reads them back into the right subclass.
	 */
	public void writeToParcel(Parcel p, int flags){
		try{
			ByteArrayOutputStream b=new ByteArrayOutputStream();
			serialize(new DataOutputStream(b));
			p.writeByteArray(b.toByteArray());
		}catch(IOException x){
			throw new RuntimeException(x);
		}
	}

	public static final Parcelable.Creator<Attachment> CREATOR=new Parcelable.Creator<Attachment>(){
		public Attachment createFromParcel(Parcel p){
			try{
				return deserialize(new DataInputStream(new ByteArrayInputStream(p.createByteArray())));
			}catch(IOException x){
				throw new RuntimeException(x);
			}
		}

		public Attachment[] newArray(int size){
			return new Attachment[size];
		}
	};
}
