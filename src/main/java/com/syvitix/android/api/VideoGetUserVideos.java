/*
 * Requests a page of videos for a user or group and parses the reply into a total count plus a
 * vector of VideoFile objects. The constructor's handler routes success to parse and server errors
 * to the Callback set by setCallback.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetUserVideos extends APIRequest {

	Callback callback;

	public VideoGetUserVideos(int uid, int offset, int count) {
		super("video.getUserVideos");
		// A positive id is sent as uid; zero or a negative id is sent as gid with its sign
		// dropped, so -7 becomes gid 7.
		param(uid>0 ? "uid" : "gid", Math.abs(uid)).param("offset", offset).param("count", count);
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
			int total=0;
			if(arr!=null){
				// Element 0 holds the total, so the loop starts at 1; a reply without a response
				// array reports total 0 and an empty vector.
				total=arr.getInt(0);
				for(int i=1;i<arr.length();i++){
					JSONObject jv=arr.getJSONObject(i);
					VideoFile v=new VideoFile();
					v.vid=jv.getInt("id");
					v.oid=jv.getInt("owner_id");
					v.title=jv.getString("title");
					v.descr=jv.getString("description");
					v.duration=jv.getInt("duration");
					v.urlThumb=jv.getString("thumb");
					v.date=jv.getInt("date");
					// optInt gives 0 when views is absent, unlike the getInt fields above, which
					// throw and turn the whole page into a fail.
					v.views=jv.optInt("views");
					JSONObject files=jv.optJSONObject("files");
					if(files!=null){
						if(files.has("flv_320"))
							v.url240=files.getString("flv_320");
						// Kept after flv_320 so that mp4_240 wins url240 when both are present.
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
			if(callback!=null)
				callback.success(total, vf);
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

		public void success(int total, Vector<VideoFile> vids);

		public void fail(int ecode, String emsg);
	}

}
