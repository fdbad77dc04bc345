/*
 * Builds a messages.send request from a recipient id, text, optional attachment ids and an
 * optional location, and turns the reply into a message id for a Callback. The handler set up in
 * the constructor sends successful replies to parse and failures straight to the callback. Results
 * reach only a Callback given through setCallback; with none set, they are dropped.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.GeoAttachment;

import org.json.JSONObject;

public class MessagesSend extends APIRequest{
	Callback callback;
	
	public MessagesSend(final int uid, String msg, String[] attachments, GeoAttachment loc){
		super("messages.send");
		// Ids from 2000000000 up are sent as chat_id with that amount subtracted, so 2000000005
		// becomes chat_id 5; smaller ids are sent as uid.
		if(uid<2000000000)
			param("uid", uid);
		else
			param("chat_id", uid-2000000000);
		param("message", msg);
		if(loc!=null){
			param("lat", ""+loc.lat).param("long", ""+loc.lon);
		}
		if(attachments!=null && attachments.length>0){
			// Each id gets a leading comma and the first comma is then cut, so {"a","b"} becomes
			// "a,b"; the length check keeps substring off an empty string.
			String att="";
			for(String _att:attachments)
				att+=","+_att;
			att=att.substring(1);
			param("attachment", att);
		}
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
			// A reply without an integer "response" is reported through fail.
			int mid=r.getInt("response");
			if(callback!=null) callback.success(mid);
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		void success(int mid);
		void fail(int ecode, String emsg);
	}
}
