/*
 * Fetches one album's photos for a user or group via photos.get and turns each reply item into a
 * Photo for the Callback. uid is kept because each Photo's owner is set from it, signed as passed,
 * not read from the reply.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGet extends APIRequest {

	Callback callback;
	int uid;

	public PhotosGet(int uid, int album) {
		super("photos.get");
		this.uid = uid;
		// Positive ids are sent as "uid", zero or negative ones as "gid" with the sign removed, so
		// -42 becomes gid=42.
		param("aid", album).param(uid > 0 ? "uid" : "gid", Math.abs(uid))
				.param("extended", 1);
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
			// Here the array holds photos from index 0 with no leading count, and a missing array
			// yields an empty list rather than an error.
			JSONArray arr = o.optJSONArray("response");
			Vector<Photo> photos = new Vector<Photo>();

			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jp = arr.getJSONObject(i);
					Photo photo = new Photo();
					photo.albumID = jp.optInt("aid");
					photo.ownerID = uid;
					photo.id = jp.getInt("pid");
					photo.thumbURL = jp.getString("src");

					if (Global.displayDensity > 1 || Global.isTablet)
						photo.fullURL = jp.optString("src_xbig",
								jp.getString("src_big"));
					else
						photo.fullURL = jp.getString("src_big");

					photo.descr = jp.optString("text", "");
					int date = 0;
					date += jp.getInt("created");
					photo.date = date;
					photo.isLiked = jp.getJSONObject("likes").getInt(
							"user_likes") == 1;
					photo.nLikes = jp.getJSONObject("likes").getInt("count");
					photos.add(photo);
				}
			}
			if (callback != null)
				callback.success(photos);
		} catch (Exception x) {
			Log.w("vk", x);
			if (callback != null)
				callback.fail(-1, x.toString());
		}
	}

	public interface Callback {
		public void success(Vector<Photo> photos);

		public void fail(int ecode, String emsg);
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
