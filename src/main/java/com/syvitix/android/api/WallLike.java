package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class WallLike extends APIRequest {
	Callback callback;

	/**
	 * Indexed by NewsEntry.type: 0 post, 1 photo, 2 video, 3 topic, 5 comment.
	 */
	private static final String[] TYPES={"post", "photo", "video", "topic", "note", "comment"};

	private int type;

	/**
	 * like false takes the like back. repost also reposts the item (likes.add only).
	 */
	public WallLike(boolean like, int ownerID, int itemID, boolean repost, int type) {
		super(like ? "likes.add" : "likes.delete");
		this.type=type;
		param("type", TYPES[type]).param("owner_id", ownerID).param("item_id", itemID);
		if(like && repost)
			param("repost", 1);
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
	 * The reply is {likes[, reposts]}; the callback also gets the type the request was made with.
	 */
	public void parse(JSONObject r) {
		try{
			JSONObject o=r.getJSONObject("response");
			if(callback!=null)
				callback.success(o.getInt("likes"), o.optInt("reposts"), type);
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null)
				callback.fail(-1, x.toString());
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}

	public static interface Callback {
		public void success(int numLikes, int numRetweets, int type);
		public void fail(int ecode, String emsg);
	}
}
