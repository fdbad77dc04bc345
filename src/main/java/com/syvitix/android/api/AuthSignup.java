/*
 * Sends auth.signup with name, sex, phone and client id, adding voice=1 when usePhoneCall is set.
 * parse stores the returned sid in a static field, so a later AuthSignup in the same process sends
 * it back as "sid". Success then gets the phone this request was built with.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AuthSignup extends APIRequest {
	Callback callback;
	
	/**
	 * Shared by every instance, and null until a signup reply has been parsed.
	 */
	private static String lastSid=null;
	
	public AuthSignup(String firstName, String lastName, int sex, String phone, boolean usePhoneCall) {
		super("auth.signup");
		param("first_name", firstName);
		param("last_name", lastName);
		param("sex", sex);
		param("phone", phone);
		param("client_id", "YOUR_CLIENT_ID");
		if(usePhoneCall) param("voice", 1);
		if(lastSid!=null) param("sid", lastSid);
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
			JSONObject so = r.getJSONObject("response"); 
			lastSid=so.optString("sid");
			if(callback!=null) callback.success(params.get("phone"));
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success(String phone);
		public void fail(int ecode, String emsg);
	}
}
