// The API server's stand-in: shared state, parameters and object shapes (own code written from the app's calls).
package apistub;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import apistub.Db.*;

/** State of one request (caller, parameters, base URL) and the JSON shapes the parsers read. */
abstract class Base {
	static final class ApiError extends Exception {
		final int code;
		ApiError(int code, String msg) { super(msg); this.code = code; }
	}
	static final int CHAT = 2000000000;
	static final SecureRandom RND = new SecureRandom();
	static final Pattern ATT = Pattern.compile("(photo|video|audio|doc|wall)(-?\\d+)_(\\d+)");

	final Db db;
	/** The caller's uid (0 before login) and the https base the caller used. */
	int me;
	String base = "https://localhost";
	Map<String, String> p = new HashMap<>();

	Base(Db db) { this.db = db; }

	static ApiError err(int code, String msg) { return new ApiError(code, msg); }
	static int now() { return (int) (System.currentTimeMillis() / 1000); }
	static int toInt(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; } }
	static String hex(int bytes) {
		byte[] b = new byte[bytes]; RND.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}
	static String sha256(String s) throws Exception { return sha256hex(s.getBytes("UTF-8")); }
	static String sha256hex(byte[] b) throws Exception {
		StringBuilder r = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) r.append(String.format("%02x", x));
		return r.toString();
	}

	// ---- parameters
	boolean has(String k) { String v = p.get(k); return v != null && v.length() > 0; }
	String S(String k) { String v = p.get(k); return v == null ? "" : v; }
	int I(String k) { return I(k, 0); }
	int I(String k, int def) { try { return (int) Double.parseDouble(S(k).trim()); } catch (NumberFormatException e) { return def; } }
	String need(String k) throws ApiError { if (!has(k)) throw err(100, "One of the parameters specified was missing or invalid: " + k + " is undefined"); return S(k); }
	List<Integer> ids(String k) {
		List<Integer> r = new ArrayList<>();
		for (String s : S(k).split(",")) try { r.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) { }
		return r;
	}
	/** owner_id, oid, gid (as -gid) or uid, else the caller. */
	int owner() {
		if (has("owner_id")) return I("owner_id");
		if (has("oid")) return I("oid");
		if (I("gid") != 0) return -Math.abs(I("gid"));
		if (I("uid") != 0) return I("uid");
		return me;
	}
	static <T> List<T> page(List<T> l, int offset, int count) {
		int from = Math.max(0, Math.min(offset, l.size()));
		return l.subList(from, Math.max(from, Math.min(l.size(), count <= 0 ? l.size() : from + count)));
	}
	List<?> page(List<?> l, int defCount) { return page(l, I("offset"), I("count", defCount)); }

	// ---- JSON
	static JSONObject o(Object... kv) throws Exception {
		JSONObject j = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
		return j;
	}
	static JSONArray a(Collection<?> c) { JSONArray r = new JSONArray(); for (Object x : c) r.put(x); return r; }
	/** The old count-first list: [total, item, item...]. */
	static JSONArray cf(int total, Collection<?> c) { JSONArray r = new JSONArray(); r.put(total); for (Object x : c) r.put(x); return r; }
	String media(String blob) { return base + "/media/" + (blob == null ? "camera.gif" : blob); }

	// ---- lookups and rules
	User user(int uid) throws ApiError { User u = db.users.get(uid); if (u == null) throw err(113, "Invalid user id"); return u; }
	Group group(int gid) throws ApiError { Group g = db.groups.get(Math.abs(gid)); if (g == null) throw err(125, "Invalid group id"); return g; }
	User self() { return db.users.get(me); }
	boolean friends(int a, int b) { User u = db.users.get(a); return u != null && u.friends.contains(b); }
	boolean admin(int owner) { return owner == me || owner < 0 && db.groups.containsKey(-owner) && db.groups.get(-owner).admins.contains(me); }
	boolean member(Group g) { return g.members.contains(me) || g.admins.contains(me); }
	String name(int id) {
		if (id < 0) { Group g = db.groups.get(-id); return g == null ? "" : g.name; }
		User u = db.users.get(id); return u == null ? "" : u.first + " " + u.last;
	}
	/** A wall, album or list of owner may be read by the caller: errors 18 (deleted) and 15 (denied). */
	void readable(int owner) throws ApiError {
		if (owner < 0) { Group g = group(owner); if (g.closed > 0 && !member(g)) throw err(15, "Access denied: this group is closed"); return; }
		User u = user(owner);
		if (u.deleted) throw err(18, "User was deleted or banned");
		if (u.blocked.contains(me)) throw err(15, "Access denied: you are in the user's blacklist");
	}
	/** privacy 0 all, 1 friends, 2 friends of friends, 3 only the owner. */
	boolean allowed(int owner, int privacy) {
		if (owner == me || privacy == 0 || owner < 0) return true;
		if (privacy == 3) return false;
		if (friends(owner, me)) return true;
		if (privacy == 2) for (int f : db.users.get(owner).friends) if (friends(f, me)) return true;
		return false;
	}
	boolean online(User u) { return System.currentTimeMillis() - u.seen < 300_000; }

	// ---- shapes
	JSONObject user(User u, String fields, String nameCase) throws Exception {
		Set<String> f = new HashSet<>(Arrays.asList(fields.split(",")));
		String[] n = u.cases.containsKey(nameCase) ? u.cases.get(nameCase) : new String[]{u.first, u.last};
		String photo = u.photo != 0 && db.photos.containsKey(u.photo) ? db.photos.get(u.photo).blob : null;
		JSONObject j = o("uid", u.uid, "id", u.uid, "first_name", u.deleted ? "DELETED" : n[0], "last_name", u.deleted ? "" : n[1], "sex", u.sex,
				"online", online(u) ? 1 : 0, "photo", media(photo), "photo_rec", media(photo), "photo_medium", media(photo),
				"photo_medium_rec", media(photo), "photo_big", media(photo), "screen_name", u.login);
		if (u.deleted) j.put("deactivated", "deleted");
		if (f.contains("city")) j.put("city", u.city);
		if (f.contains("country")) j.put("country", u.country);
		if (f.contains("education")) { j.put("university_name", u.university); j.put("faculty_name", u.faculty); j.put("graduation", u.graduation); }
		if (f.contains("bdate") && u.bdate.length() > 0) j.put("bdate", u.bdate);
		if (f.contains("relation")) j.put("relation", u.relation);
		if (f.contains("contacts")) { j.put("mobile_phone", u.mobile); j.put("home_phone", u.home); }
		if (f.contains("activity")) j.put("activity", u.activity);
		if (f.contains("timezone")) j.put("timezone", u.timezone);
		if (f.contains("can_post")) j.put("can_post", u.uid == me || friends(u.uid, me) ? 1 : 0);
		if (f.contains("can_see_all_posts")) j.put("can_see_all_posts", 1);
		if (f.contains("counters")) j.put("counters", counters(u));
		return j;
	}
	JSONObject counters(User u) throws Exception {
		int albums = 0, photos = 0, tagged = 0, videos = 0, vtagged = 0, audios = 0, notes = 0, mutual = 0;
		for (Album a : db.albums.values()) if (a.owner == u.uid && "photo".equals(a.kind)) albums++;
		for (Photo p : db.photos.values()) {
			if (p.owner == u.uid && p.aid != -3) photos++;
			for (Tag t : p.tags) if (t.uid == u.uid) { tagged++; break; }
		}
		for (Video v : db.videos.values()) { if (v.owner == u.uid && v.file != null) videos++; if (v.tags.contains(u.uid)) vtagged++; }
		for (Audio a : db.audios.values()) if (a.owner == u.uid) audios++;
		for (Note n : db.notes.values()) if (n.owner == u.uid) notes++;
		for (int f : u.friends) if (friends(me, f)) mutual++;
		return o("albums", albums, "photos", photos, "user_photos", tagged, "videos", videos, "user_videos", vtagged, "audios", audios,
				"notes", notes, "friends", u.friends.size(), "mutual_friends", u.uid == me ? 0 : mutual, "groups", u.groups.size());
	}
	JSONObject group(Group g) throws Exception {
		String photo = g.photo != 0 && db.photos.containsKey(g.photo) ? db.photos.get(g.photo).blob : null;
		return o("gid", g.gid, "id", g.gid, "name", g.name, "screen_name", "club" + g.gid, "is_closed", g.closed, "type", g.type,
				"is_admin", g.admins.contains(me) ? 1 : 0, "is_member", member(g) ? 1 : 0,
				"photo", media(photo), "photo_medium", media(photo), "photo_big", media(photo));
	}
	/** Users and groups named by ids (groups negative) for the profiles/groups lists. */
	void owners(Collection<Integer> ids, JSONObject into, String fields) throws Exception {
		Set<Integer> seen = new LinkedHashSet<>(ids);
		JSONArray users = new JSONArray(), groups = new JSONArray();
		for (int id : seen) {
			if (id > 0 && db.users.containsKey(id)) users.put(user(db.users.get(id), fields, "nom"));
			if (id < 0 && db.groups.containsKey(-id)) groups.put(group(db.groups.get(-id)));
		}
		into.put("profiles", users); into.put("groups", groups);
	}
	JSONArray sizes(Photo ph) throws Exception {
		JSONArray r = new JSONArray();
		String[] types = {"s", "m", "x", "y", "o", "p", "q", "r"};
		int[] widths = {75, 130, 604, 807, 130, 200, 320, 510};
		for (int i = 0; i < types.length; i++) {
			int w = ph.w <= 0 ? widths[i] : Math.min(ph.w, widths[i]), h = ph.w <= 0 ? w * 3 / 4 : Math.max(1, ph.h * w / ph.w);
			r.put(o("type", types[i], "src", media(ph.blob), "width", w, "height", h));
		}
		return r;
	}
	JSONObject photo(Photo ph) throws Exception {
		int comments = 0;
		for (Comment c : db.comments.values()) if ("photo".equals(c.kind) && c.parent == ph.pid) comments++;
		String src = media(ph.blob);
		return o("pid", ph.pid, "id", ph.pid, "aid", ph.aid, "owner_id", ph.owner, "user_id", ph.by, "src", src, "src_small", src, "src_big", src,
				"src_xbig", src, "src_xxbig", src, "width", ph.w, "height", ph.h, "text", ph.text, "created", ph.date,
				"likes", o("count", ph.likes.size(), "user_likes", ph.likes.contains(me) ? 1 : 0), "comments", o("count", comments),
				"tags", o("count", ph.tags.size()), "can_comment", 1, "sizes", sizes(ph));
	}
	JSONObject video(Video v) throws Exception {
		String thumb = media(null);
		JSONObject j = o("vid", v.vid, "id", v.vid, "owner_id", v.owner, "title", v.title, "description", v.descr, "duration", v.duration,
				"image", thumb, "thumb", thumb, "image_medium", thumb, "date", v.date, "views", v.views.size(),
				"likes", o("count", v.likes.size(), "user_likes", v.likes.contains(me) ? 1 : 0));
		if (v.file != null) { String u = base + "/video/files/" + v.file + ".mp4"; j.put("files", o("mp4_240", u, "mp4_360", u)); }
		else j.put("player", base + "/video/" + v.owner + "_" + v.vid);
		return j;
	}
	JSONObject audio(Audio x) throws Exception {
		return o("aid", x.aid, "id", x.aid, "owner_id", x.owner, "artist", x.artist, "title", x.title, "duration", x.duration, "url", media(x.blob),
				"album", x.album == 0 ? null : x.album);
	}
	JSONObject doc(Doc d) throws Exception {
		return o("did", d.did, "id", d.did, "owner_id", d.owner, "title", d.title, "size", d.size, "ext", d.ext, "url", media(d.blob), "date", d.date);
	}
	/** Attachments stored as "photo1_2" become {type, photo:{...}}; ones since deleted are left out. */
	JSONArray attachments(List<String> ids) throws Exception {
		JSONArray r = new JSONArray();
		for (String s : ids) {
			Matcher m = ATT.matcher(s);
			if (!m.matches()) continue;
			String t = m.group(1); int id = Integer.parseInt(m.group(3));
			Object v = null;
			if (t.equals("photo") && db.photos.containsKey(id)) v = photo(db.photos.get(id));
			if (t.equals("video") && db.videos.containsKey(id)) v = video(db.videos.get(id));
			if (t.equals("audio") && db.audios.containsKey(id)) v = audio(db.audios.get(id));
			if (t.equals("doc") && db.docs.containsKey(id)) v = doc(db.docs.get(id));
			if (t.equals("wall") && db.posts.containsKey(id)) v = post(db.posts.get(id));
			if (v != null) r.put(o("type", t, t, v));
		}
		return r;
	}
	/** Attachment tokens of a request (suffixes such as "|thumb" are dropped), kept if they exist. */
	List<String> attachmentIds(String csv) {
		List<String> r = new ArrayList<>();
		Matcher m = ATT.matcher(csv);
		while (m.find()) {
			int id = Integer.parseInt(m.group(3)); String t = m.group(1);
			Map<Integer, ?> store = t.equals("photo") ? db.photos : t.equals("video") ? db.videos : t.equals("audio") ? db.audios : t.equals("doc") ? db.docs : db.posts;
			if (store.containsKey(id)) r.add(m.group());
		}
		return r;
	}
	JSONObject post(Post ps) throws Exception {
		int comments = 0;
		for (Comment c : db.comments.values()) if ("post".equals(c.kind) && c.parent == ps.id) comments++;
		JSONObject j = o("id", ps.id, "post_id", ps.id, "owner_id", ps.owner, "from_id", ps.from, "to_id", ps.owner, "source_id", ps.owner,
				"date", ps.date, "text", ps.text, "post_type", ps.copyOwner != 0 ? "copy" : "post",
				"comments", o("count", comments, "can_post", 1),
				"likes", o("count", ps.likes.size(), "user_likes", ps.likes.contains(me) ? 1 : 0, "can_like", 1, "can_publish", ps.from == me ? 0 : 1),
				"reposts", o("count", ps.reposts.size(), "user_reposted", ps.reposts.contains(me) ? 1 : 0), "views", o("count", ps.views.size()));
		JSONArray atts = attachments(ps.atts);
		if (atts.length() > 0) { j.put("attachments", atts); j.put("attachment", atts.get(0)); }
		if (ps.lat != null) j.put("geo", geo(ps.lat, ps.lon));
		if (ps.copyOwner != 0) { j.put("copy_owner_id", ps.copyOwner); j.put("copy_post_id", ps.copyPost); j.put("copy_text", ps.copyText); }
		if (ps.signer != 0) j.put("signer_id", ps.signer);
		return j;
	}
	static JSONObject geo(String lat, String lon) throws Exception {
		return o("type", "point", "coordinates", lat + " " + lon, "lat", Double.parseDouble(lat), "lon", Double.parseDouble(lon), "long", Double.parseDouble(lon));
	}
	JSONObject comment(Comment c) throws Exception {
		JSONObject j = o("cid", c.cid, "id", c.cid, "uid", c.from, "from_id", c.from, "owner_id", c.from, "date", c.date, "text", c.text,
				"message", c.text, "likes", o("count", c.likes.size(), "user_likes", c.likes.contains(me) ? 1 : 0, "can_like", 1));
		Comment r = db.comments.get(c.replyTo);
		if (r != null) { j.put("reply_to_cid", r.cid); j.put("reply_to_uid", r.from); }
		return j;
	}
}
