// The API server's stand-in: method dispatch, walls, feed, notifications, likes and media (own code written from the app's calls).
package apistub;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import apistub.Db.*;

/** Every API method. Callers hold the monitor of this object for the whole call. */
final class Api extends Social {
	/** Calls that failed inside the running execute, reported as execute_errors. */
	JSONArray executeErrors;
	private int depth;

	Api(Db db) { super(db); }

	static final Set<String> OPEN = Set.of("auth.checkPhone", "auth.signup", "auth.confirm", "auth.login");

	/** Runs method for the holder of token with params; base is the https origin the caller used. */
	Object request(String method, String token, Map<String, String> params, String base) throws Exception {
		this.base = base;
		Integer uid = token == null ? null : db.tokens.get(token);
		me = uid == null || !db.users.containsKey(uid) ? 0 : uid;
		if (me == 0 && !OPEN.contains(method)) throw err(5, "User authorization failed: invalid access_token");
		if (me != 0) seen(self());
		executeErrors = new JSONArray();
		return call(method, params);
	}

	Object call(String m, Map<String, String> params) throws Exception {
		Map<String, String> saved = p;
		p = params;
		try {
			Object r = m.equals("execute") ? execute() : content(m);
			if (r == null) r = social(m);
			if (r == null) throw err(3, "Unknown method passed: " + m);
			return r;
		} finally { p = saved; }
	}

	Object execute() throws Exception {
		if (depth > 0) throw err(13, "Runtime error: execute inside execute");
		depth++;
		try {
			// This stub lets one script make any number of method calls, while the real execute
			// method limits a script to 25 API calls.
			return Script.run(need("code"), (method, args) -> {
				if (OPEN.contains(method) || method.equals("execute")) return Boolean.FALSE;
				try { return call(method, args); }
				catch (ApiError e) { executeErrors.put(o("method", method, "error_code", e.code, "error_msg", e.getMessage())); return Boolean.FALSE; }
			});
		} catch (Script.Fail e) { throw err(12, "Unable to compile code: " + e.getMessage()); }
		finally { depth--; }
	}

