/*
 * Sends a photos.createAlbum call with the title, description and privacy, and turns the reply's
 * "response" object into one PhotoAlbum for the Callback. The constructor's handler sends success
 * to parse and server errors straight to the callback. setCallback must run before the reply
 * arrives, since a null callback drops both outcomes.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PhotosCreateAlbum extends APIRequest {

	Callback callback;

	public PhotosCreateAlbum(String title, String descr, int privacy) {
		super("photos.createAlbum");
		param("title", title).param("description", descr).param("privacy",
				privacy);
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
			PhotoAlbum a = new PhotoAlbum();
			JSONObject ja = o.getJSONObject("response");
			a.created = ja.getInt("created");
			a.updated = ja.getInt("updated");
			a.title = ja.getString("title");
			a.descr = ja.getString("description");
			a.id = ja.getInt("aid");
			a.oid = ja.getInt("owner_id");
			a.numPhotos = ja.getInt("size");
			// Only privacy is optional and becomes -1 when absent; any other missing key throws
			// and ends in fail(-1, ...).
			a.privacy = ja.optInt("privacy", -1);
			if (callback != null)
				callback.success(a);
		} catch (Exception x) {
			Log.w("vk", x);
			if (callback != null)
				callback.fail(-1, x.toString());
		}
	}

	public interface Callback {
		public void success(PhotoAlbum album);

		public void fail(int ecode, String emsg);
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
