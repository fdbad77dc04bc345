/*
 * Requests a user's extended group list and turns it into a Vector of Group objects for the
 * callback. The handler sends success to parse. A response that is not an array is reported as an
 * empty list, and parse errors reach fail with code -1 and the exception text.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGet extends APIRequest
{
	public static interface Callback
	{
		public void success(Vector<Group> groups);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public GroupsGet(int uid)
	{
		super("groups.get");
		param("uid", uid);
		param("extended", 1);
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
			Vector<Group> r=new Vector<Group>();
			JSONArray arr=o.optJSONArray("response");
			if(arr==null){
				if(callback!=null)
					callback.success(r);
				return;
			}
			// Element 0 of the response is the count, so groups start at index 1.
			for(int i=1;i<arr.length();i++)
			{
				JSONObject _r=arr.getJSONObject(i);
				Group g=new Group();
				g.id=_r.getInt("gid");
				g.name=_r.getString("name");
				g.isAdmin=_r.optInt("is_admin",0)==1;
				g.isClosed=_r.getInt("is_closed")==1;
				// Dense screens get the larger photo field.
				g.photo=_r.getString(Global.displayDensity>1 ? "photo_medium" : "photo");
				// The type defaults to group. "event" and "page" override it, and any other value
				// stays group.
				g.type=Group.TYPE_GROUP;
				if("event".equals(_r.optString("type")))
					g.type=Group.TYPE_EVENT;
				if("page".equals(_r.optString("type")))
					g.type=Group.TYPE_PUBLIC;
				r.add(g);
			}
			if(callback!=null)
				callback.success(r);
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}
	
	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}
}