	Object content(String m) throws Exception {
		switch (m) {
			case "wall.get": return wallGet();
			case "wall.getById": {
				JSONArray r = new JSONArray();
				for (String s : S("posts").split(",")) {
					String[] k = s.trim().split("_");
					Post ps = k.length == 2 ? db.posts.get(toInt(k[1])) : null;
					if (ps != null && String.valueOf(ps.owner).equals(k[0])) r.put(post(ps));
				}
				return r;
			}
			case "wall.post": return wallPost();
			case "wall.repost": return repost();
			case "wall.delete": {
				Post ps = post(I("owner_id", me), I("post_id"));
				if (ps.from != me && !admin(ps.owner)) throw err(15, "Access denied: not your post");
				db.posts.remove(ps.id);
				db.comments.values().removeIf(c -> "post".equals(c.kind) && c.parent == ps.id);
				return 1;
			}
			case "wall.recordView": { Post ps = post(I("owner_id"), I("post_id")); ps.views.add(me); return o("views", ps.views.size()); }
			case "wall.addComment": {
				Post ps = post(I("owner_id", me), I("post_id"));
				int cid = addComment("post", ps.id, ps.from);
				if (ps.owner != ps.from) notify(ps.owner, "comment_post", ps.id, cid, me);
				return o("cid", cid);
			}
			case "wall.getComments": return comments("post", post(I("owner_id", me), I("post_id")).id);
			case "wall.deleteComment": case "photos.deleteComment": case "video.deleteComment": {
				Comment c = db.comments.get(I("cid", I("comment_id")));
				if (c == null || c.from != me && !admin(c.owner)) throw err(15, "Access denied");
				db.comments.remove(c.cid);
				return 1;
			}
			case "newsfeed.get": return feed();
			case "newsfeed.getComments": return feedComments();
			case "notifications.get": return notifications();
			case "notifications.markAsViewed": {
				for (Notif n : db.notifs) if (n.uid == me) self().lastViewed = Math.max(self().lastViewed, n.id);
				return 1;
			}
			case "likes.add": case "likes.delete": return like(m.equals("likes.add"));
			case "likes.getList": {
				List<Integer> all = new ArrayList<>(likes(S("type"), I("item_id")));
				if ("copies".equals(S("filter")) && db.posts.containsKey(I("item_id"))) all = new ArrayList<>(db.posts.get(I("item_id")).reposts);
				return o("count", all.size(), "users", a(page(all, 100)));
			}
			case "photos.get": return photosGet();
			case "photos.getUserPhotos": {
				List<Photo> all = new ArrayList<>();
				for (Photo ph : db.photos.values()) for (Tag t : ph.tags) if (t.uid == I("uid", me)) { all.add(ph); break; }
				if (!"0".equals(S("sort"))) Collections.reverse(all);
				return cf(all.size(), photos(page(all, I("offset"), I("count", 100))));
			}
			case "photos.getAll": {
				int owner = owner(); readable(owner);
				List<Photo> all = new ArrayList<>();
				for (Photo ph : db.photos.values()) if (ph.owner == owner && ph.aid != -3 && allowed(owner, albumPrivacy(ph.aid))) all.add(0, ph);
				return cf(all.size(), photos(page(all, I("offset"), I("count", 20))));
			}
			case "photos.getById": {
				List<Photo> r = new ArrayList<>();
				for (String s : S("photos").split(",")) {
					String[] k = s.trim().split("_");
					Photo ph = k.length == 2 ? db.photos.get(toInt(k[1])) : null;
					if (ph != null && String.valueOf(ph.owner).equals(k[0]) && allowed(ph.owner, albumPrivacy(ph.aid))) r.add(ph);
				}
				return a(photos(r));
			}
			case "photos.getAlbums": return albums();
			case "photos.getAlbumsCount": {
				int owner = owner(), n = 0;
				for (Album al : db.albums.values()) if (al.owner == owner && "photo".equals(al.kind) && allowed(owner, al.privacy)) n++;
				return n;
			}
			case "photos.createAlbum": {
				Album al = newAlbum("photo", has("gid") ? -I("gid") : me);
				al.descr = S("description"); al.privacy = I("privacy");
				return album(al);
			}
			case "photos.editAlbum": {
				Album al = album(I("aid"));
				if (has("title")) al.title = S("title");
				if (p.containsKey("description") || p.containsKey("descr")) al.descr = S(p.containsKey("description") ? "description" : "descr");
				if (has("privacy")) al.privacy = I("privacy");
				al.updated = now();
				return 1;
			}
			case "photos.deleteAlbum": {
				Album al = album(I("aid"));
				db.albums.remove(al.aid);
				db.photos.values().removeIf(ph -> ph.aid == al.aid);
				return 1;
			}
			case "photos.delete": { Photo ph = ownPhoto(); db.photos.remove(ph.pid); if (self().photo == ph.pid) self().photo = 0; return 1; }
			case "photos.edit": { Photo ph = ownPhoto(); ph.text = S("caption"); return 1; }
			case "photos.putTag": {
				Photo ph = photo(I("owner_id", me), I("pid"));
				Tag t = new Tag();
				t.id = db.next(); t.uid = I("uid"); t.by = me; t.name = t.uid > 0 ? name(t.uid) : S("tagged_name");
				t.x = Double.parseDouble("0" + S("x")); t.y = Double.parseDouble("0" + S("y")); t.x2 = Double.parseDouble("0" + S("x2")); t.y2 = Double.parseDouble("0" + S("y2"));
				ph.tags.add(t);
				return t.id;
			}
			case "photos.getTags": {
				JSONArray r = new JSONArray();
				for (Tag t : photo(I("owner_id", me), I("pid")).tags)
					r.put(o("tag_id", t.id, "uid", t.uid, "placer_id", t.by, "tagged_name", t.name, "x", t.x, "y", t.y, "x2", t.x2, "y2", t.y2, "viewed", 1));
				return r;
			}
			case "photos.getComments": return comments("photo", photo(I("owner_id", me), I("pid")).pid);
			case "photos.createComment": { Photo ph = photo(I("owner_id", me), I("pid")); return addComment("photo", ph.pid, ph.by); }
			case "photos.getWallUploadServer": return uploadServer("photo", "wall", has("gid") ? -I("gid") : me);
			case "photos.getProfileUploadServer": return uploadServer("photo", "profile", me);
			case "photos.getMessagesUploadServer": return uploadServer("photo", "message", me);
			case "photos.getUploadServer": return uploadServer("photo", "album", album(I("aid")).aid);
			case "photos.saveWallPhoto": return a(List.of(photo(savePhoto("wall", "photo", has("gid") ? -I("gid") : me, -7))));
			case "photos.saveProfilePhoto": { Photo ph = savePhoto("profile", "photo", me, -6); self().photo = ph.pid; return a(List.of(photo(ph))); }
			case "photos.saveMessagesPhoto": return a(List.of(photo(savePhoto("message", "photo", me, -3))));
			case "photos.save": {
				Upload up = upload("album", "photos_list");
				Album al = album(up.target);
				Photo ph = newPhoto(up, al.owner, al.aid);
				ph.text = S("caption");
				if (al.thumb == -1) al.thumb = ph.pid;
				al.updated = now();
				return a(List.of(photo(ph)));
			}
			case "video.get": return videoGet();
			case "video.getUserVideos": {
				List<Video> all = new ArrayList<>();
				for (Video v : db.videos.values()) if (v.tags.contains(I("uid", me))) all.add(0, v);
				return cf(all.size(), videos(page(all, I("offset"), I("count", 50))));
			}
			case "video.search": {
				List<Video> all = new ArrayList<>();
				for (Video v : db.videos.values()) if (v.file != null && (v.title + " " + v.descr).toLowerCase().contains(S("q").toLowerCase())) all.add(0, v);
				return a(videos(page(all, I("offset"), I("count", 20))));
			}
			case "video.getAlbums": case "audio.getAlbums": {
				String kind = m.startsWith("video") ? "video" : "audio";
				int owner = owner();
				List<JSONObject> all = new ArrayList<>();
				for (Album al : db.albums.values()) if (al.owner == owner && kind.equals(al.kind)) all.add(o("album_id", al.aid, "owner_id", al.owner, "title", al.title));
				return cf(all.size(), page(all, I("offset"), I("count", 100)));
			}
			case "video.putTag": { Video v = video(I("owner_id", me), I("vid")); if (!admin(v.owner)) throw err(15, "Access denied"); v.tags.add(user(I("user_id", I("uid"))).uid); return 1; }
			case "video.moveToAlbum": {
				Album al = db.albums.get(I("album_id"));
				if (al == null || !"video".equals(al.kind) || !admin(al.owner)) throw err(15, "Access denied: not your album");
				for (int vid : ids("vids")) { Video v = video(al.owner, vid); v.album = al.aid; }
				return 1;
			}
			case "video.addAlbum": case "audio.addAlbum": return o("album_id", newAlbum(m.startsWith("video") ? "video" : "audio", has("gid") ? -I("gid") : me).aid);
			case "video.save": {
				Video v = new Video();
				v.vid = db.next(); v.owner = has("gid") ? -I("gid") : me; v.date = now(); v.title = has("name") ? S("name") : "Video"; v.descr = S("description");
				if (v.owner < 0 && !admin(v.owner)) throw err(15, "Access denied");
				db.videos.put(v.vid, v);
				JSONObject r = (JSONObject) uploadServer("video", "video", v.vid);
				return r.put("vid", v.vid).put("owner_id", v.owner).put("title", v.title).put("description", v.descr);
			}
			case "video.delete": { Video v = video(I("owner_id", me), I("vid")); if (!admin(v.owner)) throw err(15, "Access denied"); db.videos.remove(v.vid); return 1; }
			case "video.createComment": case "video.addComment": { Video v = video(I("owner_id", me), I("vid")); return addComment("video", v.vid, v.owner); }
			case "video.getComments": return comments("video", video(I("owner_id", me), I("vid")).vid);
			case "audio.get": return a(audioList(false));
			case "audio.getRecommendations": return a(audioList(true));
			case "audio.search": {
				List<JSONObject> all = new ArrayList<>();
				Set<String> files = new HashSet<>();
				for (Audio x : db.audios.values())
					if ((x.artist + " " + x.title).toLowerCase().contains(S("q").toLowerCase()) && files.add(x.blob)) all.add(audio(x));
				return cf(all.size(), page(all, I("offset"), I("count", 30)));
			}
			case "audio.getById": {
				JSONArray r = new JSONArray();
				for (String s : S("audios").split(",")) {
					String[] k = s.trim().split("_");
					Audio x = k.length == 2 ? db.audios.get(toInt(k[1])) : null;
					if (x != null && String.valueOf(x.owner).equals(k[0])) r.put(audio(x));
				}
				return r;
			}
			case "audio.getCount": { int n = 0; for (Audio x : db.audios.values()) if (x.owner == owner()) n++; return n; }
			case "audio.add": {
				Audio src = audio(I("oid", I("owner_id")), I("aid"));
				Audio x = new Audio();
				x.aid = db.next(); x.owner = has("gid") ? -I("gid") : me; x.artist = src.artist; x.title = src.title; x.duration = src.duration; x.blob = src.blob; x.album = I("album_id");
				db.audios.put(x.aid, x);
				return x.aid;
			}
			case "audio.delete": { Audio x = audio(I("oid", I("owner_id")), I("aid")); if (!admin(x.owner)) throw err(15, "Access denied"); db.audios.remove(x.aid); return 1; }
			case "audio.getUploadServer": return uploadServer("audio", "audio", me);
			case "audio.save": {
				Upload up = upload("audio", "audio");
				String name = up.name.replaceAll("\\.[^.]*$", "");
				int dash = name.indexOf(" - ");
				Audio x = new Audio();
				x.aid = db.next(); x.owner = me; x.blob = up.blob;
				x.artist = has("artist") ? S("artist") : dash > 0 ? name.substring(0, dash) : "Unknown";
				x.title = has("title") ? S("title") : dash > 0 ? name.substring(dash + 3) : name;
				x.duration = ApiServer.duration(db.blobs.get(up.blob));
				db.audios.put(x.aid, x);
				return audio(x);
			}
			case "docs.get": {
				int owner = owner();
				List<JSONObject> all = new ArrayList<>();
				for (Doc d : db.docs.values()) if (d.owner == owner) all.add(0, doc(d));
				return cf(all.size(), page(all, I("offset"), I("count", 50)));
			}
			case "docs.getUploadServer": return uploadServer("doc", "doc", has("gid") ? -I("gid") : me);
			case "docs.save": {
				String[] f = S("file").split(":");
				p.put("hash", f.length > 1 ? f[1] : "");
				p.put("file", f[0]);
				Upload up = upload("doc", "file");
				Doc d = new Doc();
				d.did = db.next(); d.owner = up.target; d.date = now(); d.blob = up.blob; d.size = db.blobs.get(up.blob).length;
				d.title = has("title") ? S("title") : up.name;
				d.ext = up.name.contains(".") ? up.name.substring(up.name.lastIndexOf('.') + 1).toLowerCase() : "";
				db.docs.put(d.did, d);
				return a(List.of(doc(d)));
			}
			case "docs.delete": {
				Doc d = db.docs.get(I("did"));
				if (d == null || d.owner != I("oid", I("owner_id")) || !admin(d.owner)) throw err(15, "Access denied");
				db.docs.remove(d.did); return 1;
			}
			case "notes.add": {
				Note n = new Note();
				n.nid = db.next(); n.owner = me; n.date = now(); n.title = need("title"); n.text = S("text");
				db.notes.put(n.nid, n);
				return n.nid;
			}
			case "notes.get": {
				List<JSONObject> all = new ArrayList<>();
				for (Note n : db.notes.values()) if (n.owner == I("uid", me)) all.add(0, note(n));
				return cf(all.size(), page(all, 20));
			}
			case "notes.getById": {
				Note n = db.notes.get(I("nid"));
				if (n == null || n.owner != I("owner_id", me)) throw err(180, "Note not found");
				readable(n.owner);
				return note(n);
			}
			case "pages.save": {
				int owner = has("gid") ? -I("gid") : me;
				if (!admin(owner)) throw err(15, "Access denied");
				Page pg = null;
				for (Page x : db.pages.values()) if (x.owner == owner && x.title.equals(need("title"))) pg = x;
				if (pg == null) { pg = new Page(); pg.pid = db.next(); pg.owner = owner; pg.title = S("title"); db.pages.put(pg.pid, pg); }
				pg.html = S("text");
				return pg.pid;
			}
			case "pages.get": {
				int owner = has("gid") ? -I("gid") : I("mid");
				for (Page pg : db.pages.values())
					if (has("pid") ? pg.pid == I("pid") : pg.title.equals(S("title")) && (I("global") == 1 || pg.owner == owner))
						return o("pid", pg.pid, "title", pg.title, "html", pg.html, "source", pg.html, "owner_id", pg.owner);
				throw err(140, "Page not found");
			}
			case "board.getTopics": {
				Group g = group(I("gid")); readable(-g.gid);
				List<Topic> list = new ArrayList<>();
				for (Topic t : db.topics.values()) if (t.gid == g.gid) list.add(0, t);
				list.sort((x, y) -> (y.fixed ? 1 : 0) - (x.fixed ? 1 : 0));
				List<JSONObject> all = new ArrayList<>();
				Set<Integer> who = new LinkedHashSet<>();
				for (Topic t : page(list, I("offset"), I("count", 40))) { all.add(topic(t)); who.add(t.by); who.add(t.updatedBy); }
				if (I("extended") != 1) return o("topics", cf(list.size(), all));
				JSONObject r = o("count", list.size(), "items", a(all));
				owners(who, r, "sex,online");
				return r;
			}
			case "board.getComments": {
				Object r = comments("topic", topic(I("gid"), I("tid")).tid);
				return I("extended") == 1 ? r : o("comments", r);
			}
			case "board.closeTopic": case "board.openTopic": case "board.fixTopic": case "board.unfixTopic": {
				Topic t = topic(I("gid"), I("tid"));
				if (!admin(-t.gid)) throw err(15, "Access denied: only the group's admins manage topics");
				if (m.endsWith("ixTopic")) t.fixed = m.equals("board.fixTopic"); else t.closed = m.equals("board.closeTopic");
				return 1;
			}
			case "board.addTopic": {
				Group g = group(I("gid"));
				if (!member(g)) throw err(15, "Access denied: join the group first");
				Topic t = new Topic();
				t.tid = db.next(); t.gid = g.gid; t.by = t.updatedBy = me; t.date = t.updated = now(); t.title = need("title");
				db.topics.put(t.tid, t);
				if (has("text")) addComment("topic", t.tid, 0);
				return t.tid;
			}
			case "board.addComment": {
				Topic t = topic(I("gid"), I("tid"));
				if (!member(db.groups.get(t.gid)) || t.closed && !admin(-t.gid)) throw err(15, "Access denied: the topic is closed or you are not a member");
				t.updated = now(); t.updatedBy = me;
				return addComment("topic", t.tid, t.by);
			}
			case "board.deleteTopic": {
				Topic t = topic(I("gid"), I("tid"));
				if (t.by != me && !admin(-t.gid)) throw err(15, "Access denied");
				db.topics.remove(t.tid);
				db.comments.values().removeIf(c -> "topic".equals(c.kind) && c.parent == t.tid);
				return 1;
			}
			case "board.deleteComment": {
				Topic t = topic(I("gid"), I("tid"));
				Comment c = db.comments.get(I("cid"));
				if (c == null || c.parent != t.tid || !"topic".equals(c.kind) || c.from != me && !admin(-t.gid)) throw err(15, "Access denied");
				db.comments.remove(c.cid);
				return 1;
			}
		}
		return null;
	}

