/*
 * Models one chat message: its text, flags, time, ids and per-type attachment data. It travels
 * between components as a Parcel: writeToParcel writes the fields and the private constructor
 * reads them back, and CREATOR is the entry point Android uses to rebuild an instance.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Vector;

/**
 * Parcelable. writeToParcel and the private constructor must keep the same field order.
 * attachments, sentAttachments, fwdMessages and isServiceMessage are not parceled and come back null or false.
 */
public class Message implements Parcelable {
	
	/**
	 * Attachment type codes, which also index attachCount; there are seven codes, one for each
	 * slot.
	 */
	public static final int ATTACH_PHOTO=0, ATTACH_AUDIO=1, ATTACH_VIDEO=2, ATTACH_DOCUMENT=3, ATTACH_FWD_MESSAGE=4, ATTACH_LOCATION=5, ATTACH_POST=6;
	public Attachment[] attachments;
	/** The entries an own message was sent with; a resend takes those that are not photos from here. */
	public String[] sentAttachments;
	public FwdMessage[] fwdMessages;
	public HashMap<String, String> params;
	public String text;
	public boolean out=false, sendFailed=false, isServiceMessage=false, readState=false;
	public int time, id, sender;
	
	/**
	 * Sized 7 to match the ATTACH_ codes. readIntArray needs an array the same length as the one
	 * written, or it throws.
	 */
	public int[] attachCount=new int[7];
	public Vector<String> photoURLs=new Vector<String>();
	public Vector<String> docThumbs=new Vector<String>(), docNames=new Vector<String>();
	public Vector<String> videoThumbs=new Vector<String>();
	
	public static final Parcelable.Creator<Message> CREATOR=new Parcelable.Creator<Message>(){
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
	@SuppressWarnings("unchecked")
	private Message(Parcel parcel){
		// Any read error is caught, leaving the remaining fields at their defaults.
		try{
			params=parcel.readHashMap(null);
			text=parcel.readString();
			out=parcel.readInt()==1;
			sendFailed=parcel.readInt()==1;
			readState=parcel.readInt()==1;
			time=parcel.readInt();
			id=parcel.readInt();
			sender=parcel.readInt();
			
			// Each list is read as a count followed by that many strings, matching the order of
			// the writes.
			int count=parcel.readInt(), i;
			for(i=0;i<count;i++){
				photoURLs.add(parcel.readString());
			}
			count=parcel.readInt();
			for(i=0;i<count;i++){
				docThumbs.add(parcel.readString());
			}
			count=parcel.readInt();
			for(i=0;i<count;i++){
				docNames.add(parcel.readString());
			}
			count=parcel.readInt();
			for(i=0;i<count;i++){
				videoThumbs.add(parcel.readString());
			}
			
			parcel.readIntArray(attachCount);
		}catch(Exception x){}
	}
	
	public Message(){
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeMap(params);
		out.writeString(text);
		out.writeInt(this.out ? 1 : 0);
		out.writeInt(sendFailed ? 1 : 0);
		out.writeInt(readState ? 1 : 0);
		out.writeInt(time);
		out.writeInt(id);
		out.writeInt(sender);
		
		out.writeInt(photoURLs.size());
		for(String s:photoURLs){
			out.writeString(s);
		}
		out.writeInt(docThumbs.size());
		for(String s:docThumbs){
			out.writeString(s);
		}
		out.writeInt(docNames.size());
		for(String s:docNames){
			out.writeString(s);
		}
		out.writeInt(videoThumbs.size());
		for(String s:videoThumbs){
			out.writeString(s);
		}
		
		out.writeIntArray(attachCount);
	}
	
	/**
	 * A forwarded message that can nest further forwarded messages. It is not Parcelable and is
	 * left out of the parcel.
	 */
	public static class FwdMessage{
		public Attachment[] attachments;
		public FwdMessage[] fwdMessages;
		public String text, username, userphoto;
		public int sender, time;
	}
}
