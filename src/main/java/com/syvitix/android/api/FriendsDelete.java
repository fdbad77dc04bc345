/*
 * Sends friends.delete for uid and reports the integer result along with that uid. The uid is kept
 * in a field so parse can pass it to the callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class FriendsDelete extends APIRequest {
	Callback callback;
	int uid;
	
	public FriendsDelete(int uid) {
		super("friends.delete");
		this.uid=uid;
		param("uid", uid);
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
			// The response must be a bare integer. Otherwise fail is called.
			if(callback!=null) callback.success(uid, r.getInt("response"));
		}catch(Exception x){
			// Unlike in FriendsAdd, this catch also covers exceptions thrown by the callback's
			// success, which then lead to a fail call.
			if(callback!=null) callback.fail(-1, x.toString());
		}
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
