/*
 * Resolves the display name and photo URL for an id. Positive ids are users and negative ids are
 * groups. Either way an execute script returns an object {n, p}, and parse passes both strings to
 * the callback. API errors are forwarded unchanged, while parse errors are logged and reported as
 * fail(-1, exception text).
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;

import org.json.JSONObject;

public class GetUserNameAndPhoto extends APIRequest {

	private static final String EXEC_CODE_USER="var p=API.users.get({uid:%1$d,fields:\"%2$s\"});return {n:p[0].first_name+\" \"+p[0].last_name,p:p[0].%2$s};",
								EXEC_CODE_GROUP="var p=API.groups.getById({gid:%1$d});return {n:p[0].name,p:p[0].%2$s};";
	public GetUserNameAndPhoto(int uid){
		super("execute");
		// A negative id is negated into a group id, so -42 queries gid 42. Groups use photo or
		// photo_medium rather than the _rec fields.
		if(uid>0)
			param("code", String.format(EXEC_CODE_USER, uid, Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
		else
			param("code", String.format(EXEC_CODE_GROUP, -uid, Global.displayDensity>1 ? "photo_medium" : "photo"));
		handler(new APIHandler() {
			
			@Override
			public void success(JSONObject r) {
				parse(r);
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r){
		try{
			JSONObject o=r.getJSONObject("response");
			// getString throws if either n or p is absent, so success is reported only when both
			// are present.
			if(callback!=null)
				callback.success(o.getString("n"), o.getString("p"));
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		public void success(String name, String photo);
		public void fail(int ecode, String emsg);
	}
}
