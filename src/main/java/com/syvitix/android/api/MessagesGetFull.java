/*
 * Loads one message by id with its body, forwarded-message tree, attachments and location, and
 * delivers it as a Message through the Callback set by setCallback. When forwards exist, parse
 * walks the nested tree to gather sender ids and fetches their names and avatars with a blocking
 * users.get call. It then builds the forward tree from the two maps that call filled. Attachments
 * are built by fillAttachments, and a geo location takes the last slot of the attachments array.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.Message;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetFull extends APIRequest {
	public MessagesGetFull(int mid){
		super("messages.getById");
		param("mid", mid);
		param("fields", "first_name,last_name,photo_rec,photo_medium_rec");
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
			JSONObject jmsg=o.getJSONArray("response").getJSONObject(1);
			Message msg=new Message();
			msg.text=jmsg.getString("body");
			msg.id=jmsg.getInt("mid");
			msg.time=0+jmsg.getInt("date");
			final HashMap<Integer, String> fwdNames=new HashMap<Integer, String>();
			final HashMap<Integer, String> fwdPhotos=new HashMap<Integer, String>();
			if(jmsg.has("fwd_messages")){
				Vector<Integer> fwdUids=new Vector<Integer>();
				// findUserIDs recurses into nested forwards, so senders at any depth get names and
				// avatars.
				findUserIDs(jmsg.getJSONArray("fwd_messages"), fwdUids);
				String uids="";
				for(int uid:fwdUids)
					uids+=","+uid;
				// Every id was given a leading comma, which is cut here: ids 5 and 7 give ",5,7"
				// and then "5,7".
				uids=uids.substring(1);
				
				// execSync runs the lookup before parsing goes on, so fwdNames and fwdPhotos are
				// filled by the time fillFwdMessages reads them; they are final so the anonymous
				// handler can write into them.
				new APIRequest("users.get")
					.param("uids", uids)
					.param("fields", Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec")
					.handler(new APIHandler(){
						public void success(JSONObject r){
							try{
								JSONArray users=r.getJSONArray("response");
								for(int i=0;i<users.length();i++){
									int uid=users.getJSONObject(i).getInt("uid");
									String name=users.getJSONObject(i).getString("first_name")+" "+users.getJSONObject(i).getString("last_name");
									String photo=users.getJSONObject(i).getString(Global.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec");
									fwdNames.put(uid, name);
									fwdPhotos.put(uid, photo);
								}
							}catch(Exception x){
							}
						}
						
						// After a failure here, parsing still goes on, and forwarded senders get
						// null names and photos; only success is reported.
						public void fail(int ecode, String emsg){
						}
					}).execSync();
				msg.fwdMessages=new Message.FwdMessage[jmsg.getJSONArray("fwd_messages").length()];
				fillFwdMessages(msg.fwdMessages, jmsg.getJSONArray("fwd_messages"), fwdNames, fwdPhotos);
			}
			if(jmsg.has("attachments")){
				JSONArray atts=jmsg.getJSONArray("attachments");
				// One extra slot is kept when a geo object exists: fillAttachments fills the first
				// atts.length slots and the geo code writes the last.
				msg.attachments=new Attachment[atts.length()+(jmsg.has("geo") ? 1 : 0)];
				fillAttachments(msg.attachments, atts);
				for(int i=0;i<atts.length();i++){
					String type=atts.getJSONObject(i).getString("type");
					if("photo".equals(type)){
						// Photo counts and URLs are read from the raw JSON, apart from the
						// Attachment objects built above.
						msg.attachCount[Message.ATTACH_PHOTO]++;
						msg.photoURLs.add(atts.getJSONObject(i).getJSONObject("photo").getString("src"));
					}
					if("video".equals(type)) msg.attachCount[Message.ATTACH_VIDEO]++;
					if("audio".equals(type)) msg.attachCount[Message.ATTACH_AUDIO]++;
					if("doc".equals(type)) msg.attachCount[Message.ATTACH_DOCUMENT]++;
				}
			}
			if(jmsg.has("geo")){
				msg.attachCount[Message.ATTACH_LOCATION]++;
				// Without attachments a one-slot array is made, so the geo always lands at index
				// length-1.
				if(msg.attachments==null)
					msg.attachments=new Attachment[1];
				msg.attachments[msg.attachments.length-1]=Attachment.parseGeo(jmsg.getJSONObject("geo"));
			}
			
			if(callback!=null)
				callback.success(msg);
		}catch(Exception x){}
	}
	
	/**
	 * Fills ms slot by slot from ma, recursing into nested forwards with the same name and photo
	 * maps; a sender missing from the maps gets a null username and userphoto.
	 */
	private void fillFwdMessages(Message.FwdMessage[] ms, JSONArray ma, HashMap<Integer, String> names, HashMap<Integer, String> photos) throws Exception{
		for(int i=0;i<ma.length();i++){
			JSONObject om=ma.getJSONObject(i);
			Message.FwdMessage m=new Message.FwdMessage();
			m.sender=om.getInt("uid");
			m.text=om.getString("body");
			m.time=0+om.getInt("date");
			m.username=names.get(m.sender);
			m.userphoto=photos.get(m.sender);
			if(om.has("attachments")){
				m.attachments=new Attachment[om.getJSONArray("attachments").length()];
				fillAttachments(m.attachments, om.getJSONArray("attachments"));
			}
			if(om.has("fwd_messages")){
				m.fwdMessages=new Message.FwdMessage[om.getJSONArray("fwd_messages").length()];
				fillFwdMessages(m.fwdMessages, om.getJSONArray("fwd_messages"), names, photos);
			}
			ms[i]=m;
		}
	}
	
	private void fillAttachments(Attachment[] atts, JSONArray ja) throws Exception{
		for(int i=0;i<ja.length();i++){
			atts[i]=Attachment.parse(ja.getJSONObject(i), 0);
		}
	}
	
	/**
	 * Walks the tree depth-first and adds each sender once, in first-seen order; for example,
	 * senders 5, 7, 5 give [5, 7].
	 */
	private void findUserIDs(JSONArray ma, Vector<Integer> uids) throws Exception{
		for(int i=0;i<ma.length();i++){
			int uid=ma.getJSONObject(i).getInt("uid");
			if(!uids.contains(uid))
				uids.add(uid);
			if(ma.getJSONObject(i).has("fwd_messages"))
				findUserIDs(ma.getJSONObject(i).getJSONArray("fwd_messages"), uids);
		}
	}

	public static interface Callback{
		public void success(Message msg);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
