package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post or another commentable item of a feed or wall.
 * type: 0 wall post, 1 photo, 2 video, 3 board topic, 5 comment, 6 feed item of added photos,
 * 7 feed item of photo tags (for 6 and 7 postID is the number of photos).
 * flags: 2 can be commented, 4 reposted by me, 8 liked by me, 16 generated text (shown in the hint
 * colour), 32 a repost (retweet* fields set), 64 posted in a group I administer.
 * text and retweetText are HTML; mentions are links to vkontakte://profile/ID.
 * ownerID, postID and type are public fields because LegacyFeedTools and LegacyLiveFeed read them
 * by reflection, and they are also what equals compares.
 */
public class NewsEntry implements Parcelable{
	public int type, postID, ownerID, userID, time_l, flags, numLikes, numComments, retweetUID;
	public String text, time, userName, userPhotoURL, retweetText, retweetUserName, lastComment, lastCommentUserName, lastCommentUserPhoto;
	/**
	 * text and retweetText rendered; set by the JSON constructors and when read back from bytes.
	 */
	public CharSequence displayablePreviewText, displayableRetweetText;
	public Vector<Attachment> attachments=new Vector<Attachment>();

	public NewsEntry(){
	}

	public NewsEntry(JSONObject o, HashMap<Integer, String> names, HashMap<Integer, String> photos, String ownerKey, String userKey, String idKey) throws JSONException{
		this(o, names, photos, ownerKey, userKey, idKey, null);
	}

	/**
	 * ownerKey, userKey and idKey name the keys of the owner, the author and the post id in o.
	 * names and photos are keyed by user id and by -gid for groups. isFemale (may be null) picks
	 * the wording of the generated text of feed photo items.
	 */
	public NewsEntry(JSONObject o, HashMap<Integer, String> names, HashMap<Integer, String> photos, String ownerKey, String userKey, String idKey, HashMap<Integer, Boolean> isFemale) throws JSONException{
		ownerID=o.getInt(ownerKey);
		userID=o.getInt(userKey);
		postID=o.optInt(idKey);
		setTime(o.getInt("date"));
		userName=names.get(userID);
		userPhotoURL=photos.get(userID);
		text=html(o.optString("text"));
		String t=o.optString("type");
		if(t.equals("photo") || t.equals("photo_tag")){
			type=t.equals("photo") ? 6 : 7;
			JSONArray ph=o.getJSONArray(type==6 ? "photos" : "photo_tags");
			postID=ph.getInt(0);
			for(int i=1;i<ph.length();i++)
				attachments.add(Attachment.photo(ph.getJSONObject(i)));
			boolean f=isFemale!=null && Boolean.TRUE.equals(isFemale.get(userID));
			text=Global.langPlural(type==6 ? (f ? R.array.news_added_photo_f : R.array.news_added_photo_m) : (f ? R.array.news_tagged_photo_f : R.array.news_tagged_photo_m), postID, VKApplication.context.getResources());
			flags|=16;
		}
		retweetUID=o.optInt("copy_owner_id");
		if(retweetUID!=0){
			flags|=32;
			retweetUserName=names.get(retweetUID);
			retweetText=html(o.optString("copy_text"));
		}
		JSONObject c=o.optJSONObject("comments"), l=o.optJSONObject("likes"), r=o.optJSONObject("reposts");
		if(c!=null){
			numComments=c.optInt("count");
			flag(2, c.optInt("can_post")==1);
		}
		if(l!=null){
			numLikes=l.optInt("count");
			flag(8, l.optInt("user_likes")==1);
		}
		if(r!=null)
			flag(4, r.optInt("user_reposted")==1);
		JSONArray a=o.optJSONArray("attachments");
		for(int i=0;a!=null && i<a.length();i++){
			Attachment att=Attachment.parse(a.getJSONObject(i), 0);
			if(att!=null)
				attachments.add(att);
		}
		if(o.has("geo"))
			attachments.add(Attachment.parseGeo(o.getJSONObject("geo")));
		// to_id is the wall the post is on: WallGet replaces ownerID (the author there) with it.
		LegacyPostViews.read(o, o.optInt("to_id", ownerID), postID);
		// Photos get sized like those of a new post in UploaderService.
		if(Global.displayDensity>1 || Global.isTablet){
			DisplayMetrics metrics=VKApplication.context.getResources().getDisplayMetrics();
			int tSize=Math.min(Math.min(metrics.widthPixels, metrics.heightPixels)-Global.scale(66), 604);
			processThumbs(tSize, (int)(tSize*.666f));
		}
		makeDisplayable();
	}

	/**
	 * A photo object (pid, owner_id, created, text, src...) as a type 1 entry.
	 */
	public static NewsEntry parsePhoto(JSONObject o) throws JSONException{
		NewsEntry e=new NewsEntry();
		e.type=1;
		e.ownerID=e.userID=o.getInt("owner_id");
		e.postID=o.getInt("pid");
		e.setTime(o.optInt("created"));
		e.text=html(o.optString("text"));
		e.attachments.add(Attachment.photo(o));
		return e;
	}