	// ---- walls
	Post post(int owner, int id) throws ApiError {
		Post ps = db.posts.get(id);
		if (ps == null || ps.owner != owner) throw err(100, "One of the parameters specified was missing or invalid: no such post");
		readable(owner);
		return ps;
	}
	boolean canPost(int owner) {
		if (owner == me || admin(owner)) return true;
		if (owner > 0) return friends(owner, me) && !db.users.get(owner).blocked.contains(me);
		Group g = db.groups.get(-owner);
		return g != null && !"page".equals(g.type) && member(g);
	}
	Object wallGet() throws Exception {
		int owner = owner(); readable(owner);
		List<Post> all = new ArrayList<>();
		for (Post ps : db.posts.values()) if (ps.owner == owner && (!"owner".equals(S("filter")) || ps.from == owner)) all.add(0, ps);
		List<Object> items = new ArrayList<>();
		Set<Integer> who = new LinkedHashSet<>();
		for (Post ps : page(all, I("offset"), I("count", 20))) {
			items.add(post(ps)); who.add(ps.from); who.add(ps.copyOwner); who.add(ps.signer);
		}
		if (I("extended") != 1) return cf(all.size(), items);
		JSONObject r = o("wall", cf(all.size(), items));
		owners(who, r, "sex,online");
		return r;
	}
	Object wallPost() throws Exception {
		int owner = I("owner_id", me);
		if (owner > 0) user(owner); else group(owner);
		if (!canPost(owner)) throw err(214, "Access to adding post denied");
		Post ps = new Post();
		ps.atts.addAll(attachmentIds(S("attachments") + "," + S("attachment")));
		if (!has("message") && ps.atts.isEmpty()) throw err(100, "One of the parameters specified was missing or invalid: message is empty");
		ps.id = db.next(); ps.owner = owner; ps.date = now(); ps.text = S("message");
		ps.from = I("from_group") == 1 && owner < 0 && admin(owner) ? owner : me;
		if (I("signed") == 1 && ps.from < 0) ps.signer = me;
		if (has("lat") && has("long")) { ps.lat = S("lat"); ps.lon = S("long"); }
		db.posts.put(ps.id, ps);
		if (owner > 0) notify(owner, "wall", 0, ps.id, me);
		java.util.regex.Matcher mt = java.util.regex.Pattern.compile("\\[id(\\d+)\\|").matcher(ps.text);
		while (mt.find()) if (Integer.parseInt(mt.group(1)) != owner) notify(Integer.parseInt(mt.group(1)), "mention", 0, ps.id, me);
		return o("post_id", ps.id);
	}
	Object repost() throws Exception {
		java.util.regex.Matcher mt = java.util.regex.Pattern.compile("wall(-?\\d+)_(\\d+)").matcher(need("object"));
		if (!mt.find()) throw err(100, "One of the parameters specified was missing or invalid: object");
		Post src = post(Integer.parseInt(mt.group(1)), Integer.parseInt(mt.group(2)));
		Post ps = new Post();
		ps.id = db.next(); ps.owner = ps.from = has("gid") && admin(-I("gid")) ? -I("gid") : me; ps.date = now(); ps.text = src.text;
		ps.copyOwner = src.from; ps.copyPost = src.id; ps.copyText = S("message"); ps.atts.addAll(src.atts);
		db.posts.put(ps.id, ps);
		src.reposts.add(me);
		notify(src.from, "copy_post", src.id, ps.id, me);
		return o("success", 1, "post_id", ps.id, "reposts_count", src.reposts.size(), "likes_count", src.likes.size());
	}
	int addComment(String kind, int parent, int author) throws Exception {
		Comment c = new Comment();
		c.cid = db.next(); c.kind = kind; c.parent = parent; c.from = me; c.date = now();
		c.text = has("text") ? S("text") : need("message");
		c.owner = kind.equals("post") ? db.posts.get(parent).owner : kind.equals("photo") ? db.photos.get(parent).owner : kind.equals("video") ? db.videos.get(parent).owner : -db.topics.get(parent).gid;
		Comment to = db.comments.get(I("reply_to_cid", I("reply_to_comment")));
		if (to != null && to.kind.equals(kind) && to.parent == parent) c.replyTo = to.cid;
		db.comments.put(c.cid, c);
		notify(author, "comment_" + kind, parent, c.cid, me);
		if (to != null && to.from != author) notify(to.from, "reply_comment", to.cid, c.cid, me);
		return c.cid;
	}
	/** Count-first, or with extended=1 {count, items, profiles, groups}; sort=desc gives newest first. */
	Object comments(String kind, int parent) throws Exception {
		List<JSONObject> all = new ArrayList<>();
		Set<Integer> who = new LinkedHashSet<>();
		for (Comment c : db.comments.values()) if (kind.equals(c.kind) && c.parent == parent) all.add(comment(c));
		if ("desc".equals(S("sort"))) Collections.reverse(all);
		List<JSONObject> shown = page(all, I("offset"), I("count", kind.equals("topic") ? 20 : 100));
		if (I("extended") != 1) return cf(all.size(), shown);
		for (JSONObject c : shown) who.add(c.getInt("from_id"));
		JSONObject r = o("count", all.size(), "items", a(shown));
		owners(who, r, "sex,online");
		return r;
	}

