/*
 * Fetches a page of the news feed and turns the reply into NewsEntry objects for a Callback. parse
 * first builds name and photo lookup maps from the profiles and groups arrays, keyed by id. It
 * then passes those maps to each NewsEntry so each entry can show its source. The constructor's
 * handler sends success to parse and failure to the callback.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.NewsEntry;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedGet extends APIRequest{
	Callback callback;
	
	public NewsfeedGet(int from, int count){
		super("newsfeed.get");
		// A positive from sets the window: end_time is from and start_time is 86400 less, so
		// 1000000 gives 913600 to 1000000. Zero or a negative value sends neither parameter.
		if(from>0){
			param("end_time", from).param("start_time", from-86400);
		}
		param("count", count).param("filters", "post,photo,photo_tag");
		param("photo_sizes", 1);
		
		
		handler(new APIHandler(){
			@Override
			public void success(JSONObject obj) {
				parse(obj);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r){
		try{
			JSONArray a=r.getJSONObject("response").optJSONArray("items");
			JSONArray profiles=r.getJSONObject("response").optJSONArray("profiles");
			JSONArray groups=r.getJSONObject("response").optJSONArray("groups");
			HashMap<Integer, String> names=new HashMap<Integer, String>();
			HashMap<Integer, String> photos=new HashMap<Integer, String>();
			HashMap<Integer, Boolean> isFemale=new HashMap<Integer, Boolean>();
			
			Vector<Integer> adminGroups=new Vector<Integer>();
			
			if(a!=null){
				if(profiles!=null){
					for(int i=0;i<profiles.length();i++){
						int uid=profiles.getJSONObject(i).getInt("uid");
						names.put(uid, profiles.getJSONObject(i).getString("first_name")+" "+profiles.getJSONObject(i).getString("last_name"));
						// The larger photo field is read when Global.displayDensity is above 1.
						photos.put(uid, profiles.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo"));
						isFemale.put(uid, profiles.getJSONObject(i).getInt("sex")==1);
					}
				}
				if(groups!=null){
					for(int i=0;i<groups.length();i++){
						int gid=groups.getJSONObject(i).getInt("gid");
						// Groups are stored under their negated gid so they share the maps with
						// user ids without clashing; gid 5 is stored under -5.
						names.put(-gid, groups.getJSONObject(i).getString("name"));
						photos.put(-gid, groups.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium" : "photo"));
						if(groups.getJSONObject(i).optInt("is_admin", 0)==1)
							adminGroups.add(gid);
					}
				}
				NewsEntry[] arr=new NewsEntry[a.length()];
				for(int i=0;i<a.length();i++){
					arr[i]=new NewsEntry(a.getJSONObject(i), names, photos, "source_id", "source_id", "post_id", isFemale);
					// Entries owned by a group (negative ownerID) whose gid was marked is_admin
					// get flag bit 0x40.
					if(arr[i].ownerID<0 && adminGroups.contains(-arr[i].ownerID))
						arr[i].flags |= 0x40;
				}
				if(callback!=null) callback.success(arr);
			}else{
				// A reply without an items array still succeeds, with an empty array.
				if(callback!=null) callback.success(new NewsEntry[0]);
			}
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, "Не удалось прочитать ленту. Обновите страницу.");
			Log.w("vk", x);
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		void success(NewsEntry[] entries);
		void fail(int ecode, String emsg);
	}
}
