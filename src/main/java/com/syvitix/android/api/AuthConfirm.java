/*
 * Sends auth.confirm with the phone, confirmation code and password plus a client id, and reports
 * the uid from the reply. The handler routes success through parse, which reads the uid from the
 * response object. Server errors reach the callback's fail with their own code, and parse errors
 * reach it with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AuthConfirm extends APIRequest {
	Callback callback;
	
	public AuthConfirm(String phone, String code, String password) {
		super("auth.confirm");
		param("phone", phone);
		param("code", code);
		param("password", password);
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
	
	/**
	 * Requires a "response" object, or fail is called. A missing uid reaches success as 0.
	 */
	public void parse(JSONObject r) {
		try{
			JSONObject so = r.getJSONObject("response");
			if(callback!=null) callback.success(so.optInt("uid"));
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success(int uid);
		public void fail(int ecode, String emsg);
	}
}