	/**
	 * A video object (vid, owner_id, date, title, description, image, duration) as a type 2 entry
	 * whose first attachment is the video.
	 */
	public static NewsEntry parseVideo(JSONObject o) throws JSONException{
		NewsEntry e=new NewsEntry();
		e.type=2;
		e.ownerID=e.userID=o.getInt("owner_id");
		e.postID=o.getInt("vid");
		e.setTime(o.optInt("date"));
		e.text=html(o.optString("description"));
		e.attachments.add(new VideoAttachment(o.optString("title"), o.optString("image"), e.ownerID, e.postID, o.optInt("duration")));
		return e;
	}

	/**
	 * A board topic (id, owner_id = -gid, title, date) as a type 3 entry whose text is the title.
	 */
	public static NewsEntry parseTopic(JSONObject o) throws JSONException{
		NewsEntry e=new NewsEntry();
		e.type=3;
		e.ownerID=e.userID=o.getInt("owner_id");
		e.postID=o.getInt("id");
		e.setTime(o.optInt("date"));
		e.text=o.getString("title");
		return e;
	}

	private static String html(String s){
		return Global.replaceMentions(s).replace("\n", "<br/>");
	}

	private void setTime(int t){
		time_l=t;
		time=Global.langDate(VKApplication.context.getResources(), t);
	}

	private void makeDisplayable(){
		if(text!=null)
			displayablePreviewText=Html.fromHtml(text);
		if(retweetText!=null)
			displayableRetweetText=Html.fromHtml(retweetText);
	}

	public boolean flag(int f){
		return (flags & f)!=0;
	}

	public void flag(int f, boolean on){
		if(on)
			flags|=f;
		else
			flags&=~f;
	}

	/**
	 * Sizes the photo attachments for a post maxW wide: one photo fits into maxW x maxH, several
	 * each get the full width and half the height.
	 */
	public void processThumbs(int maxW, int maxH){
		int n=0;
		for(Attachment a:attachments)
			if(a instanceof ThumbAttachment)
				n++;
		for(Attachment a:attachments)
			if(a instanceof ThumbAttachment)
				((ThumbAttachment)a).setViewSize(maxW, maxH, true, n==1);
	}

	/**
	 * dateText plus the view count, when one is known for this post.
	 */
	public String viewLabel(String dateText){
		return LegacyPostViews.label(dateText, type, ownerID, postID);
	}

	@Override
	public boolean equals(Object o){
		return o instanceof NewsEntry && ((NewsEntry)o).ownerID==ownerID && ((NewsEntry)o).postID==postID && ((NewsEntry)o).type==type;
	}

	@Override
	public int hashCode(){
		return (ownerID*31+postID)*31+type;
	}

	/**
	 * Every field except the displayable texts, which deserialize derives again. The news caches
	 * store this, and the Parcel form carries it.
	 */
	public byte[] serialize() throws IOException{
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		DataOutputStream os=new DataOutputStream(b);
		for(int i:new int[]{type, postID, ownerID, userID, time_l, flags, numLikes, numComments, retweetUID})
			os.writeInt(i);
		for(String s:new String[]{text, time, userName, userPhotoURL, retweetText, retweetUserName, lastComment, lastCommentUserName, lastCommentUserPhoto})
			Attachment.writeString(os, s);
		os.writeInt(attachments.size());
		for(Attachment a:attachments)
			a.serialize(os);
		return b.toByteArray();
	}

	public static NewsEntry deserialize(byte[] data) throws IOException{
		DataInputStream in=new DataInputStream(new ByteArrayInputStream(data));
		NewsEntry e=new NewsEntry();
		e.type=in.readInt();
		e.postID=in.readInt();
		e.ownerID=in.readInt();
		e.userID=in.readInt();
		e.time_l=in.readInt();
		e.flags=in.readInt();
		e.numLikes=in.readInt();
		e.numComments=in.readInt();
		e.retweetUID=in.readInt();
		e.text=Attachment.readString(in);
		e.time=Attachment.readString(in);
		e.userName=Attachment.readString(in);
		e.userPhotoURL=Attachment.readString(in);
		e.retweetText=Attachment.readString(in);
		e.retweetUserName=Attachment.readString(in);
		e.lastComment=Attachment.readString(in);
		e.lastCommentUserName=Attachment.readString(in);
		e.lastCommentUserPhoto=Attachment.readString(in);
		for(int n=in.readInt();n>0;n--)
			e.attachments.add(Attachment.deserialize(in));
		e.makeDisplayable();
		return e;
	}

	public int describeContents(){
		return 0;
	}

	public void writeToParcel(Parcel p, int f){
		try{
			p.writeByteArray(serialize());
		}catch(IOException x){
			throw new RuntimeException(x);
		}
	}

	public static final Parcelable.Creator<NewsEntry> CREATOR=new Parcelable.Creator<NewsEntry>(){
		public NewsEntry createFromParcel(Parcel p){
			try{
				return deserialize(p.createByteArray());
			}catch(IOException x){
				throw new RuntimeException(x);
			}
		}

		public NewsEntry[] newArray(int size){
			return new NewsEntry[size];
		}
	};
}
