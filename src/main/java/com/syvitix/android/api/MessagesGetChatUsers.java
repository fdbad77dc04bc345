/*
 * Loads the members of a group chat with names, online state and a density-dependent avatar, and
 * delivers them as UserProfile objects through the Callback set by setCallback; the handler passes
 * a successful reply to parse.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetChatUsers extends APIRequest{
	public MessagesGetChatUsers(int chatID){
		super("messages.getChatUsers");
		param("chat_id", chatID).param("fields", "online,first_name,last_name,"+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
		handler(new APIHandler(){
			public void success(JSONObject o){
				parse(o);
			}
			
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject o){
		try{
			Vector<UserProfile> r=new Vector<UserProfile>();
			JSONArray a=o.getJSONArray("response");
			if(a!=null){
				for(int i=0;i<a.length();i++){
					JSONObject jp=a.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=jp.getString("first_name");
					p.lastName=jp.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					// optString and optInt accept members without an avatar or online field: photo
					// becomes null and online false.
					p.photo=jp.optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec", null);
					p.uid=jp.getInt("uid");
					p.online=jp.optInt("online", 0)==1;
					r.add(p);
				}
			}
			if(callback!=null)
				callback.success(r.size(), r);
		}catch(Exception x){
			// On a parse exception the error is only logged, and the callback gets neither success
			// nor fail.
			Log.w("vk", x);
		}
	}

	public static interface Callback{
		public void success(int total, Vector<UserProfile> users);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
