/*
 * Creates a topic under gid through board.addTopic and reports the id the server returns. Server
 * errors go straight to the callback's fail, and a parse failure reaches fail with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class BoardAddTopic extends APIRequest {
	Callback callback;
	
	public BoardAddTopic(int gid, String title, String message) {
		super("board.addTopic");
		// The message argument is sent under "text", the same key BoardAddComment uses for its
		// body.
		param("gid", gid).param("title", title).param("text", message);
		handler(new APIHandler() {
			public void success(JSONObject r) {
				parse(r);
			}
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r) {
		try{
			// The response must be a bare integer, which is passed on as id. Otherwise fail is
			// called.
			if(callback!=null) callback.success(r.getInt("response"));
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success(int id);
		public void fail(int ecode, String emsg);
	}
}
