/*
 * Requests the photos behind one news feed entry and turns each returned item into a Photo. The
 * request uses photos.get with the entry's time, its owner and extended info. The handler passes
 * successful JSON to parse and forwards errors. Any exception during parsing, including a missing
 * response array, is reported as fail(-1, exception text).
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFullPhotoList extends APIRequest {

	public GetFullPhotoList(NewsEntry e)
	{
		super("photos.get");
		param("feed", e.time_l);
		// Entry type 7 selects tagged photos; every other type asks for the owner's own photos.
		param("feed_type", e.type==7 ? "photo_tag" : "photo");
		param("uid", e.userID);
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
			}});
	}
	
	public void parse(JSONObject r)
	{
		try{
			JSONArray arr=r.optJSONArray("response");
			Photo[] photos=new Photo[arr.length()];
			for(int i=0;i<arr.length();i++)
			{
				JSONObject o=arr.getJSONObject(i);
				Photo p=new Photo();
				p.albumID=o.getInt("aid");
				p.ownerID=o.getInt("owner_id");
				p.id=o.getInt("pid");
				p.thumbURL=o.getString("src");
				// High-density screens and tablets prefer src_xbig and fall back to src_big. The
				// fallback is evaluated first, so src_big must exist in either case.
				if(Global.displayDensity>1 || Global.isTablet)
					p.fullURL=o.optString("src_xbig", o.getString("src_big"));
				else
					p.fullURL=o.getString("src_big");
				p.descr=o.optString("text", "");
				p.date=0+o.getInt("created");
				// user_likes equal to 1 marks a photo the current user has liked.
				p.isLiked=o.getJSONObject("likes").getInt("user_likes")==1;
				p.nLikes=o.getJSONObject("likes").getInt("count");
				photos[i]=p;
			}
			if(callback!=null)
				callback.success(photos);
		}catch(Exception x){
			if(callback!=null)
				callback.fail(-1, x.toString());
		}
	}

    Callback callback;

    public APIRequest setCallback(Callback cb){
        callback=cb;
        return this;
    }

    public static interface Callback{
        public void success(Photo[] photos);
        public void fail(int ecode, String emsg);
    }
}
