/*
 * Sends a messages.setActivity request with a typing status toward the given peer id and reports
 * the outcome to an optional Callback. On success, parse ignores the reply body and calls success;
 * on failure, the error code and message are passed through.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class MessagesSetActivity extends APIRequest{
	Callback callback;
	
	public MessagesSetActivity(int peerID){
		super("messages.setActivity");
		param("uid", peerID);
		param("type", "typing");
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
