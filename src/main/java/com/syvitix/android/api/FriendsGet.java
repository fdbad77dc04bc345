/*
 * Builds a request for a user's friends and delivers them as UserProfile objects. When online is
 * false it calls friends.get with photo and online fields; when true it runs an execute script
 * that loads the profiles of the friends the current user shares with uid. The handler sends
 * successful JSON to parse and forwards errors. Results reach only the Callback given to
 * setCallback, so it must be set before the response arrives or they are dropped.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsGet extends APIRequest {

	public FriendsGet(int uid, boolean online) {
		super(online ? "execute" : "friends.get");
		if (!online) {
			// The photo key depends on screen density, and parseProfile makes the same choice so
			// it reads the field that was requested.
			param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online");
			param("uid", uid);
		} else {
			param("code", "return API.getProfiles({uids:API.friends.getMutual({target_uid:"+uid+"}),fields:\""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online\"});");
		}
		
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
	
	private UserProfile parseProfile(JSONObject o) throws JSONException{
		UserProfile p=new UserProfile();
		p.firstName=o.getString("first_name");
		p.lastName=o.getString("last_name");
		p.fullName=p.firstName+" "+p.lastName;
		p.photo=o.optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		p.uid=o.getInt("uid");
		// optInt yields 0 when the field is absent, so a missing online flag counts as offline.
		p.online=o.optInt("online")==1;
		return p;
	}
	
	public void parse(JSONObject obj) {
		try{
			JSONArray arr=obj.optJSONArray("response");
			if(arr!=null)
			{
				UserProfile[] profiles=new UserProfile[arr.length()];
				for(int i=0;i<arr.length();i++)
				{
					JSONObject o=arr.getJSONObject(i);
					profiles[i]=parseProfile(o);
				}
				if(callback!=null)
					callback.success(profiles);
			}else{
				if(callback!=null)
					callback.success(new UserProfile[]{});
			}
		}catch(Exception x){
			// Parse exceptions are only logged: the callback receives neither success nor fail in
			// that case.
			Log.w("vk", x);
		}
	}

    Callback callback;

    public APIRequest setCallback(Callback cb) {
        this.callback=cb;
        return this;
    }

    public static interface Callback {
		public void success(UserProfile[] profiles);
		public void fail(int ecode, String emsg);
	}	
}
