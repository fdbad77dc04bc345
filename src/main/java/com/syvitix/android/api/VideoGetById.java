/*
 * Fetches one video by owner and video id and turns the JSON reply into a VideoFile. The
 * constructor installs a handler that sends a successful reply to parse and a server error
 * straight to the Callback. setCallback must be called before the reply arrives, or both outcomes
 * are dropped.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetById extends APIRequest {

	Callback callback;

	public VideoGetById(int oid, int vid) {
		super("video.get");
		// The video key is the owner and the id joined by an underscore, e.g. oid -5 and vid 12
		// give "-5_12".
		param("videos", oid+"_"+vid);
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

	public void parse(JSONObject o){
		try {
			JSONArray a=o.getJSONArray("response");
			VideoFile v=new VideoFile();
			// Only index 1 of the response is read; with one element or fewer, success still gets
			// a VideoFile with no fields filled.
			if(a.length()>1){
				JSONObject jv=a.getJSONObject(1);
				v=new VideoFile();
				v.vid=jv.getInt("vid");
				v.oid=jv.getInt("owner_id");
				v.title=jv.getString("title");
				v.descr=jv.getString("description");
				v.duration=jv.getInt("duration");
				v.urlThumb=jv.getString("image");
				v.date=jv.getInt("date");
				JSONObject files=jv.optJSONObject("files");
				if(files!=null){
					if(files.has("flv_320"))
						v.url240=files.getString("flv_320");
					// Checked after flv_320 so that, when both exist, the mp4_240 link is the one
					// kept in url240.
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
					// Without a files object the player link becomes the external URL; a missing
					// player key throws and ends in fail.
					v.urlExternal=jv.getString("player");
				}
				
			}
			if(callback!=null)
				callback.success(v);
		} catch (Exception x) {
			// Any missing key or wrong type ends here. It is logged and reported through fail.
			Log.w("vk", x);
			if(callback!=null)
				callback.fail(-1, x.getMessage());
		} 
	}

	public APIRequest setCallback(Callback cb) {
		this.callback = cb;
		return this;
	}

	public static interface Callback {

		public void success(VideoFile video);

		public void fail(int ecode, String emsg);
	}
}
