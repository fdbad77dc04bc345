/*
 * Sends photos.deleteAlbum for one album id and reports only whether the call went through: server
 * errors reach the callback unchanged, and parse calls success without reading the reply.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PhotosDeleteAlbum extends APIRequest {

	Callback callback;

	public PhotosDeleteAlbum(int aid) {
		super("photos.deleteAlbum");
		param("aid", aid);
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
			// An exception thrown by the callback's success is caught and dropped here, so fail is
			// not called after it.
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
