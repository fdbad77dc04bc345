/*
 * Sends a request to join a community. Any successful response counts as joined, and failures go
 * straight to the callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class GroupsJoin extends APIRequest
{
	public static interface Callback
	{
		public void success();
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public GroupsJoin(int gid)
	{
		super("groups.join");
		param("gid", gid);
		handler(new APIHandler(){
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
	
	/**
	 * The response body is not read. The empty catch discards any exception thrown by the
	 * callback.
	 */
	public void parse(JSONObject o)
	{
		try
		{
			if(callback!=null)
				callback.success();
		}catch(Exception x){}
	}
	
	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}
}
