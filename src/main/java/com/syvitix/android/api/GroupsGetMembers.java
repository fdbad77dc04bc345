/*
 * Runs a script that pages through a community's members and fetches their profiles in the same
 * request. The callback receives the total member count and one page of UserProfile objects. Parse
 * errors reach fail with code -1 and the exception text.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetMembers extends APIRequest
{
	public static interface Callback
	{
		public void success(int count, Vector<UserProfile> users);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	/**
	 * %1$d is the community id, %2$d the offset, %3$d the page size and %4$s the photo field. The
	 * script returns the total count and the users of that page only.
	 */
	private static String CODE="var l=API.groups.getMembers({gid:\"%1$d\",offset:%2$d,count:%3$d});return {count:l.count,users:API.users.get({uids:l.users,fields:\"online,%4$s\"})};";
	
	public GroupsGetMembers(int gid, int off, int cnt)
	{
		super("execute");
		// Example: gid 5, off 40, cnt 20 asks for members 40 to 59. The photo field follows screen
		// density.
		param("code", String.format(CODE, gid, off, cnt, Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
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
			Vector<UserProfile> r=new Vector<UserProfile>();
			// A missing users list gives an empty page, but count is required.
			JSONArray arr=o.getJSONObject("response").optJSONArray("users");
			if(arr!=null)
				for(int i=0;i<arr.length();i++)
				{
					JSONObject _r=arr.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=_r.getString("first_name");
					p.lastName=_r.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					// Reads the same density-dependent photo field that the script asked for.
					p.photo=_r.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					p.uid=_r.getInt("uid");
					p.online=_r.getInt("online")==1;
					r.add(p);
				}
			if(callback!=null)
				callback.success(o.getJSONObject("response").getInt("count"), r);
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
