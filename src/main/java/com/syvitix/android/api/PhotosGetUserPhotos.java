/*
 * Requests a page of photos.getUserPhotos for a user id, sorted descending, and converts the reply
 * into a count plus a list of Photo objects for the Callback. The layout matches photos.getAll:
 * index 0 holds the count and the rest are photo objects, each needing aid, owner_id, pid, src,
 * src_big, created and likes.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Photo;

import java.util.Vector;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGetUserPhotos extends APIRequest {

	Callback callback;

	public PhotosGetUserPhotos(int oid, int offset, int count) {
		super("photos.getUserPhotos");
		// The id always goes out as "uid" with no sign handling, so a negative id is sent
		// negative.
		param("uid", oid).param("offset", offset).param("count", count)
				.param("extended", 1).param("sort", "desc");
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
			JSONArray arr = o.getJSONArray("response");
			Vector<Photo> photos = new Vector<Photo>();
			for (int i = 1; i < arr.length(); i++) {
				JSONObject jp = arr.getJSONObject(i);
				Photo photo = new Photo();
				photo.albumID = jp.getInt("aid");
				photo.ownerID = jp.getInt("owner_id");
				photo.id = jp.getInt("pid");
				photo.thumbURL = jp.getString("src");

				// High-density screens and tablets prefer src_xbig; otherwise, or when it is
				// absent, src_big is used.
				if (Global.displayDensity > 1 || Global.isTablet)
					photo.fullURL = jp
							.optString("src_xbig", jp.getString("src_big"));
				else
					photo.fullURL = jp.getString("src_big");

				photo.descr = jp.optString("text", "");
				int date = 0;
				date += jp.getInt("created");
				photo.date = date;
				photo.isLiked = jp.getJSONObject("likes").getInt("user_likes") == 1;
				photo.nLikes = jp.getJSONObject("likes").getInt("count");
				photos.add(photo);
			}
			if (callback != null)
				callback.success(arr.getInt(0), photos);
		} catch (Exception x) {
			// Failures are logged under this class's tag, and the callback receives code -1 with
			// the exception text.
			Log.w("PhotosGetUserPhotos", "Failed to parse photos response", x);
			if (callback != null)
				callback.fail(-1, x.toString());
		}
	}

	public interface Callback {
		public void success(int count, Vector<Photo> photos);

		public void fail(int ecode, String emsg);
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
