/*
 * Sends auth.unregisterDevice with the registration id under "token", the same key
 * C2DMRegisterDevice uses. Success carries no data because the reply is not read, and server
 * errors reach the callback's fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class C2DMUnregisterDevice extends APIRequest {
	Callback callback;
	
	public C2DMUnregisterDevice(String registrationID) {
		super("auth.unregisterDevice");
		param("token", registrationID);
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
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
}
