/*
 * Builds one page of the conversation list. A server-side script fetches the dialogs plus profiles
 * for each message's uid and for the chat_active members, and parse joins them into DialogEntry
 * objects. Profiles are first collected into a map keyed by uid. Each message then looks up its
 * sender there, and group chats get a built profile whose photo string joins up to four member
 * avatars. The total and the entries go to the Callback set by setCallback.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetDialogs extends APIRequest {

	public MessagesGetDialogs(int offset, int count){
		super("execute");
		// a@.uid gathers the uid field of every dialog element, so all senders and active chat
		// members are fetched in the same round trip as the dialogs.
		param("code", "var a=API.messages.getDialogs({\"count\":"+count+",\"offset\":"+offset+"});"
					+ "var p=API.getProfiles({uids:a@.uid,fields:\""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online\"});"
					+ "var p2=API.getProfiles({uids:a@.chat_active,fields:\""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+"\"});"
					+ "return{a:a,p:p,p2:p2};");
		
		handler(new APIHandler(){

			@Override
			public void success(JSONObject o){
				parse(o);
			}

			@Override
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject o){
		try{
			Vector<DialogEntry> results=new Vector<DialogEntry>();
			HashMap<Integer, UserProfile> profiles=new HashMap<Integer, UserProfile>();
			
			JSONArray p=o.optJSONObject("response").optJSONArray("p");
			if(p!=null){
				for(int i=0;i<p.length();i++){
					UserProfile up=new UserProfile();
					up.firstName=p.optJSONObject(i).optString("first_name");
					up.fullName=p.optJSONObject(i).optString("first_name")+" "+p.optJSONObject(i).optString("last_name");
					up.photo=p.optJSONObject(i).optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					up.uid=p.optJSONObject(i).optInt("uid");
					up.online=p.optJSONObject(i).optInt("online")==1;
					profiles.put(up.uid, up);
				}
			}
			
			// Key 0 maps to an empty profile, so a message with uid 0 still finds a non-null
			// profile before the chat branch replaces it.
			profiles.put(0, new UserProfile());
			
			p=o.optJSONObject("response").optJSONArray("p2");
			if(p!=null){
				for(int i=0;i<p.length();i++){
					UserProfile up=new UserProfile();
					up.photo=p.optJSONObject(i).optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					up.uid=p.optJSONObject(i).optInt("uid");
					// Profiles from the first query win; the second only adds users not yet seen,
					// and these carry just uid and photo.
					if(profiles.containsKey(up.uid))
						continue;
					profiles.put(up.uid, up);
				}
			}
			
			JSONArray a=o.optJSONObject("response").optJSONArray("a");
			if(a!=null){
				// Element 0 of the dialogs array is the total count; messages start at index 1.
				int total=a.optInt(0);
				for(int i=1;i<a.length();i++){
					// Each message is parsed in its own try, so a malformed one is logged and
					// skipped while the rest of the page is kept.
					try{
					DialogEntry entry=new DialogEntry();
					JSONObject msg=a.getJSONObject(i);
					entry.lastMessage=msg.getString("body").replace("<br>", "<br/>");
					if(profiles.containsKey(msg.getInt("uid")))
						entry.profile=profiles.get(msg.getInt("uid"));
					if(entry.profile==null){
						entry.profile=new UserProfile();
						entry.profile.uid=msg.getInt("uid");
					}
					// Outgoing messages always count as read; incoming ones only when read_state
					// is 1.
					entry.readState=(msg.getInt("read_state")==1 && msg.getInt("out")==0 || msg.getInt("out")==1);
					entry.time=0+msg.getInt("date");
					entry.isOut=msg.getInt("out")==1;
					if(msg.has("mid"))
						entry.mid=msg.getInt("mid");
					
					if(msg.has("chat_id") || msg.getInt("uid")==0){
						UserProfile profile=new UserProfile();
						profile.fullName=msg.getString("title");
						// For example, chat_id 5 gives uid 2000000005.
						profile.uid=2000000000+msg.getInt("chat_id");
						try{
							String[] ca=msg.getString("chat_active").split(",");
							profile.photo="M";
							// The photo becomes "M" followed by "|url" for each of at most four
							// chat_active ids, e.g. "M|a|b". An id with no profile throws, and the
							// empty catch keeps the partial string.
							for(int j=0;j<Math.min(ca.length, 4);j++){
								profile.photo+="|"+profiles.get(Integer.parseInt(ca[j])).photo;
							}
						}catch(Exception x){
						}
						entry.profile=profile;
						entry.isConference=true;
					}
					
					// Only the first attachment's type is used: photo 0, audio 1, video 2, doc 3.
					// Without attachments, geo gives 5 and then forwarded messages give 4, checked
					// in that order.
					if(msg.has("attachments") && msg.getJSONArray("attachments").length()!=0){
						String atype=msg.getJSONArray("attachments").getJSONObject(0).getString("type");
						if("photo".equals(atype))
							entry.attachmentType=0;
						if("audio".equals(atype))
							entry.attachmentType=1;
						if("video".equals(atype))
							entry.attachmentType=2;
						if("doc".equals(atype))
							entry.attachmentType=3;
					}else if(msg.has("geo")){
						entry.attachmentType=5;
					}else if(msg.has("fwd_messages")){
						entry.attachmentType=4;
					}
					
					results.add(entry);
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
				if(callback!=null)
					callback.success(total, results);
			}else{
				callback.success(0, results);
			}
			
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	public static interface Callback{
		public void success(int total, Vector<DialogEntry> dialogs);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
