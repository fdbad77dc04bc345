package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user (uid up to 2000000000) or a chat (above). female is true for women. fullName is set by
 * whoever fills the profile, not derived.
 */
public class UserProfile implements Parcelable{
	public int uid, city, country;
	public String firstName, lastName, fullName, photo, university;
	public boolean online, female;

	public UserProfile(){
	}

	public int describeContents(){
		return 0;
	}

	/**
	 * Write order must match CREATOR.
	 */
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(uid);
		p.writeInt(city);
		p.writeInt(country);
		p.writeString(firstName);
		p.writeString(lastName);
		p.writeString(fullName);
		p.writeString(photo);
		p.writeString(university);
		p.writeInt(online ? 1 : 0);
		p.writeInt(female ? 1 : 0);
	}

	public static final Parcelable.Creator<UserProfile> CREATOR=new Parcelable.Creator<UserProfile>(){
		public UserProfile createFromParcel(Parcel p){
			UserProfile u=new UserProfile();
			u.uid=p.readInt();
			u.city=p.readInt();
			u.country=p.readInt();
			u.firstName=p.readString();
			u.lastName=p.readString();
			u.fullName=p.readString();
			u.photo=p.readString();
			u.university=p.readString();
			u.online=p.readInt()==1;
			u.female=p.readInt()==1;
			return u;
		}

		public UserProfile[] newArray(int size){
			return new UserProfile[size];
		}
	};
}
