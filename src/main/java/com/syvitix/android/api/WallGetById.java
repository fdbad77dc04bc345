/*
 * Fetches specific wall posts by id and resolves names and photos for their authors, repost
 * owners, signers and groups before building NewsEntry objects. The constructor sends one execute
 * script that returns the posts together with two user lists. parse fills id-keyed maps from these
 * lists. When any group id appears, parse issues a groups.getById request before doParse hands the
 * entries to the Callback, so the Callback may be answered from either reply.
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

public class WallGetById extends APIRequest {

	Callback callback;
	public String gphoto, gtitle;

	public WallGetById(String[] ids) {
		super("execute");
		String idsstr="";
		for(String id:ids)
			idsstr+=","+id;
		// Drops the leading comma, e.g. {"1_2","3_4"} gives "1_2,3_4". An empty ids array throws
		// here, since substring(1) of an empty string is out of range.
		idsstr=idsstr.substring(1);
		// %1$s is the joined post list and %2$s is the photo field chosen by screen density. The
		// script returns w as the posts, p as the authors with photos, and p2 as the repost owners
		// and signers without photos.
		String code=String.format("var w=API.wall.getById({posts:\"%1$s\",photo_sizes:1});var p=API.users.get({fields:\"%2$s\",uids:w@.from_id});var p2=API.users.get({uids:w@.copy_owner_id+w@.signer_id});return {w:w,p:p,p2:p2};", idsstr, 
				Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		param("code", code);
		Log.d("vk", code);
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
			JSONArray items = obj.getJSONObject("response").optJSONArray("w");
			JSONArray profiles1 = obj.getJSONObject("response").optJSONArray("p");
			JSONArray profiles2 = obj.getJSONObject("response").optJSONArray("p2");
			if (items != null) {
				int i;
				HashMap<Integer, String> names=new HashMap<Integer, String>();
				HashMap<Integer, String> photos=new HashMap<Integer, String>();

				Vector<Integer> groupsToGet=new Vector<Integer>();
				// Any negative copy_owner_id, owner_id or from_id names a group, and its positive
				// id is added once, e.g. owner_id -5 adds 5.
				for(i=0;i<items.length();i++){
					if(items.getJSONObject(i).optInt("copy_owner_id", 0)<0 && !groupsToGet.contains(-items.getJSONObject(i).optInt("copy_owner_id")))
						groupsToGet.add(-items.getJSONObject(i).optInt("copy_owner_id"));
					if(items.getJSONObject(i).optInt("owner_id", 0)<0 && !groupsToGet.contains(-items.getJSONObject(i).optInt("owner_id")))
						groupsToGet.add(-items.getJSONObject(i).optInt("owner_id"));
					if(items.getJSONObject(i).optInt("from_id", 0)<0 && !groupsToGet.contains(-items.getJSONObject(i).optInt("from_id")))
						groupsToGet.add(-items.getJSONObject(i).optInt("from_id"));
				}
				
				if (profiles1 != null)
					for (i = 0; i < profiles1.length(); i++){
						int uid=profiles1.getJSONObject(i).getInt("uid");
						names.put(uid, profiles1.getJSONObject(i).getString("first_name") + " " + profiles1.getJSONObject(i).getString("last_name"));
						photos.put(uid, profiles1.getJSONObject(i).getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
					}
				if (profiles2 != null)
					for (i = 0; i < profiles2.length(); i++){
						int uid=profiles2.getJSONObject(i).getInt("uid");
						// p2 adds names only and never replaces an author already taken from p.
						if(names.containsKey(uid)) continue;
						names.put(uid, profiles2.getJSONObject(i).getString("first_name") + " " + profiles2.getJSONObject(i).getString("last_name"));
					}
				
				// With no groups, the entries are built at once and the second request is skipped.
				if(groupsToGet.size()==0){
					doParse(names, photos, items);
					return;
				}
				String gids="";
				for(int g:groupsToGet)
					gids+=","+g;
				gids=gids.substring(1);
				new APIRequest("groups.getById").param("gids", gids).handler(new APIHandler() {
					@Override
					public void success(JSONObject o) {
						try{
							JSONArray groups=o.getJSONArray("response");
							for(int i=0;i<groups.length();i++){
								// Negated so that group keys match the negative ids used in the
								// posts.
								int gid=-groups.getJSONObject(i).getInt("gid");
								String gt=groups.getJSONObject(i).getString("name");
								String gp=groups.getJSONObject(i).getString(Global.displayDensity>1 ? "photo_medium" : "photo");
								names.put(gid, gt);
								photos.put(gid, gp);
							}
							doParse(names, photos, items);
						}catch(Exception x){
							// Errors in this reply are only logged, so the Callback gets no
							// answer.
							Log.w("vk", x);
						}
					}

					@Override
					public void fail(int ecode, String emsg) {
						if (callback != null)
							callback.fail(ecode, emsg);
					}
				}).exec();
			}else{
				if(callback!=null)
					callback.success(new NewsEntry[0]);
			}
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
	
	private void doParse(HashMap<Integer, String> names, HashMap<Integer, String> photos, JSONArray items) throws Exception{
		// Every element is a post here, so there is no leading total and no index shift.
		NewsEntry[] result = new NewsEntry[items.length()];
		for (int i = 0; i < items.length(); i++)
			result[i] = new NewsEntry(items.getJSONObject(i), names, photos, "from_id", "from_id", "id");
		if(callback!=null)
			callback.success(result);
		
	}

	public APIRequest setCallback(Callback cb) {
		this.callback = cb;
		return this;
	}

	public static interface Callback {

		public void success(NewsEntry[] entries);

		public void fail(int ecode, String emsg);
	}

}
