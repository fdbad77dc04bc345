/*
 * Requests communities by id and hands them to the callback as a Group array in response order.
 * Parse errors reach fail with code -1 and the exception message.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetById extends APIRequest
{
	public static interface Callback
	{
		public void success(Group[] groups);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public GroupsGetById(int[] gids)
	{
		super("groups.getById");
		// Joins the ids with leading commas and then drops the first one, so {1, 2, 3} becomes
		// "1,2,3". At least one id is required.
		String str="";
		for(int g:gids)
			str+=","+g;
		str=str.substring(1);
		param("gids", str);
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
	
	public void parse(JSONObject o)
	{
		try
		{
			// This response has no leading count element, so groups start at index 0. Parse errors
			// are reported through the fail callback.
			JSONArray arr=o.getJSONArray("response");
			Group[] r=new Group[arr.length()];
			for(int i=0;i<arr.length();i++)
			{
				JSONObject _r=arr.getJSONObject(i);
				Group g=new Group();
				g.id=_r.getInt("gid");
				g.name=_r.getString("name");
				g.photo=_r.getString(Global.displayDensity>1 ? "photo_medium" : "photo");
				// Unlike GroupsGet, is_admin is required here, and a missing value fails the whole
				// parse.
				g.isAdmin=_r.getInt("is_admin")==1;
				g.isClosed=_r.getInt("is_closed")==1;
				r[i]=g;
			}
			if(callback!=null)
				callback.success(r);
		}catch(Exception x){
			if(callback!=null)
				callback.fail(-1, x.getMessage());
		}
	}
	
	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}
}
