/*
 * Lists a user's or group's photo albums via photos.getAlbums, asking for cover URLs, and parses
 * each reply item into a PhotoAlbum passed to the Callback in reply order. Any missing required
 * key aborts the whole list and ends in fail.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGetAlbums extends APIRequest {

	Callback callback;

	public PhotosGetAlbums(int oid) {
		super("photos.getAlbums");
		// The sign picks the id type: 7 sends uid=7, -7 sends gid=7, and 0 is sent as gid=0.
		param(oid > 0 ? "uid" : "gid", Math.abs(oid));
		param("need_covers", 1);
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
			Vector<PhotoAlbum> result = new Vector<PhotoAlbum>();
			JSONArray al = o.optJSONArray("response");

			if (al != null) {
				for (int i = 0; i < al.length(); i++) {
					JSONObject ja = al.getJSONObject(i);
					PhotoAlbum a = new PhotoAlbum();
					a.created = ja.getInt("created");
					a.updated = ja.getInt("updated");
					a.title = ja.getString("title");
					// An empty title is replaced with the album_unnamed string resource, which
					// needs VKApplication.context to be set when parse runs.
					if (a.title.length() == 0)
						a.title = VKApplication.context.getResources()
								.getString(R.string.album_unnamed);
					a.descr = ja.getString("description");
					a.id = ja.getInt("aid");
					a.oid = ja.getInt("owner_id");
					a.numPhotos = ja.getInt("size");
					// A missing privacy becomes -1. A missing "thumb_src" throws, which drops the
					// whole list: it is logged and the callback's fail method is called.
					a.privacy = ja.optInt("privacy", -1);
					a.thumbURL = ja.getString("thumb_src");
					result.add(a);
				}
			}
			if (callback != null)
				callback.success(result);
		} catch (Exception x) {
			Log.w("vk", x);
			// getMessage can return null for some exceptions, so emsg may arrive null here, while
			// the other requests pass toString.
			if (callback != null)
				callback.fail(-1, x.getMessage());
		}
	}

	public interface Callback {
		public void success(Vector<PhotoAlbum> albums);

		public void fail(int ecode, String emsg);
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