	// ---- feed
	/** The caller, friends and groups: whose new posts and photos reach the feed. */
	Set<Integer> sources() {
		Set<Integer> s = new HashSet<>(self().friends);
		s.add(me);
		for (int g : self().groups) s.add(-g);
		return s;
	}
	Object feed() throws Exception {
		int from = has("start_time") ? I("start_time") : 0, to = has("end_time") ? I("end_time") : Integer.MAX_VALUE;
		String filters = has("filters") ? S("filters") : "post,photo,photo_tag";
		Set<Integer> src = sources();
		List<Object[]> items = new ArrayList<>(); // {date, json, id}
		if (filters.contains("post")) for (Post ps : db.posts.values())
			if (src.contains(ps.owner) && ps.date >= from && ps.date <= to) items.add(new Object[]{ps.date, post(ps).put("type", "post"), ps.id});
		Map<String, List<Photo>> added = new LinkedHashMap<>(), tagged = new LinkedHashMap<>();
		for (Photo ph : db.photos.values()) {
			if (ph.date < from || ph.date > to) continue;
			if (filters.matches(".*\\bphoto\\b.*") && src.contains(ph.owner) && ph.aid > 0 && albumPrivacy(ph.aid) == 0) added.computeIfAbsent(ph.owner + "/" + ph.date / 86400, k -> new ArrayList<>()).add(0, ph);
			if (filters.contains("photo_tag")) for (Tag t : ph.tags) if (t.uid != me && src.contains(t.uid)) tagged.computeIfAbsent(t.uid + "/" + ph.date / 86400, k -> new ArrayList<>()).add(0, ph);
		}
		for (Map<String, List<Photo>> map : List.of(added, tagged)) for (Map.Entry<String, List<Photo>> e : map.entrySet()) {
			List<Photo> l = e.getValue();
			boolean tag = map == tagged;
			items.add(new Object[]{l.get(0).date, o("type", tag ? "photo_tag" : "photo", "source_id", Integer.parseInt(e.getKey().split("/")[0]), "date", l.get(0).date,
					"post_id", l.size(), tag ? "photo_tags" : "photos", cf(l.size(), photos(l))), l.get(0).pid});
		}
		items.sort((x, y) -> !x[0].equals(y[0]) ? (Integer) y[0] - (Integer) x[0] : (Integer) y[2] - (Integer) x[2]);
		JSONArray out = new JSONArray();
		Set<Integer> who = new LinkedHashSet<>();
		for (Object[] it : page(items, I("offset"), I("count", 50))) {
			JSONObject j = (JSONObject) it[1];
			out.put(j); who.add(j.getInt("source_id")); who.add(j.optInt("from_id")); who.add(j.optInt("copy_owner_id")); who.add(j.optInt("signer_id"));
		}
		JSONObject r = o("items", out);
		owners(who, r, "sex,online");
		return r.put("new_offset", I("offset") + out.length());
	}
	/** Posts the caller wrote or commented on, newest comment first, with their last comments. */
	Object feedComments() throws Exception {
		Map<Integer, Integer> latest = new HashMap<>();
		Set<Integer> mine = new HashSet<>();
		for (Post ps : db.posts.values()) if (ps.from == me || ps.owner == me) mine.add(ps.id);
		for (Comment c : db.comments.values()) if ("post".equals(c.kind) && c.from == me) mine.add(c.parent);
		for (Comment c : db.comments.values()) if ("post".equals(c.kind) && mine.contains(c.parent)) latest.merge(c.parent, c.date, Math::max);
		List<Integer> ids = new ArrayList<>(latest.keySet());
		ids.sort((x, y) -> latest.get(y) - latest.get(x) != 0 ? latest.get(y) - latest.get(x) : y - x);
		int offset = I("from"), count = I("count", 20);
		JSONArray out = new JSONArray();
		Set<Integer> who = new LinkedHashSet<>();
		for (int id : page(ids, offset, count)) {
			Post ps = db.posts.get(id);
			List<JSONObject> list = new ArrayList<>();
			for (Comment c : db.comments.values()) if ("post".equals(c.kind) && c.parent == id) { list.add(comment(c)); who.add(c.from); }
			JSONObject j = post(ps).put("type", "post");
			// can_post is always 1 in this stub, while the real newsfeed.getComments uses it to
			// say whether the caller may comment on that post.
			j.put("comments", o("count", list.size(), "can_post", 1, "list", a(list.subList(Math.max(0, list.size() - 3), list.size()))));
			out.put(j); who.add(ps.owner); who.add(ps.from);
		}
		JSONObject r = o("items", out);
		owners(who, r, "sex,online");
		return r.put("new_from", offset + count < ids.size() ? String.valueOf(offset + count) : "");
	}
	Object notifications() throws Exception {
		List<Notif> mine = new ArrayList<>();
		for (int i = db.notifs.size() - 1; i >= 0; i--) if (db.notifs.get(i).uid == me && notification(db.notifs.get(i), new HashSet<>()) != null) mine.add(db.notifs.get(i));
		JSONArray items = new JSONArray();
		items.put(mine.size());
		Set<Integer> who = new LinkedHashSet<>();
		for (Notif n : page(mine, I("offset"), I("count", 30))) {
			JSONObject it = notification(n, who);
			if (it != null) items.put(it);
		}
		JSONObject r = o("items", items, "last_viewed", self().lastViewed);
		owners(who, r, "sex,online");
		return r;
	}
	/** One feedback item in the shape NotificationsGet reads; null once its objects are deleted. */
	JSONObject notification(Notif n, Set<Integer> who) throws Exception {
		JSONObject it = o("type", n.type, "date", n.date, "id", n.id);
		String[] t = n.type.split("_", 2);
		who.addAll(n.who);
		if (t[0].equals("wall") || t[0].equals("mention")) {
			Post ps = db.posts.get(n.feedback);
			if (ps == null) return null;
			who.add(ps.from); who.add(ps.owner);
			return it.put("feedback", post(ps).put("owner_id", ps.from).put("to_id", ps.owner));
		}
		if (t[0].equals("comment") || t[0].equals("reply")) {
			Comment c = db.comments.get(n.feedback);
			if (c == null) return null;
			who.add(c.from);
			it.put("feedback", comment(c));
		} else {
			JSONArray fb = new JSONArray();
			for (int w : n.who) fb.put(o("owner_id", w, "id", t[0].equals("copy") ? n.feedback : null));
			it.put("feedback", fb);
		}
		if (t.length < 2 || n.type.equals("friend_accepted")) return it;
		Object parent = parent(t[1], n.parent, who);
		return parent == null ? null : it.put("parent", parent);
	}
	Object parent(String kind, int id, Set<Integer> who) throws Exception {
		switch (kind) {
			case "post": { Post ps = db.posts.get(id); if (ps == null) return null; who.add(ps.from); who.add(ps.owner); return post(ps); }
			case "photo": { Photo ph = db.photos.get(id); if (ph == null) return null; who.add(ph.owner); return photo(ph); }
			case "video": { Video v = db.videos.get(id); if (v == null) return null; who.add(v.owner); return video(v); }
			case "topic": { Topic tp = db.topics.get(id); if (tp == null) return null; who.add(-tp.gid); return topic(tp); }
			case "comment": {
				Comment c = db.comments.get(id);
				if (c == null) return null;
				who.add(c.from);
				JSONObject j = o("id", c.cid, "owner_id", c.from, "date", c.date, "text", c.text);
				if ("post".equals(c.kind) && db.posts.containsKey(c.parent)) j.put("post", parent("post", c.parent, who));
				return j;
			}
		}
		return null;
	}

