/*
 * Requests a page of a user's or group's videos via video.get, limited by the album id, and
 * converts each reply item into a VideoFile with its metadata and playable URLs. parse passes the
 * count from index 0 and the list to the Callback. A missing reply array gives count 0 and an
 * empty list, while a missing required key ends in fail(-1, ...).
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGet extends APIRequest {

	Callback callback;

	public VideoGet(int uid, int offset, int count, int album) {
		super("video.get");
		param(uid > 0 ? "uid" : "gid", Math.abs(uid))
				.param("offset", offset).param("count", count).param("aid", album);
		handler(new APIHandler() {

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

	public void parse(JSONObject o) {
		try {
			Vector<VideoFile> vf = new Vector<VideoFile>();
			int total = 0;
			JSONArray arr = o.optJSONArray("response");
			if (arr != null) {
				// optInt gives 0 when the first element is missing or not numeric, so reading the
				// count never throws.
				total = arr.optInt(0);
				for (int i = 1; i < arr.length(); i++) {
					JSONObject jv = arr.getJSONObject(i);
					VideoFile v = new VideoFile();
					v.vid = jv.getInt("vid");
					v.oid = jv.getInt("owner_id");
					v.title = jv.getString("title");
					v.descr = jv.getString("description");
					v.duration = jv.getInt("duration");
					v.urlThumb = jv.getString("image");
					int date = 0;
					date += jv.getInt("date");
					v.date = date;
					v.views = jv.getInt("views");
					// Without a files object only the player address is read, and a missing
					// "player" key throws.
					JSONObject files = jv.optJSONObject("files");
					if (files != null) {
						// The checks run in order, so when both flv_320 and mp4_240 exist url240
						// ends as the mp4 address; fields for absent qualities are not assigned.
						if (files.has("flv_320"))
							v.url240 = files.getString("flv_320");
						if (files.has("mp4_240"))
							v.url240 = files.getString("mp4_240");
						if (files.has("mp4_360"))
							v.url360 = files.getString("mp4_360");
						if (files.has("mp4_480"))
							v.url480 = files.getString("mp4_480");
                        if (files.has("mp4_720"))
							v.url720 = files.getString("mp4_720");
						if (files.has("external"))
							v.urlExternal = files.getString("external");
					} else
						v.urlExternal = jv.getString("player");
					vf.add(v);
				}
			}
			if (callback != null)
				callback.success(total, vf);
		} catch (Exception x) {
			Log.w("vk", x);
			if (callback != null)
				callback.fail(-1, x.toString());
		}
	}

	public interface Callback {
		public void success(int count, Vector<VideoFile> videos);

		public void fail(int ecode, String emsg);
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
