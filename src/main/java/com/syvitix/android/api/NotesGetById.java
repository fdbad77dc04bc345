package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class NotesGetById extends APIRequest{
	Callback callback;
	
	public NotesGetById(int oid, int nid){
		super("notes.getById");
		param("owner_id", oid).param("nid", nid);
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
			// optString gives an empty string when "text" is missing. A missing "response" object
			// throws, and the callback is told of the failure.
			if(callback!=null) callback.success(r.getJSONObject("response").optString("text"));
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.getMessage());
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		void success(String html);
		void fail(int ecode, String emsg);
	}
}
