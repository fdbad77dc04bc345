/*
 * Lists the video albums of a user or group via video.getAlbums, asking for up to 100, and turns
 * each reply item into a VideoAlbum holding only its id and title for the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetAlbums extends APIRequest {

	Callback callback;

	public VideoGetAlbums(int oid) {
		super("video.getAlbums");
		// Positive ids go as "uid", others as "gid" with the sign dropped; albums past the first
		// 100 are not requested.
		param(oid > 0 ? "uid" : "gid", Math.abs(oid)).param("count", 100);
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
			Vector<VideoAlbum> albums = new Vector<VideoAlbum>();
			JSONArray a = o.optJSONArray("response");
			if (a != null) {
				// The first element is skipped unread, so a reply [x, a, b] yields two albums.
				for (int i = 1; i < a.length(); i++) {
					JSONObject va = a.getJSONObject(i);
					VideoAlbum v = new VideoAlbum();
					v.id = va.getInt("album_id");
					v.title = va.getString("title");
					albums.add(v);
				}
			}
			// A missing "response" array still reports success with an empty list. Parse errors
			// are reported through fail.
			if (callback != null)
				callback.success(albums);
		} catch (Exception x) {
			if (callback != null)
				callback.fail(-1, x.toString());
		}
	}

	public interface Callback {
		public void success(Vector<VideoAlbum> albums);

		public void fail(int ecode, String emsg);
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
