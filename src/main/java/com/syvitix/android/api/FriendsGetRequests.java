/*
 * Loads a page of incoming friend requests with a single execute script. The same script also
 * fetches the requesters' profiles, their city and country names, and the current user's country.
 * parse indexes the profiles by uid and the cities and countries by id. It then builds one
 * FriendRequest per request, with a short info line and up to five mutual friends taken from
 * Global.friends. Results and API errors go to the callback from setCallback. Any exception while
 * parsing is reported as fail(-1, "Parse error").
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetRequests extends APIRequest {

	public FriendsGetRequests(int offset, int count) {
		super("execute");
        // f@.uid gathers the uid of each request into a list, so one getProfiles call covers the
        // whole page; p@.city and p@.country do the same for the place lookups.
        param("code", "var f=API.friends.getRequests({need_messages: 1, need_mutual: 1, count: "+ count +", offset:"+ offset +"});" +
					  "var p=API.getProfiles({uids: f@.uid, fields: \""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",city,country,education\"});" +
                      "var c=API.places.getCityById({cids:p@.city});" +
                      "var cn=API.places.getCountryById({cids:p@.country});" +
                      "return {f: f, p: p, c:c, cn:cn, mc:API.getProfiles({uids:"+Global.uid+",fields:\"country\"})[0].country};");
        // Logs the generated script, which embeds offset, count and Global.uid.
        Log.d("vk", params.get("code"));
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
	
	private void parse(JSONObject f){
		try{
			JSONArray a=f.getJSONObject("response").optJSONArray("f");
			JSONArray pp=f.getJSONObject("response").optJSONArray("p");
            JSONArray cc=f.getJSONObject("response").optJSONArray("c");
            JSONArray cn=f.getJSONObject("response").optJSONArray("cn");
            // getInt throws if mc is missing, which sends the whole parse to the fail path.
            int myCountry=f.getJSONObject("response").getInt("mc");
			// With no requests, or no profile array, success is reported with an empty array and
			// no maps are built.
			if(a==null || a.length()==0 || pp==null){
				if(callback!=null) callback.success(new FriendRequest[]{});
				return;
			}
			HashMap<Integer, UserProfile> profiles=new HashMap<Integer, UserProfile>();
            HashMap<Integer, String> cities=new HashMap<Integer, String>();
            HashMap<Integer, String> countries=new HashMap<Integer, String>();
            if(pp!=null)
            for(int i=0;i<pp.length();i++){
				JSONObject jp=pp.getJSONObject(i);
				UserProfile p=new UserProfile();
				p.firstName=jp.getString("first_name");
				p.lastName=jp.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				p.uid=jp.getInt("uid");
                p.country=jp.optInt("country", 0);
				p.city=jp.optInt("city", 0);
                if(jp.optString("university_name", "").length()>0){
                    // Line breaks are stripped so the university fits on one line.
                    p.university=jp.getString("university_name").replace("\r\n", "");
                    // The graduation year is appended as a two-digit suffix: 2005 gives 2005%100 =
                    // 5, which is below 10, so the text becomes "'05".
                    if(jp.optInt("graduation", 0)>0)
                        p.university+="'"+(jp.getInt("graduation")%100<10 ? "0" : "")+(jp.getInt("graduation")%100);
                }else{
                    p.university=null;
                }
				profiles.put(jp.getInt("uid"), p);
			}
            if(cc!=null)
                for(int i=0;i<cc.length();i++)
                    cities.put(cc.getJSONObject(i).getInt("cid"), cc.getJSONObject(i).getString("name"));
            if(cn!=null)
                for(int i=0;i<cn.length();i++)
                    countries.put(cn.getJSONObject(i).getInt("cid"), cn.getJSONObject(i).getString("name"));
			FriendRequest[] res=new FriendRequest[a.length()];
			for(int i=0;i<a.length();i++){
				JSONObject jreq=a.getJSONObject(i);
				FriendRequest req=new FriendRequest();
				req.profile=profiles.get(jreq.get("uid"));
				req.message=jreq.optString("message");
                // The info line is the university when the requester shares the current user's
                // nonzero country. It is null when the country is 0. Otherwise it is the country
                // name plus the city when city > 0, for example country 2 and city 5 giving
                // "countries[2], cities[5]".
                if(req.profile.country==myCountry && myCountry!=0)
                    req.info=req.profile.university;
                else if(req.profile.country==0)
                    req.info=null;
                else {
                    req.info=countries.get(req.profile.country);
                    if(req.profile.city>0)
                        req.info+=", "+ cities.get(req.profile.city);
                }
                if(jreq.has("mutual")){
                    // At most five mutual friends are resolved, while numMutualFriends keeps the
                    // full count from the server.
                    int nMFriends= Math.min(5, jreq.getJSONObject("mutual").getJSONArray("users").length());
                    req.mutualFriends=new UserProfile[nMFriends];
                    req.numMutualFriends=jreq.getJSONObject("mutual").getInt("count");
                    for(int j=0;j<nMFriends;j++){
                        int uid=jreq.getJSONObject("mutual").getJSONArray("users").getInt(j);
                        UserProfile up = new UserProfile();
                        // Linear search over Global.friends; an uid not found there leaves a blank
                        // new UserProfile in that slot.
                        for(UserProfile pp1:Global.friends){
                            if(pp1.uid==uid){up=pp1; break;}
                        }
                        req.mutualFriends[j]=up;
                    }
                }else {
                    // Without a mutual object, mutualFriends stays unset and only the count is
                    // zeroed.
                    req.numMutualFriends = 0;
                }
				res[i]=req;
			}
			if(callback!=null) callback.success(res);
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null) callback.fail(-1, "Parse error");
		}
	}
	
	private Callback callback = null;
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		public void success(FriendRequest[] requests);
		public void fail(int ecode, String emsg);
	}
}
