/*
 * Looks up users from a list of phone numbers. The constructor joins the numbers with commas, asks
 * for a density-dependent photo size plus education, and routes the reply to parse. parse turns
 * the reply into UserProfile objects for the Callback given to setCallback. Server errors and
 * parse errors both end in Callback.fail, and with no callback set the results are dropped.
 */
package com.syvitix.android.api;

import android.text.TextUtils;
import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetByPhones extends APIRequest {
	Callback callback;

	public FriendsGetByPhones(Vector<String> phones) {
		super("friends.getByPhones");
		param("phones", TextUtils.join(",", phones));
		// Screens with displayDensity above 1 get the larger photo. parse reads the photo key
		// under the same test, so the two must change together.
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",education");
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
	 * online stays false: SuggestFriendsActivity uses it to mark the users picked. university is
	 * formatted as in FriendsGetRequests, e.g. "Name'12".
	 */
	public void parse(JSONObject r) {
		try{
			JSONArray a=r.optJSONArray("response");
			Vector<UserProfile> users=new Vector<UserProfile>();
			for(int i=0;a!=null && i<a.length();i++){
				JSONObject o=a.getJSONObject(i);
				UserProfile p=new UserProfile();
				p.uid=o.getInt("uid");
				p.firstName=o.getString("first_name");
				p.lastName=o.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				p.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				if(o.optString("university_name", "").length()>0){
					p.university=o.getString("university_name").replace("\r\n", "");
					// The year suffix is two digits with a leading zero: graduation 2005 gives 5,
					// so "'05" is appended, while 2012 gives "'12".
					if(o.optInt("graduation", 0)>0)
						p.university+="'"+(o.getInt("graduation")%100<10 ? "0" : "")+(o.getInt("graduation")%100);
				}
				users.add(p);
			}
			if(callback!=null)
				callback.success(users);
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}

	public static interface Callback {
		public void success(Vector<UserProfile> users);
		public void fail(int ecode, String emsg);
	}
}
