/*
 * Fetches audio.getById for a set of ids and turns the reply into AudioFile objects. The
 * constructor joins the ids into one "audios" parameter. The handler sends a successful reply
 * through parse, which gives the built list to the callback set by setCallback; server errors go
 * straight to that callback's fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGetById extends APIRequest {
	Callback callback;
	
	public AudioGetById(Vector<String> audios) {
		super("audio.getById");
		// Ids "a" and "b" build ",a,b", and substring(1) drops the leading comma to give "a,b"; an
		// empty vector makes substring(1) throw in the constructor.
		String aids="";
		for(String aid:audios)
			aids+=","+aid;
		aids=aids.substring(1);
		param("audios", aids);
		handler(new APIHandler() {
			public void success(JSONObject r) {
				parse(r);
			}
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r) {
		try{
			Vector<AudioFile> audios=new Vector<AudioFile>();
			JSONArray res=r.optJSONArray("response");
			// A reply with no response array still calls success, with an empty list.
			if(res!=null){
				for(int i=0;i<res.length();i++){
					JSONObject o=res.getJSONObject(i);
					AudioFile a=new AudioFile();
					a.aid=o.getInt("aid");
					a.oid=o.getInt("owner_id");
					a.artist=o.getString("artist");
					a.title=o.getString("title");
					a.duration=o.getInt("duration");
					audios.add(a);
				}
			}
			if(callback!=null) callback.success(audios);
		}catch(Exception x){}
	}
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success(Vector<AudioFile> audios);
		public void fail(int ecode, String emsg);
	}
}
