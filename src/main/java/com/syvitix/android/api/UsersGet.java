/*
 * Fetches basic profiles for a list of user ids. The constructor sends the ids and the requested
 * fields as comma-separated lists and keeps fields so parse knows which photo key to read. parse
 * builds one UserProfile per response element and hands the list to the Callback set through
 * setCallback. Any error goes to its fail.
 */
package com.syvitix.android.api;

import android.text.TextUtils;
import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersGet extends APIRequest {
	Callback callback;
	private String[] fields;

	/**
	 * photo is read from the first of fields that starts with "photo".
	 */
	public UsersGet(Vector<Integer> uids, String[] fields) {
		super("users.get");
		this.fields=fields;
		param("uids", TextUtils.join(",", uids)).param("fields", TextUtils.join(",", fields));
		handler(new APIHandler() {
			@Override
			public void success(JSONObject r) {
				parse(r);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	public void parse(JSONObject r) {
		try{
			JSONArray a=r.getJSONArray("response");
			String photoField=null;
			// Once photoField is set it is not overwritten, so fields {"photo_rec","photo_medium"}
			// give photo from photo_rec. With no photo field at all, photo stays unset.
			for(String f:fields)
				if(photoField==null && f.startsWith("photo"))
					photoField=f;
			Vector<UserProfile> profiles=new Vector<UserProfile>();
			for(int i=0;i<a.length();i++){
				JSONObject o=a.getJSONObject(i);
				UserProfile p=new UserProfile();
				p.uid=o.getInt("uid");
				p.firstName=o.getString("first_name");
				p.lastName=o.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				if(photoField!=null)
					p.photo=o.getString(photoField);
				profiles.add(p);
			}
			if(callback!=null)
				callback.success(profiles);
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null)
				callback.fail(-1, x.getMessage());
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}

	public static interface Callback {
		public void success(Vector<UserProfile> profiles);
		public void fail(int ecode, String emsg);
	}
}