	// ---- likes
	/** The like set of an item and its author, for type post, photo, video or comment. */
	Set<Integer> likes(String type, int id) throws ApiError {
		switch (type) {
			case "post": if (db.posts.containsKey(id)) return db.posts.get(id).likes; break;
			case "photo": if (db.photos.containsKey(id)) return db.photos.get(id).likes; break;
			case "video": if (db.videos.containsKey(id)) return db.videos.get(id).likes; break;
			case "comment": case "topic_comment": if (db.comments.containsKey(id)) return db.comments.get(id).likes; break;
		}
		throw err(100, "One of the parameters specified was missing or invalid: no such " + type);
	}
	Object like(boolean add) throws Exception {
		String type = S("type").equals("topic_comment") ? "comment" : S("type");
		int id = I("item_id");
		Set<Integer> l = likes(type, id);
		int author = type.equals("post") ? db.posts.get(id).from : type.equals("photo") ? db.photos.get(id).by : type.equals("video") ? db.videos.get(id).owner : db.comments.get(id).from;
		if (add && l.add(me)) notify(author, "like_" + type, id, 0, me);
		if (!add) l.remove(me);
		int reposts = 0;
		if (type.equals("post")) {
			Post ps = db.posts.get(id);
			// A repost through likes.add also copies the post to the caller's wall, as wall.repost does.
			if (I("repost") == 1 && add && !ps.reposts.contains(me)) { p.put("object", "wall" + ps.owner + "_" + id); p.remove("gid"); p.remove("message"); repost(); }
			reposts = ps.reposts.size();
		}
		return o("likes", l.size(), "reposts", reposts);
	}

