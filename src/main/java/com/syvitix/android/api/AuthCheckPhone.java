/*
 * Sends auth.checkPhone with the phone and a client id. Whatever a successful reply contains, it
 * reaches the callback's success with no data, and server errors reach its fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AuthCheckPhone extends APIRequest {
	Callback callback;
	public AuthCheckPhone(String phone) {
		super("auth.checkPhone");
		param("phone", phone);
		param("client_id", "YOUR_CLIENT_ID");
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
			if(callback!=null) callback.success();
		}catch(Exception x){}
	}
	
	/**
	 * Returns this, so the callback can be set in the same expression that builds the request.
	 */
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
}
