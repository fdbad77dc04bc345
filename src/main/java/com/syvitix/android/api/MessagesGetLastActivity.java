/*
 * Fetches a user's last activity time, online flag and sex in one execute script, which merges the
 * getLastActivity result with an "s" field from users.get. The three values go to the Callback set
 * by setCallback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class MessagesGetLastActivity extends APIRequest {
	public MessagesGetLastActivity(int uid){
		super("execute");
		param("code", String.format("return API.messages.getLastActivity({uid:%1$d})+{s:API.users.get({fields:\"sex\",uids:%1$d})[0].sex};", uid));
		handler(new APIHandler(){
			public void success(JSONObject o){
				parse(o);
			}
			
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject o){
		try{
			JSONObject jsonObject = o.getJSONObject("response");
			if(callback!=null)
				callback.success(0+jsonObject.getInt("time"), jsonObject.getInt("online")>0, jsonObject.getInt("s")==1);
		}catch(Exception x){
			if(callback!=null)
				callback.fail(-1, x.toString());
		}
	}

	public static interface Callback{
		public void success(int time, boolean online, boolean sex);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
