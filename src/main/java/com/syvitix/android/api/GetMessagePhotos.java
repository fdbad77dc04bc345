/*
 * Fetches the attachments of one message with an execute script that requests photo sizes. Each
 * attachment is converted with Attachment.parse into a list that is handed to the callback. API
 * errors are forwarded unchanged. Any exception while parsing is reported as fail(-1, exception
 * message).
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessagePhotos extends APIRequest {

	/**
	 * The script returns only the attachments array of the message at index 1 of the getById
	 * result, so response is itself that array.
	 */
	private static final String EXEC_CODE="return API.messages.getById({mid:%d,photo_sizes:1})[1].attachments;";
	
	public GetMessagePhotos(int mid){
		super("execute");
		param("code", String.format(EXEC_CODE, mid));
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
			Vector<String> photos=new Vector<String>();
			Vector<String> thumbs=new Vector<String>();
			Vector<Integer> ids=new Vector<Integer>();
			Vector<String> sizes=new Vector<String>();
			ArrayList<Attachment> atts=new ArrayList<Attachment>();
			// getJSONArray throws when response is missing or not an array, which leads to the
			// fail path.
			JSONArray list=r.getJSONArray("response");
			for(int i=0;i<list.length();i++){
				JSONObject o=list.getJSONObject(i);
				atts.add(Attachment.parse(o, -1));
			}
			if(callback!=null) callback.success(atts);
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.getMessage());
		}
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		public void success(ArrayList<Attachment> atts);
		public void fail(int ecode, String emsg);
	}
}
