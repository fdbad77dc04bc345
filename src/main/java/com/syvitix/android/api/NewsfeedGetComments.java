/*
 * Fetches one page of the comments newsfeed and turns it into NewsEntry objects. The constructor
 * sets the paging and reply options and routes the reply to parse. parse first builds id-to-name
 * and id-to-photo maps from the profiles and groups arrays, then creates each entry with those
 * maps and attaches its newest comment. Entries and the next-page cursor go to the Callback given
 * to setCallback, and server and parse errors both go to its fail.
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

public class NewsfeedGetComments extends APIRequest{
	Callback callback;

	/**
	 * from is the paging cursor: "0" for the first page, then the newFrom of the previous reply.
	 */
	public NewsfeedGetComments(String from, int count){
		super("newsfeed.getComments");
		param("from", from).param("count", count);
		param("last_comments", 1).param("photo_sizes", 1);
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

	/**
	 * The reply is {items, profiles, groups, new_from}; items are posts whose comments.list ends
	 * with the newest comment, which becomes the entry's last comment.
	 */
	public void parse(JSONObject r){
		try{
			JSONObject resp=r.getJSONObject("response");
			JSONArray a=resp.optJSONArray("items");
			JSONArray profiles=resp.optJSONArray("profiles");
			JSONArray groups=resp.optJSONArray("groups");
			HashMap<Integer, String> names=new HashMap<Integer, String>();
			HashMap<Integer, String> photos=new HashMap<Integer, String>();
			Vector<Integer> adminGroups=new Vector<Integer>();
			for(int i=0;profiles!=null && i<profiles.length();i++){
				JSONObject p=profiles.getJSONObject(i);
				names.put(p.getInt("uid"), p.getString("first_name")+" "+p.getString("last_name"));
				// The photo key depends on displayDensity. Groups below use photo_medium rather
				// than photo_medium_rec.
				photos.put(p.getInt("uid"), p.getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo"));
			}
			// Groups are keyed by negated gid, like group owner ids.
			for(int i=0;groups!=null && i<groups.length();i++){
				JSONObject g=groups.getJSONObject(i);
				names.put(-g.getInt("gid"), g.getString("name"));
				photos.put(-g.getInt("gid"), g.getString(Global.displayDensity>1f ? "photo_medium" : "photo"));
				if(g.optInt("is_admin", 0)==1)
					adminGroups.add(g.getInt("gid"));
			}
			// A missing items array gives an empty array, which is still reported as success.
			NewsEntry[] entries=new NewsEntry[a==null ? 0 : a.length()];
			for(int i=0;i<entries.length;i++){
				JSONObject item=a.getJSONObject(i);
				NewsEntry e=entries[i]=new NewsEntry(item, names, photos, "source_id", "source_id", "post_id");
				// Posts owned by a group the user administers get bit 0x40 set. Group owner ids
				// are negative, so -ownerID recovers the gid stored in adminGroups.
				if(e.ownerID<0 && adminGroups.contains(-e.ownerID))
					e.flags|=0x40;
				JSONArray list=item.has("comments") ? item.getJSONObject("comments").optJSONArray("list") : null;
				if(list!=null && list.length()>0){
					JSONObject c=list.getJSONObject(list.length()-1);
					e.lastComment=c.getString("text");
					// A commenter found in neither profiles nor groups leaves the name and photo
					// null.
					e.lastCommentUserName=names.get(c.getInt("from_id"));
					e.lastCommentUserPhoto=photos.get(c.getInt("from_id"));
				}
			}
			// With no new_from in the reply, the cursor falls back to "0", the first-page value.
			if(callback!=null) callback.success(entries, resp.optString("new_from", "0"));
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
			Log.w("vk", x);
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		void success(NewsEntry[] entries, String newFrom);
		void fail(int ecode, String emsg);
	}
}
