/*
 * Loads notifications through one execute call that also fetches the listed users' first names in
 * the dative case, then turns each item into a NotificationEntry for a Callback. parse builds
 * lookup maps of names, photos, UserProfile objects and dative names, keyed by user id or negated
 * group id, and the per-type branches read from them. Each item is parsed in its own try block, so
 * a malformed item is logged and skipped without losing the rest. Items that match no known type
 * are logged and left out.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsGet extends APIRequest{
	Callback callback;
	
	public NotificationsGet(int offset, int count){
		super("execute");
		// The script returns the notifications object with a users_dat array added, fetched for
		// every uid in n.profiles with name_case dat; offset and count are formatted into it as
		// integers.
		param("code", String.format("var n=API.notifications.get({offset:%1$d,count:%2$d,filters:\"wall,mentions,comments,likes,reposts,followers,friends\"});return n+{users_dat: API.users.get({uids:n.profiles@.uid,name_case:\"dat\"})};", offset, count));
		handler(new APIHandler(){
			@Override
			public void success(JSONObject obj) {
				parse(obj);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r){
		try{
			JSONArray a=r.getJSONObject("response").optJSONArray("items");
			JSONArray profiles=r.getJSONObject("response").optJSONArray("profiles");
			JSONArray groups=r.getJSONObject("response").optJSONArray("groups");
			JSONArray ud=r.getJSONObject("response").optJSONArray("users_dat");
			Vector<Integer> adminGroups=new Vector<Integer>();
			Vector<NotificationEntry> result=new Vector<NotificationEntry>();
			if(a!=null){
				HashMap<Integer, UserProfile> users=new HashMap<Integer, UserProfile>();
				HashMap<Integer, String> names=new HashMap<Integer, String>();
				// namesd maps a uid to the first name from users_dat; comment and reply items read
				// it.
				HashMap<Integer, String> namesd=new HashMap<Integer, String>();
				HashMap<Integer, String> photos=new HashMap<Integer, String>();
				if(profiles!=null){
					for(int i=0;i<profiles.length();i++){
						int uid=profiles.getJSONObject(i).getInt("uid");
						names.put(uid, profiles.getJSONObject(i).getString("first_name")+" "+profiles.getJSONObject(i).getString("last_name"));
						photos.put(uid, profiles.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo"));
						UserProfile p = new UserProfile();
						p.uid = uid;
						p.firstName = profiles.getJSONObject(i).getString("first_name");
						p.lastName = profiles.getJSONObject(i).getString("last_name");
						p.fullName = p.firstName+" "+p.lastName;
						p.female = profiles.getJSONObject(i).getInt("sex")==1;
						p.photo = profiles.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo");
						users.put(uid, p);
					}
				}
				if(groups!=null){
					for(int i=0;i<groups.length();i++){
						int gid=groups.getJSONObject(i).getInt("gid");
						names.put(-gid, groups.getJSONObject(i).getString("name"));
						photos.put(-gid, groups.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium" : "photo"));
						if(groups.getJSONObject(i).optInt("is_admin", 0)==1)
							adminGroups.add(gid);
					}
				}
				if(ud!=null){
					for(int i=0;i<ud.length();i++){
						JSONObject u=ud.getJSONObject(i);
						namesd.put(u.getInt("uid"), u.getString("first_name"));
					}
				}
				// item 0 is the id of the last viewed notification
				for(int i=1;i<a.length();i++){
					try{
					JSONObject it=a.getJSONObject(i);
					String tp = it.getString("type");
					// The type is split on underscores: the first part picks the feedback kind and
					// a second part, if any, picks the kind of parent. For example,
					// "comment_photo" goes through the comment branch and then the photo parent
					// branch.
					String type[]=tp.split("_");
					NotificationEntry e=new NotificationEntry();
					e.time=0+it.getInt("date");
					if(type[0].equals("mention") || type[0].equals("wall")){
						e.parent=new NewsEntry(it.getJSONObject("feedback"), names, photos, "owner_id", "owner_id", "id");
						e.parent.time_l=e.time;
						e.parent.time=Global.langDate(VKApplication.context.getResources(), e.time);
						if(type[0].equals("mention"))
							e.action=4;
						if(type[0].equals("wall")){
							e.action=5;
							// Wall items have their parent's owner set to the current user's
							// Global.uid.
							e.parent.ownerID = Global.uid;
						}
						e.feedbackType=2;
						// isLiked starts from the parent's flag 8; a likes object in the feedback
						// replaces it further down.
						e.isLiked=e.parent.flag(8);
					}
					if(type[0].equals("comment") || type[0].equals("reply")){
						e.setText(Global.replaceMentions(it.getJSONObject("feedback").getString("text")));
						// The commenter comes from the maps built above, so an owner_id missing
						// from profiles or users_dat gives null.
						e.commentUser=users.get(it.getJSONObject("feedback").getInt("owner_id"));
						e.nameDat=namesd.get(it.getJSONObject("feedback").getInt("owner_id"));
						e.commentID=it.getJSONObject("feedback").getInt("id");
						e.feedbackType=3;
					}
					if(type[0].equals("like")){
						// like, copy, follow and friend_accepted items hold an array of feedback
						// objects. Each owner_id is mapped to its UserProfile, which adds null for
						// a user not in profiles.
						JSONArray fb=it.getJSONArray("feedback");
						for(int j=0;j<fb.length();j++){
							e.users.add(users.get(fb.getJSONObject(j).getInt("owner_id")));
						}
						e.feedbackType=1;
						e.action=1;
					}
					if(type[0].equals("copy")){
						JSONArray fb=it.getJSONArray("feedback");
						for(int j=0;j<fb.length();j++){
							e.users.add(users.get(fb.getJSONObject(j).getInt("owner_id")));
						}
						e.feedbackType=4;
						e.action=2;
					}
					if(type[0].equals("follow")){
						JSONArray fb=it.getJSONArray("feedback");
						for(int j=0;j<fb.length();j++){
							e.users.add(users.get(fb.getJSONObject(j).getInt("owner_id")));
						}
						e.feedbackType=1;
						e.action=3;
					}
					// friend_accepted is matched on the whole type string and is excluded from the
					// parent step below, so "accepted" is never read as a parent kind.
					if(tp.equals("friend_accepted")){
						JSONArray fb=it.getJSONArray("feedback");
						for(int j=0;j<fb.length();j++){
							e.users.add(users.get(fb.getJSONObject(j).getInt("owner_id")));
						}
						e.feedbackType=1;
						e.action=6;
					}
					// optJSONObject is checked first because array-feedback items hold an array
					// here, and getJSONObject would throw on them.
					if(it.optJSONObject("feedback")!=null && it.getJSONObject("feedback").has("likes")){
						e.numLikes=it.getJSONObject("feedback").getJSONObject("likes").getInt("count");
						e.isLiked=it.getJSONObject("feedback").getJSONObject("likes").getInt("user_likes")==1;
					}
					// A second type part replaces any parent set by the mention or wall branch;
					// parentType records which kind was built.
					if(type.length>1 && !tp.equals("friend_accepted")){
						if(type[1].equals("post")){
							e.parent=new NewsEntry(it.getJSONObject("parent"), names, photos, "to_id", "from_id", "id");
							e.parentType=1;
						}
						if(type[1].equals("photo")){
							e.parent=NewsEntry.parsePhoto(it.getJSONObject("parent"));
							e.parent.userName=names.get(e.parent.ownerID);
							e.parent.userPhotoURL=photos.get(e.parent.ownerID);
							e.parent.flags|=2;
							e.parentType=2;
						}
						if(type[1].equals("video")){
							e.parent=NewsEntry.parseVideo(it.getJSONObject("parent"));
							e.parent.userName=names.get(e.parent.ownerID);
							e.parent.userPhotoURL=photos.get(e.parent.ownerID);
							e.parent.flags|=2;
							e.parentType=3;
						}
						if(type[1].equals("topic")){
							e.parent=NewsEntry.parseTopic(it.getJSONObject("parent"));
							e.parentType=5;
							// For topic parents, the text already set on the entry is rewritten so
							// that [id1:bp-2_3|Name] becomes Name.
							e.setText(e.text.replaceAll("\\[id(\\d+):bp-(\\d+)_(\\d+)\\|([^\\]]+)\\]", "$4"));
						}
						if(type[1].equals("comment")){
							JSONObject c=it.getJSONObject("parent");
							NewsEntry n=new NewsEntry();
							n.type=5;
							// Comment parents are built by hand as type 5 entries, with
							// [id123|Name] mentions reduced to Name and the owner used as both
							// ownerID and userID.
							n.text=c.getString("text").replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2");
							n.ownerID=n.userID=c.getInt("owner_id");
							n.time_l=c.getInt("date");
							n.userName=names.get(n.userID);
							n.userPhotoURL=photos.get(n.userID);
							e.parent=n;
							e.parentType=4;
							// Only reply items whose parent includes a post get ppost, parsed with
							// to_id and from_id like a post parent.
							if(type[0].equals("reply") && c.has("post")){
								e.ppost=new NewsEntry(c.getJSONObject("post"), names, photos, "to_id", "from_id", "id");
							}
						}
					}
					if(it.has("reply")){
						e.reply=it.getJSONObject("reply").getString("text");
						e.replyID=it.getJSONObject("reply").getInt("id");
						e.replyTime=it.getJSONObject("reply").getInt("date");
					}
					// Both codes still at 0 means no branch recognised the type.
					if(e.parentType==0 && e.feedbackType==0){
						Log.e("vk", "Unknown notification type "+tp);
					}else{
						result.add(e);
					}
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
				if(callback!=null) callback.success(result, a.getInt(0));
			}else{
				// Without items there is no total, so 0 is reported.
				if(callback!=null) callback.success(result, 0);
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		void success(Vector<NotificationEntry> entries, int count);
		void fail(int ecode, String emsg);
	}
}
