/*
 * Loads a page of wall posts and turns them into NewsEntry objects, with author names and photos
 * taken from the profiles and groups in the same reply. parse builds two maps keyed by id, with
 * users under positive ids and groups under negative ones. doParse then builds the entries and
 * passes them with the total to the Callback. For a negative uid, gtitle and gphoto must be set
 * before parsing.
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

public class WallGet extends APIRequest {

	Callback callback;
	/**
	 * Name and photo used for the wall owner when uid is negative; they stay null unless the
	 * caller sets them.
	 */
	public String gphoto, gtitle;

	private int uid;

	public WallGet(int uid, int offset, int count, boolean onlyOwner) {
		super("wall.get");
		param("photo_sizes", 1);
		param("owner_id", uid).param("offset", offset).param("count", count).param("extended", 1);

		if(onlyOwner)
			param("filter", "owner");

		this.uid=uid;
		handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if (callback != null)
					callback.fail(ecode, emsg);
			}
		});
	}

	public void parse(JSONObject obj) {
		try {
			JSONArray items = obj.getJSONObject("response").optJSONArray("wall");
			JSONArray profiles1 = obj.getJSONObject("response").optJSONArray("profiles");
			JSONArray profiles2 = obj.getJSONObject("response").optJSONArray("groups");
			if (items != null) {
				int i;
				HashMap<Integer, String> names=new HashMap<Integer, String>();
				HashMap<Integer, String> photos=new HashMap<Integer, String>();

				Vector<Integer> groupsToGet=new Vector<Integer>();
				// Starts at 1 because element 0 of the wall array is the total count, not a post.
				for(i=1;i<items.length();i++){
					if(items.getJSONObject(i).optInt("copy_owner_id", 0)<0 && !groupsToGet.contains(-items.getJSONObject(i).optInt("copy_owner_id")))
						groupsToGet.add(-items.getJSONObject(i).optInt("copy_owner_id"));
				}
				
				if (profiles1 != null)
					for (i = 0; i < profiles1.length(); i++){
						// This local uid shadows the field, so the uid<0 check further down still
						// reads the wall owner's id.
						int uid=profiles1.getJSONObject(i).getInt("uid");
						names.put(uid, profiles1.getJSONObject(i).getString("first_name") + " " + profiles1.getJSONObject(i).getString("last_name"));
						photos.put(uid, profiles1.getJSONObject(i).getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo"));
					}
				if (profiles2 != null)
					for (i = 0; i < profiles2.length(); i++){
						// Groups are stored under their negated gid, e.g. gid 42 becomes key -42.
						// An entry already in the map is kept.
						int uid=-profiles2.getJSONObject(i).getInt("gid");
						if(names.containsKey(uid)) continue;
						names.put(uid, profiles2.getJSONObject(i).getString("name"));
						photos.put(uid, profiles2.getJSONObject(i).getString(Global.displayDensity>1 ? "photo_medium" : "photo"));
					}
				
				if(uid<0){
					names.put(uid, gtitle);
					photos.put(uid, gphoto);
				}
					
				doParse(names, photos, items);
			}else{
				if(callback!=null)
					callback.success(new NewsEntry[0], 0);
			}
		} catch (Exception x) {
			// Parse errors are only logged, so neither success nor fail reaches the Callback.
			Log.w("vk", x);
		}
	}
	
	private void doParse(HashMap<Integer, String> names, HashMap<Integer, String> photos, JSONArray items) throws Exception{
		// One slot fewer than the array, because element 0 is the total, which is passed as the
		// second argument below.
		NewsEntry[] result = new NewsEntry[items.length() - 1];
		for (int i = 1; i < items.length(); i++) {
			result[i - 1] = new NewsEntry(items.getJSONObject(i), names, photos, "from_id", "from_id", "id");
			result[i-1].ownerID=uid;
		}
		if(callback!=null)
			callback.success(result, items.getInt(0));
		
	}

	public APIRequest setCallback(Callback cb) {
		this.callback = cb;
		return this;
	}

	public static interface Callback {

		public void success(NewsEntry[] entries, int total);

		public void fail(int ecode, String emsg);
	}

}
