/*
 * Marks the given message ids as read by sending them as one comma-separated mids parameter, and
 * reports success with no data.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import java.util.Vector;

import org.json.JSONObject;

public class MessagesMarkAsRead extends APIRequest {
	public MessagesMarkAsRead(Vector<Integer> mids){
		super("messages.markAsRead");
		String ids="";
		for(int id:mids){
			ids+=","+id;
		}
		// Each id was given a leading comma, which is cut here: ids 4 and 9 give ",4,9" and then
		// "4,9".
		ids=ids.substring(1);
		param("mids", ids);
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
			if(callback!=null)
				callback.success();
		}catch(Exception x){}
	}

	public static interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
