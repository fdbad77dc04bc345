/*
 * Loads one page of a conversation with a user and turns each message into a Message with per-kind
 * attachment counters and preview lists. The request asks for photo_sizes so that photo
 * attachments carry several sizes, from which parse picks one by screen density. The total and the
 * messages, in reverse of server order, go to the Callback set by setCallback.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.AudioAttachment;
import com.syvitix.android.DocumentAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.Message;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.PostAttachment;
import com.syvitix.android.VideoAttachment;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetHistory extends APIRequest{
	public MessagesGetHistory(int uid, int offset, int count){
		super("messages.getHistory");
		param("uid", uid).param("offset", offset).param("count", count).param("photo_sizes", 1);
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
			JSONArray a=o.optJSONArray("response");

			// A missing response array is reported as an empty success.
			if(a==null && callback!=null){
				callback.success(0, new Vector<Message>());
				return;
			}
			
			Vector<Message> msgs=new Vector<Message>();
			// Element 0 of the response is the total count passed to success; messages start at
			// index 1.
			for(int i=1;i<a.length();i++){
				JSONObject jm=a.getJSONObject(i);
				Message msg=new Message();
				msg.id=jm.getInt("mid");
				// A message counts as outgoing when its sender is the logged-in user in
				// Global.uid.
				msg.out=jm.getInt("from_id")==Global.uid;
				msg.sender=jm.getInt("from_id");
				msg.time=0+jm.getInt("date");
				msg.text=jm.getString("body");
				msg.readState=jm.getInt("read_state")==1;
				if(jm.has("attachments")){
					JSONArray ja=jm.getJSONArray("attachments");
					ArrayList<Attachment> atts=new ArrayList<Attachment>();
					for(int j=0;j<ja.length();j++){
						atts.add(Attachment.parse(ja.getJSONObject(j), -1));
					}
					msg.attachments=atts.toArray(new Attachment[]{});
					for(Attachment att:atts){
						if(att instanceof PhotoAttachment){
							msg.attachCount[Message.ATTACH_PHOTO]++;
							PhotoAttachment pa=(PhotoAttachment) att;
							// Size key by density: up to 1 uses "m", up to 1.5 prefers "q", and
							// above that prefers "r", with both falling back to "m". For example,
							// density 2.0 with no "r" image uses the "m" URL.
							if(Global.displayDensity<=1){
								msg.photoURLs.add(pa.images.get("m").url);
							}else if(Global.displayDensity<=1.5){
								msg.photoURLs.add(pa.images.containsKey("q") ? pa.images.get("q").url : pa.images.get("m").url);
							}else{
								msg.photoURLs.add(pa.images.containsKey("r") ? pa.images.get("r").url : pa.images.get("m").url);
							}
						}
						if(att instanceof VideoAttachment){
							msg.attachCount[Message.ATTACH_VIDEO]++;
							VideoAttachment va=(VideoAttachment) att;
							msg.videoThumbs.add(va.image);
						}
						if(att instanceof DocumentAttachment){
							msg.attachCount[Message.ATTACH_DOCUMENT]++;
							DocumentAttachment da=(DocumentAttachment) att;
							msg.docNames.add(da.title);
							msg.docThumbs.add(da.thumb);
						}
						if(att instanceof AudioAttachment){
							msg.attachCount[Message.ATTACH_AUDIO]++;
						}
						if(att instanceof PostAttachment){
							msg.attachCount[Message.ATTACH_POST]++;
						}
					}
				}
				if(jm.has("geo")){
					msg.attachCount[Message.ATTACH_LOCATION]++;
				}
				if(jm.has("fwd_messages")){
					// Unlike the other counters, this is set to the number of forwarded messages,
					// so 3 forwards give 3.
					msg.attachCount[Message.ATTACH_FWD_MESSAGE]=jm.getJSONArray("fwd_messages").length();
				}
				// Inserting at 0 reverses the server order, so the first message received ends up
				// last.
				msgs.add(0, msg);
			}
			if(callback!=null)
				callback.success(a.getInt(0), msgs);
			
		}catch(Exception x){
			// A parse failure is logged and reported with code -1 and the exception text.
			Log.w("vk", x);
			if(callback!=null)
				callback.fail(-1, x.toString());
		}
	}

	public static interface Callback{
		public void success(int total, Vector<Message> msgs);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
