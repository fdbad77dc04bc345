package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class WallAddComment extends APIRequest {
	Callback callback;

	/**
	 * type is NewsEntry.type of the commented item: 1 photo (photos.createComment), 2 video
	 * (video.createComment), 3 board topic (board.addComment, ownerID is -gid), anything else a
	 * wall post (wall.addComment). replyToCid 0 is no reply.
	 */
	public WallAddComment(int ownerID, int postID, String text, int replyToCid, int type) {
		super(type==1 ? "photos.createComment" : type==2 ? "video.createComment" : type==3 ? "board.addComment" : "wall.addComment");
		if(type==3)
			param("gid", -ownerID).param("tid", postID);
		else
			param("owner_id", ownerID).param(type==1 ? "pid" : type==2 ? "vid" : "post_id", postID);
		param("text", text);
		if(replyToCid!=0)
			param("reply_to_cid", replyToCid);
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

	/**
	 * The reply is {cid} or the bare comment id.
	 */
	public void parse(JSONObject r) {
		try{
			JSONObject o=r.optJSONObject("response");
			if(callback!=null)
				callback.success(o!=null ? o.getInt("cid") : r.getInt("response"));
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null)
				callback.fail(-1, x.getMessage());
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}

	public static interface Callback {
		public void success(int cid);
		public void fail(int ecode, String emsg);
	}
}