	// ---- photos
	List<JSONObject> photos(List<Photo> l) throws Exception { List<JSONObject> r = new ArrayList<>(); for (Photo ph : l) r.add(photo(ph)); return r; }
	Photo photo(int owner, int pid) throws ApiError {
		Photo ph = db.photos.get(pid);
		if (ph == null || ph.owner != owner || !allowed(owner, albumPrivacy(ph.aid))) throw err(200, "Access denied: no such photo");
		return ph;
	}
	Photo ownPhoto() throws ApiError {
		Photo ph = photo(I("owner_id", I("oid", I("uid", me))), I("pid"));
		if (!admin(ph.owner) && ph.by != me) throw err(15, "Access denied: not your photo");
		return ph;
	}
	int albumPrivacy(int aid) { Album al = db.albums.get(aid); return al == null ? 0 : al.privacy; }
	Album album(int aid) throws ApiError {
		Album al = db.albums.get(aid);
		if (al == null || !"photo".equals(al.kind)) throw err(114, "Invalid album id");
		if (!admin(al.owner)) throw err(15, "Access denied: not your album");
		return al;
	}
	Album newAlbum(String kind, int owner) throws Exception {
		if (!admin(owner)) throw err(15, "Access denied");
		Album al = new Album();
		al.aid = db.next(); al.owner = owner; al.kind = kind; al.title = need("title"); al.descr = ""; al.created = al.updated = now();
		db.albums.put(al.aid, al);
		return al;
	}
	JSONObject album(Album al) throws Exception {
		int size = 0;
		for (Photo ph : db.photos.values()) if (ph.aid == al.aid) size++;
		Photo thumb = db.photos.get(al.thumb);
		return o("aid", al.aid, "id", al.aid, "thumb_id", thumb == null ? -1 : al.thumb, "owner_id", al.owner, "title", al.title, "description", al.descr,
				"created", al.created, "updated", al.updated, "size", size, "privacy", al.privacy, "thumb_src", thumb == null ? media(null) : media(thumb.blob));
	}
	Object albums() throws Exception {
		List<Integer> aids = ids("aids");
		int owner = owner();
		JSONArray r = new JSONArray();
		for (Album al : db.albums.values())
			if ("photo".equals(al.kind) && (aids.isEmpty() ? al.owner == owner : aids.contains(al.aid)) && allowed(al.owner, al.privacy)) r.put(album(al));
		return r;
	}
	Object photosGet() throws Exception {
		List<Photo> r = new ArrayList<>();
		if (has("feed")) {
			int day = I("feed") / 86400, uid = I("uid");
			for (Photo ph : db.photos.values()) {
				if (ph.date / 86400 != day || albumPrivacy(ph.aid) != 0) continue;
				boolean tag = false;
				for (Tag t : ph.tags) tag |= t.uid == uid;
				if ("photo_tag".equals(S("feed_type")) ? tag : ph.owner == uid && ph.aid > 0) r.add(0, ph);
			}
			return a(photos(r));
		}
		int owner = owner(), aid = I("aid");
		readable(owner);
		List<Integer> pids = ids("pids");
		for (Photo ph : db.photos.values())
			if (ph.owner == owner && ph.aid == aid && (pids.isEmpty() || pids.contains(ph.pid)) && allowed(owner, albumPrivacy(aid))) r.add(ph);
		return a(photos(r));
	}

