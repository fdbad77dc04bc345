/*
 * Fetches the users who liked a post or photo, with their online flag and avatar, in one
 * server-side script sent through the "execute" method, and turns the reply into UserProfile
 * objects. The constructor fills the script template and installs a handler whose success path
 * calls parse. parse reports the total like count and the parsed users through the Callback set by
 * setCallback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikesGetList extends APIRequest {

	private static String CODE="var l=API.likes.getList({type:\"%1$s\",owner_id:%2$d,item_id:%3$d,offset:%4$d,count:%5$d});"
		+"return {count:l.count,users:API.users.get({uids:l.users,fields:\"online,%6$s\"})};";
	
	/**
	 * Indexed by the constructor's type argument: 0 selects "post" and 1 selects "photo"; any
	 * other value throws ArrayIndexOutOfBoundsException while the request is built.
	 */
	private String[] types={"post", "photo"};
	
	public LikesGetList(int type, int oid, int itemID, int offset, int count){
		super("execute");
		// The avatar field asked for here must match the key parse reads back: with displayDensity
		// above 1.0 both use photo_medium_rec.
		param("code", String.format(CODE, types[type], oid, itemID, offset, count, Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec"));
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
			// A missing users array gives an empty list but still reports count; a missing
			// response object throws and reaches fail with code -1.
			JSONArray a=o.getJSONObject("response").optJSONArray("users");
			if(a!=null){
				for(int i=0;i<a.length();i++){
					JSONObject jp=a.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=jp.getString("first_name");
					p.lastName=jp.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=jp.getString(Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec");
					p.uid=jp.getInt("uid");
					p.online=jp.getInt("online")==1;
					r.add(p);
				}
			}
			if(callback!=null)
				callback.success(o.getJSONObject("response").getInt("count"), r);
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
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
