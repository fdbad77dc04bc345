/*
 * Sends friends.add for uid, with an optional text that is left out when null, and reports the
 * integer result code together with that uid.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class FriendsAdd extends APIRequest {
	Callback callback;
	int uid;
	
	public FriendsAdd(int uid, String text) {
		super("friends.add");
		this.uid=uid;
		param("uid", uid);
		if(text!=null)
			param("text", text);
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
		// The code is read in its own try, so only a failure to read it reaches fail. Success is
		// called outside the try, so an exception thrown by the callback propagates.
		int code;
		try{
			code=r.getInt("response");
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.getMessage());
			return;
		}
		if(callback!=null) callback.success(uid, code);
	}
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success(int uid, int code);
		public void fail(int ecode, String emsg);
	}
}