	// ---- uploads
	/** A one-time upload address for kind (photo, audio, doc, video); purpose and target go with it. */
	Object uploadServer(String kind, String purpose, int target) throws Exception {
		if (target < 0 && !canPost(target)) throw err(15, "Access denied");
		Upload up = new Upload();
		up.kind = purpose; up.uid = me; up.target = target;
		String key = hex(16);
		db.uploads.put(key, up);
		return o("upload_url", base + "/upload/" + kind + "-" + key, "aid", purpose.equals("album") ? target : null, "mid", me);
	}
	/** Takes a finished upload whose save call carries field and hash; error 121 when they do not match. */
	Upload upload(String purpose, String field) throws ApiError {
		String blob = S(field);
		for (Map.Entry<String, Upload> e : db.uploads.entrySet()) {
			Upload up = e.getValue();
			if (blob.equals(up.blob) && up.uid == me && purpose.equals(up.kind) && S("hash").equals(up.hash)) { db.uploads.remove(e.getKey()); return up; }
		}
		throw err(121, "Invalid hash");
	}
	Photo savePhoto(String purpose, String field, int owner, int aid) throws Exception {
		Upload up = upload(purpose, field);
		if (up.target != owner) throw err(121, "Invalid hash: uploaded for another owner");
		return newPhoto(up, owner, aid);
	}
	Photo newPhoto(Upload up, int owner, int aid) {
		Photo ph = new Photo();
		ph.pid = db.next(); ph.aid = aid; ph.owner = owner; ph.by = me; ph.date = now(); ph.blob = up.blob;
		int[] size = ApiServer.imageSize(db.blobs.get(up.blob));
		ph.w = size[0]; ph.h = size[1];
		db.photos.put(ph.pid, ph);
		return ph;
	}

