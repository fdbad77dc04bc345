/*
 * Builds one "execute" request whose server-side script fetches a wall header for a user (positive
 * id) or a community (any other id, negated), then turns the combined response into names, photo,
 * status lines, flags, preview photos, a 13-slot counter array and a map of extra fields. The
 * constructor picks and formats the script and registers a handler that sends success to parse and
 * failure straight to the callback. parse returns at once when no callback is set, so setCallback
 * must be called before the response arrives. parsePhotos is shared by the user and community
 * branches.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Photo;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWallInfo extends APIRequest
{
	/**
	 * Indexes into the int array passed to success. Slots a branch never fills stay 0: users never
	 * get GROUP_TOPICS, GROUP_MEMBERS or DOCS, and communities never get USER_PHOTOS, USER_VIDEOS,
	 * FRIENDS, MUTUAL_FRIENDS, GROUPS or NOTES.
	 */
	public static final int COUNTER_PHOTOS=0;
	public static final int COUNTER_USER_PHOTOS=1;
	public static final int COUNTER_ALBUMS=2;
	public static final int COUNTER_AUDIOS=3;
	public static final int COUNTER_VIDEOS=4;
	public static final int COUNTER_USER_VIDEOS=5;
	public static final int COUNTER_FRIENDS=6;
	public static final int COUNTER_MUTUAL_FRIENDS=7;
	public static final int COUNTER_GROUPS=8;
	public static final int COUNTER_NOTES=9;
	public static final int COUNTER_GROUP_TOPICS=10;
	public static final int COUNTER_GROUP_MEMBERS=11;
	public static final int COUNTER_DOCS=12;
	
	/**
	 * %1$d is the user id and %2$s the photo field name. The script merges the first user object
	 * with name, photo, city name, photos, name1 and name2 (first name in the "ins" and "gen" name
	 * cases) and ngroups, the first element of the extended group list.
	 */
	private static final String USER_CODE="var u=API.users.get({uids:%1$d,fields:\"%2$s,online,can_post,education,city,counters,relation,sex,bdate,contacts,activity,can_see_all_posts\"});" +
			"var p=API.photos.getAll({owner_id:%1$d,count:4});" +
			"return u[0]+{name:u[0].first_name+\" \"+u[0].last_name, photo:u[0].%2$s,city:API.getCities({cids:u[0].city})[0].name, photos:p, " +
				"name1:API.users.get({uid:%1$d,name_case:\"ins\"})[0].first_name,name2:API.users.get({uid:%1$d,name_case:\"gen\"})[0].first_name, " +
				"ngroups:API.groups.get({extended:1,uid:%1$d})[0]};";
	/**
	 * Same as USER_CODE but also asks for timezone and adds the server time. It is used only when
	 * the id equals Global.uid.
	 */
	private static final String USER_SELF_CODE="var u=API.users.get({uids:%1$d,fields:\"%2$s,online,can_post,education,city,counters,relation,sex,bdate,contacts,activity,can_see_all_posts,timezone\"});" +
			"var p=API.photos.getAll({owner_id:%1$d,count:4});" +
			"return u[0]+{name:u[0].first_name+\" \"+u[0].last_name, photo:u[0].%2$s,city:API.getCities({cids:u[0].city})[0].name, photos:p, " +
				"name1:API.users.get({uid:%1$d,name_case:\"ins\"})[0].first_name,name2:API.users.get({uid:%1$d,name_case:\"gen\"})[0].first_name, " +
				"ngroups:API.groups.get({extended:1,uid:%1$d})[0], time: API.getServerTime()};";
	/**
	 * %1$d is the positive community id; photos, docs and audio take it negated as owner id. List
	 * results use their first element ([0]), which parse reads as a count.
	 */
	private static final String GROUP_CODE="var g=%1$d;var gi=API.groups.getById({gid:g,extended:1})[0];var ph=API.photos.getAll({owner_id:-g,count:4});" +
			"return {info: gi+API.isGroupMember({gid:g,extended:1}), photos: ph, nmem: API.groups.getMembers({gid:g,count:0}).count," +
			"nvid: API.video.get({gid:g,count:1})[0], nalb: API.photos.getAlbumsCount({gid:g}), ndoc: API.docs.get({oid:-g,count:1})[0], ntop: API.board.getTopics({gid:g,count:1}).topics[0], naud: API.audio.getCount({oid:-g})};";
	/**
	 * Its sign picks the branch in parse, and it is compared with Global.uid to set isMe.
	 */
	private int id;
	
	public static interface Callback
	{
		/**
		 * names holds three entries for users and one for communities. counters is indexed by the
		 * COUNTER_ constants.
		 */
		public void success(String[] names, String photo, String status, String statusTitle, boolean online, boolean canPost, boolean isMe, Photo[] photos, int[] counters, HashMap<String, String> info);
		public void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	/**
	 * Example: _id -123 formats GROUP_CODE with 123, and _id 0 also takes the community branch.
	 */
	public GetWallInfo(int _id)
	{
		super("execute");
		id=_id;
		if(_id>0){
			if(_id==Global.uid){
				param("code", String.format(USER_SELF_CODE, _id, "photo_medium_rec"));
			}else{
				param("code", String.format(USER_CODE, _id, "photo_medium_rec"));
			}
		}else{
			param("code", String.format(GROUP_CODE, -_id));
		}
		Log.d("vk", params.get("code"));
		handler(new APIHandler(){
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
	 * Element 0 of the array is the total count and is skipped, so [57, a, b, c] yields three
	 * photos. A null array yields an empty one.
	 */
	private Photo[] parsePhotos(JSONArray ph) throws Exception{
		Photo[] photos=new Photo[0];
		if(ph!=null){
			photos=new Photo[ph.length()-1];
			for(int i=1;i<ph.length();i++){
				JSONObject jp=ph.getJSONObject(i);
				Photo photo=new Photo();
				photo.albumID=jp.optInt("aid");
				photo.id=jp.optInt("pid");
				photo.date=0+jp.optInt("created");
				photo.descr=jp.optString("text", "");
				photo.ownerID=jp.optInt("owner_id");
				// Dense screens and tablets prefer src_xbig and fall back to src_big. A missing
				// src_big throws, which parse catches and only logs.
				if(Global.displayDensity>1.0f || Global.isTablet)
					photo.fullURL=jp.optString("src_xbig", jp.getString("src_big"));
				else
					photo.fullURL=jp.getString("src_big");
				photo.thumbURL=jp.optString("src", "");
				// Relative URLs starting with "/" get the host prepended.
				if(photo.thumbURL.startsWith("/"))
					photo.thumbURL="http://vkontakte.ru"+photo.thumbURL;
				if(photo.fullURL.startsWith("/"))
					photo.fullURL="http://vkontakte.ru"+photo.fullURL;
				photos[i-1]=photo;
			}
		}
		return photos;
	}
	
	/**
	 * Any exception, including a missing required field, is only logged and neither callback
	 * method runs.
	 */
	public void parse(JSONObject o)
	{
		try
		{
			if(callback==null)
				return;
			JSONObject r=o.getJSONObject("response");
			if(id>0)
			{
				// Builds the education line from the university name plus the last two characters
				// of graduation. Example: "MSU" and "2010" give "MSU '10".
				String status="";
				if(!r.isNull("university_name") && r.optString("university_name")!=null && r.optString("university_name").length()>0)
					status+=r.getString("university_name");
				if(!r.isNull("graduation") && r.optString("graduation")!=null && r.optString("graduation").length()>1)
					status+=" '"+r.getString("graduation").substring(r.getString("graduation").length()-2);
				// Size 13 matches the highest COUNTER_ index, 12.
				int[] cnts=new int[13];
				JSONArray ph=r.optJSONArray("photos");
				Photo[] photos=parsePhotos(ph);
				// Only the listed keys are copied. Other keys are ignored.
				JSONObject counters=r.optJSONObject("counters");
				if(counters!=null)
				{
					Iterator<String> keys=counters.keys();
					while(keys.hasNext())
					{
						String k=keys.next();
						if(k.equals("albums"))
							cnts[COUNTER_ALBUMS]=counters.getInt(k);
						if(k.equals("user_photos"))
							cnts[COUNTER_USER_PHOTOS]=counters.getInt(k);
						if(k.equals("videos"))
							cnts[COUNTER_VIDEOS]=counters.getInt(k);
						if(k.equals("user_videos"))
							cnts[COUNTER_USER_VIDEOS]=counters.getInt(k);
						if(k.equals("audios"))
							cnts[COUNTER_AUDIOS]=counters.getInt(k);
						if(k.equals("friends"))
							cnts[COUNTER_FRIENDS]=counters.getInt(k);
						if(k.equals("mutual_friends"))
							cnts[COUNTER_MUTUAL_FRIENDS]=counters.getInt(k);
						if(k.equals("notes"))
							cnts[COUNTER_NOTES]=counters.getInt(k);
					}
				}
				cnts[COUNTER_GROUPS]=r.optInt("ngroups", 0);
				// The total photo count is the first element of the photos array.
				if(ph!=null)
					cnts[COUNTER_PHOTOS]=ph.optInt(0);
				HashMap<String, String> info=new HashMap<String, String>();
				if(r.has("bdate")){
					// A date like "5.3.1990" becomes "5", the third entry of months_full, and
					// "1990". Months outside 1..12, or ones that fail to parse, are kept as raw
					// text.
					String[] bd=r.getString("bdate").split("\\.");
					String bdate=bd[0];
					int month;
					try{
						month=Integer.parseInt(bd[1]);
						if(month<13 && month>0)
							bdate+=" "+VKApplication.context.getResources().getStringArray(R.array.months_full)[month-1];
						else
							bdate+=" "+bd[1];
					}catch(Exception x){
						bdate+=" "+bd[1];
					}
					if(bd.length>2)
						bdate+=" "+bd[2];
					info.put("bdate", bdate);
				}
				// relation is 1-based into the string array. sex 0 or 2 uses the _m array, and any
				// other value uses the _f array.
				if(r.has("relation") && r.getInt("relation")>0){
					int sx=r.optInt("sex", 0);
					if(sx==0 || sx==2)
						info.put("relation", VKApplication.context.getResources().getStringArray(R.array.profile_relation_m)[r.getInt("relation")-1]);
					else
						info.put("relation", VKApplication.context.getResources().getStringArray(R.array.profile_relation_f)[r.getInt("relation")-1]);
				}
				if(r.has("mobile_phone") && r.getString("mobile_phone").length()>0)
					info.put("mphone", r.getString("mobile_phone"));
				if(r.has("home_phone") && r.getString("home_phone").length()>0)
					info.put("hphone", r.getString("home_phone"));
				if(r.has("activity") && r.getString("activity").length()>0)
					info.put("activity", r.getString("activity"));
				if(status.length()>0)
					info.put("education", status);
				if(r.has("faculty_name") && r.getString("faculty_name").length()>0){
					info.put("faculty", r.getString("faculty_name").replace("\r", "").replace("\n", ""));
				}
				// Underscore-prefixed keys hold raw values (post visibility flag, server time,
				// timezone) rather than formatted profile text.
				info.put("_can_see_all_posts", r.optString("can_see_all_posts"));
				if(r.has("time"))
					info.put("_time", r.getString("time"));
				if(r.has("timezone"))
					info.put("_timezone", r.getString("timezone"));
				// Precedence is activity, then birth date, then the education line.
				String statusTitle=status;
				if(info.containsKey("activity")) statusTitle=info.get("activity");
				else if(info.containsKey("bdate")) statusTitle=info.get("bdate");
				// statusTitle fills the status parameter, and the city fills statusTitle. The city
				// becomes "" when an activity exists or the city is null.
				callback.success(new String[]{r.getString("name"), r.getString("name1"), r.getString("name2")}, r.getString("photo"), statusTitle, (info.containsKey("activity") || r.isNull("city")) ? "" : r.getString("city"), r.getInt("online")==1, r.getInt("can_post")==1, id==Global.uid, photos, cnts, info);
			}
			else
			{
				HashMap<String, String> info=new HashMap<String, String>();
				String subtitle="";
				JSONObject gi=r.getJSONObject("info");
				// Any non-zero is_closed counts as closed. For type "group", 2 means private and 1
				// closed.
				boolean scl=gi.getInt("is_closed")!=0;
				boolean canWall=true;
				String type=gi.getString("type");
				if(type.equals("group"))
					subtitle=VKApplication.context.getResources().getString(scl ? (gi.getInt("is_closed")==2 ? R.string.private_group : R.string.closed_group) : R.string.open_group);
				if(type.equals("event"))
					subtitle=VKApplication.context.getResources().getString(scl ? R.string.closed_event : R.string.open_event);
				// Public pages mark all posts as not visible and allow wall posting only to
				// admins.
				if(type.equals("page")){
					subtitle=VKApplication.context.getResources().getString(R.string.public_page);
					info.put("_can_see_all_posts", "0");
					canWall=gi.getInt("is_admin")==1;
				}
				info.put("type", type);
				info.put("is_closed", ""+gi.getInt("is_closed"));
				// is_member and request are added only when the value is 1, so a missing key means
				// no.
				if(gi.optInt("member")==1){
					info.put("is_member", "1");
				}
				if(gi.optInt("request")==1){
					info.put("request", "1");
				}
				JSONArray ph=r.optJSONArray("photos");
				Photo[] photos=parsePhotos(ph);
				int[] cnts=new int[13];
				if(ph!=null)
					cnts[COUNTER_PHOTOS]=ph.getInt(0);
				cnts[COUNTER_GROUP_MEMBERS]=r.optInt("nmem", 0);
				cnts[COUNTER_AUDIOS]=r.optInt("naud", 0);
				cnts[COUNTER_ALBUMS]=r.optInt("nalb", 0);
				cnts[COUNTER_VIDEOS]=r.optInt("nvid", 0);
				cnts[COUNTER_DOCS]=r.optInt("ndoc", 0);
				cnts[COUNTER_GROUP_TOPICS]=r.optInt("ntop", 0);
				// Communities pass one name, an empty status, the type subtitle, offline, and
				// admin status as isMe.
				callback.success(new String[]{gi.getString("name")}, gi.getString("photo_medium"), "", subtitle, false, canWall, gi.getInt("is_admin")==1, photos, cnts, info);
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
	
	/**
	 * Returns this so the call can be chained on the request.
	 */
	public APIRequest setCallback(Callback cb)
	{
		callback=cb;
		return this;
	}
}
