/*
 * Searches users by text with offset and count paging. The constructor asks for a
 * density-dependent photo and online status and routes the reply to parse. parse builds a
 * UserProfile array and passes it, with the total match count, to the Callback from setCallback.
 * Server errors and parse errors both reach its fail.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersSearch extends APIRequest {
	Callback callback;

	public UsersSearch(String q, int offset, int count) {
		super("users.search");
		param("q", q).param("offset", offset).param("count", count);
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online");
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

	/**
	 * The reply is [total, user, user...]. Nothing found still reports success, with total 0 and
	 * no profiles.
	 */
	public void parse(JSONObject r) {
		try{
			JSONArray a=r.optJSONArray("response");
			int total=a==null ? 0 : a.getInt(0);
			// Element 0 is the total, so the array is one shorter than the response and item i is
			// read from index i+1. For example, [3, u1, u2] gives two profiles with total 3.
			UserProfile[] profiles=new UserProfile[a==null ? 0 : a.length()-1];
			for(int i=0;i<profiles.length;i++){
				JSONObject o=a.getJSONObject(i+1);
				UserProfile p=new UserProfile();
				p.uid=o.getInt("uid");
				p.firstName=o.getString("first_name");
				p.lastName=o.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				p.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				p.online=o.optInt("online")==1;
				profiles[i]=p;
			}
			if(callback!=null)
				callback.success(profiles, total);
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
		public void success(UserProfile[] profiles, int total);
		public void fail(int ecode, String emsg);
	}
}