	// ---- video, audio, notes, boards
	Video video(int owner, int vid) throws ApiError {
		Video v = db.videos.get(vid);
		if (v == null || v.owner != owner) throw err(100, "One of the parameters specified was missing or invalid: no such video");
		return v;
	}
	List<JSONObject> videos(List<Video> l) throws Exception { List<JSONObject> r = new ArrayList<>(); for (Video v : l) r.add(video(v)); return r; }
	Object videoGet() throws Exception {
		List<Video> all = new ArrayList<>();
		if (has("videos")) {
			for (String s : S("videos").split(",")) {
				String[] k = s.trim().split("_");
				Video v = k.length >= 2 ? db.videos.get(toInt(k[1])) : null;
				if (v != null && String.valueOf(v.owner).equals(k[0])) { v.views.add(me); all.add(v); }
			}
			return cf(all.size(), videos(all));
		}
		int owner = owner(), aid = I("aid");
		readable(owner);
		for (Video v : db.videos.values()) if (v.owner == owner && v.file != null && (aid == 0 || v.album == aid)) all.add(0, v);
		return cf(all.size(), videos(page(all, I("offset"), I("count", 50))));
	}
	Audio audio(int owner, int aid) throws ApiError {
		Audio x = db.audios.get(aid);
		if (x == null || x.owner != owner) throw err(100, "One of the parameters specified was missing or invalid: no such audio");
		return x;
	}
	List<JSONObject> audioList(boolean recommended) throws Exception {
		int owner = owner(), album = I("album_id");
		List<Integer> aids = ids("aids");
		Set<String> mine = new HashSet<>();
		for (Audio x : db.audios.values()) if (x.owner == me) mine.add(x.blob);
		List<JSONObject> r = new ArrayList<>();
		Set<String> files = new HashSet<>();
		for (Audio x : db.audios.values()) {
			boolean take = recommended ? self().friends.contains(x.owner) && !mine.contains(x.blob) && files.add(x.blob)
					: x.owner == owner && (album == 0 || x.album == album) && (aids.isEmpty() || aids.contains(x.aid));
			if (take) r.add(0, audio(x));
		}
		return page(r, I("offset"), I("count", 0));
	}
	JSONObject note(Note n) throws Exception {
		// ncom is always 0 in this stub, while the real notes methods report the note's comment
		// count there.
		return o("nid", n.nid, "id", n.nid, "owner_id", n.owner, "title", n.title, "text", n.text, "date", n.date, "ncom", 0);
	}
	Topic topic(int gid, int tid) throws ApiError {
		Topic t = db.topics.get(tid);
		if (t == null || t.gid != Math.abs(gid)) throw err(100, "One of the parameters specified was missing or invalid: no such topic");
		readable(-t.gid);
		return t;
	}
	JSONObject topic(Topic t) throws Exception {
		int n = 0;
		for (Comment c : db.comments.values()) if ("topic".equals(c.kind) && c.parent == t.tid) n++;
		return o("tid", t.tid, "id", t.tid, "owner_id", -t.gid, "title", t.title, "date", t.date, "created", t.date, "created_by", t.by, "updated", t.updated,
				"updated_by", t.updatedBy, "is_closed", t.closed ? 1 : 0, "is_fixed", t.fixed ? 1 : 0, "comments", n);
	}
}
