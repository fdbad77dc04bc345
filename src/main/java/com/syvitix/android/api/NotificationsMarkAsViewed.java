/*
 * Sends a notifications.markAsViewed request with no parameters. Any successful reply calls the
 * optional Callback's success whatever its content, and errors pass their code and message
 * through.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class NotificationsMarkAsViewed extends APIRequest{
	Callback callback;
	
	public NotificationsMarkAsViewed(){
		super("notifications.markAsViewed");
		handler(new APIHandler(){
			@Override
			public void success(JSONObject obj) {
				parse(obj);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r){
		try{
			if(callback!=null) callback.success();
		}catch(Exception x){}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}
}
