/*
 * Loads the name, photo and read state shown for one message. Peer ids below 2000000000 use
 * CODE_SINGLE, which returns the user's profile merged with the message's read_state. Other ids
 * use CODE_MULTI, which returns the dialog, the photos of active chat members and the read state.
 * The constructor stores uid in id so that parse reads the response shape that matches the script
 * it sent.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessageInfo extends APIRequest {

	private static final String CODE_SINGLE="" +
			"return API.users.get({uids:%1$d,fields:\"%2$s\"})[0]+{read: API.messages.getById({mid:%3$d})[1].read_state};";
	private static final String CODE_MULTI="" +
			"var dlg=API.messages.getDialogs({uid:%1$d})[1];" +
			"return {ph:API.users.get({uids:dlg.chat_active,fields:\"%2$s\"})@.%2$s,dlg:dlg, read: API.messages.getById({mid:%3$d})[1].read_state};";
	
	public GetMessageInfo(int uid, int message){
		super("execute");
        id=uid;
		String code=String.format(uid<2000000000 ? CODE_SINGLE : CODE_MULTI, uid, Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec", message);
		param("code", code);
		handler(new APIHandler() {
			
			@Override
			public void success(JSONObject r) {
				parse(r);
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r){
		try{
            String photo = "";
            String name = "";
            boolean read = false;
            // photo first holds the field key to read and is then overwritten with the URL itself.
            if (Global.displayDensity > 1) photo = "photo_medium_rec";
            else photo = "photo_rec";
            if (id < 2000000000) {
            	JSONObject o = r.getJSONObject("response");
                name = o.getString("first_name")+" "+o.getString("last_name");
                photo = o.getString(photo);
                read = o.getInt("read") == 1;
            } else {
            	JSONArray ja = r.getJSONObject("response").optJSONArray("ph");
                // A chat photo is encoded as "M" followed by up to four URLs, each prefixed with
                // "|". For example, three members give "M|a|b|c", and no ph array gives just "M".
                photo = "M";
                if (ja != null) {
                	for (int i = 0; i < Math.min(ja.length(), 4); i++)
                    	photo += "|"+ja.getString(i);
                }
                // The dialog title serves as the display name for a chat.
                name = r.getJSONObject("response").getJSONObject("dlg").getString("title");
                read = (r.getJSONObject("response").getInt("read") == 1);
            }
            
			if(callback != null) callback.success(photo, name, read);
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}
	
	int id;
	
	Callback callback;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	 
	public static interface Callback{
		public void success(String photo, String name, boolean read);
		public void fail(int ecode, String emsg);
	}
}
