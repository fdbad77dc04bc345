/*
 * Sends gid, tid and the comment text through board.addComment and reports the id the server
 * returns. Server errors pass straight to the callback's fail, and a reply without an integer
 * response reaches fail with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class BoardAddComment extends APIRequest {
	Callback callback;
	
	public BoardAddComment(int gid, int tid, String text) {
		super("board.addComment");
		param("gid", gid).param("tid", tid).param("text", text);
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
