/*
 * Sends the registration id as "token" through auth.registerDevice, along with the device's
 * Android release and model from Build and a fixed type of 4. The reply is not read, so success
 * has no data, and server errors reach the callback's fail.
 */
package com.syvitix.android.api;

import android.os.Build;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class C2DMRegisterDevice extends APIRequest {
	Callback callback;
	
	public C2DMRegisterDevice(String registrationID) {
		super("auth.registerDevice");
		param("token", registrationID);
		param("system_version", Build.VERSION.RELEASE);
		param("device_model", Build.MODEL);
		param("type", 4);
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
