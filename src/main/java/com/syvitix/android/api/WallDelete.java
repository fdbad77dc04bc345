/*
 * Sends a delete for one wall post, identified by owner id and post id, and reports the result
 * through the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class WallDelete extends APIRequest {
	
	Callback callback;
	
	public WallDelete(int ownerID, int postID) {
		super("wall.delete");
		param("owner_id", ownerID).param("post_id", postID);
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
	
	/**
	 * The reply body is not inspected, so any successful reply counts as a deletion and only
	 * success is called.
	 */
	public void parse(JSONObject o) {
		try {
			if(callback!=null)
				callback.success();
		} catch (Exception x) {
		} 
	}
	
	public APIRequest setCallback(Callback cb) {
		this.callback = cb;
		return this;
	}
	
	public static interface Callback {
		public void success();
		public void fail(int ecode, String emsg);
	}

}
