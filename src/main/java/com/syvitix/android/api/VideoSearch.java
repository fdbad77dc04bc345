/*
 * Runs a paged video search for a text query and parses each result into a VideoFile, delivering
 * the list through the Callback. The constructor's handler passes a successful reply to parse and
 * server errors to the Callback. setCallback must be called before the reply comes back.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSearch extends APIRequest {
	
	Callback callback;
	
	public VideoSearch(String query, int offset, int count) {
		super("video.search");
		param("offset", offset).param("count", count).param("q", query);
		handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject o) {
		try {
			Vector<VideoFile> vf = new Vector<VideoFile>();
			JSONArray arr=o.optJSONArray("response");
			if(arr!=null){
				// Unlike the user-videos reply, every element from index 0 is read as a video
				// object, with no leading count.
				for(int i=0;i<arr.length();i++){
					JSONObject jv=arr.getJSONObject(i);
					VideoFile v=new VideoFile();
					v.vid=jv.getInt("id");
					v.oid=jv.getInt("owner_id");
					v.title=jv.getString("title");
					v.descr=jv.getString("description");
					v.duration=jv.getInt("duration");
					v.urlThumb=jv.getString("thumb");
					v.date=jv.getInt("date");
					v.views=jv.optInt("views");
					JSONObject files=jv.optJSONObject("files");
					if(files!=null){
						if(files.has("flv_320"))
							v.url240=files.getString("flv_320");
						// Ordered after flv_320 so that mp4_240 overrides it in url240.
						if(files.has("mp4_240"))
							v.url240=files.getString("mp4_240");
						if(files.has("mp4_360"))
							v.url360=files.getString("mp4_360");
						if(files.has("mp4_480"))
							v.url480=files.getString("mp4_480");
						if(files.has("mp4_720"))
							v.url720=files.getString("mp4_720");
						if(files.has("external"))
							v.urlExternal=files.getString("external");
					}else{
						v.urlExternal=jv.getString("player");
					}
					vf.add(v);
				}
			}
			// If response is absent, the callback gets an empty vector. A single malformed item
			// instead aborts the whole list and fail is called.
			if(callback!=null)
				callback.success(vf);
		} catch (Exception x) {
			Log.w("vk", x);
			if (callback != null)
				callback.fail(-1, x.toString());
		} 
	}
	
	public APIRequest setCallback(Callback cb) {
		this.callback = cb;
		return this;
	}
	
	public static interface Callback {

		public void success(Vector<VideoFile> vids);

		public void fail(int ecode, String emsg);
	}

}
