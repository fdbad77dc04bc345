/*
 * Sends photos.editAlbum with the album id, title, description and privacy, and signals the
 * outcome through the Callback. On success parse calls success with no data, and server errors go
 * to fail unchanged.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PhotosEditAlbum extends APIRequest {

	Callback callback;

	public PhotosEditAlbum(int aid, String title, String descr, int privacy) {
		super("photos.editAlbum");
		param("aid", aid).param("title", title).param("descr", descr)
				.param("privacy", privacy);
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
			// The reply's content is not inspected, so any reply routed here counts as done; an
			// exception from the callback itself is swallowed.
			if (callback != null)
				callback.success();
		} catch (Exception x) {
		}
	}

	public interface Callback {
		public void success();

		public void fail(int ecode, String emsg);
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
