// The API server's stand-in: accounts, people, groups, messages, long poll and calls (own code written from the app's calls).
package apistub;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import apistub.Db.*;

abstract class Social extends Base {
	/** Long-poll queue of one user: key, last event number and the events kept. */
	static final class Queue { String key; int ts; final LinkedList<Object[]> events = new LinkedList<>(); }
	static final class Call { String id, state = "ringing"; int from, to; long created = System.currentTimeMillis(); final Map<Integer, TreeMap<Integer, byte[]>> frames = new HashMap<>(); }
	final Map<Integer, Queue> queues = new HashMap<>();
	final Map<String, Call> calls = new LinkedHashMap<>();
	final Map<String, String> lastCodes = new HashMap<>();

	Social(Db db) { super(db); }

	/** Methods of this part; null when the name is not one of them. */
	Object social(String m) throws Exception {
		switch (m) {
			case "auth.checkPhone": return checkPhone();
			case "auth.signup": return signup();
			case "auth.confirm": return confirm();
			case "auth.login": return login();
			case "auth.registerDevice": db.devices.add(me + ":" + need("token")); return 1;
			case "auth.unregisterDevice": db.devices.remove(me + ":" + need("token")); return 1;
			case "users.get": case "getProfiles": return users();
			case "users.search": return search();
			case "getServerTime": return now();
			case "getCities": case "places.getCityById": return places(db.cities);
			case "places.getCountryById": return places(db.countries);
			case "status.get": return o("text", user(I("uid", me)).activity);
			case "status.set": self().activity = S("text"); return 1;
			case "friends.get": return friendsGet();
			case "friends.getMutual": {
				List<Integer> r = new ArrayList<>();
				for (int f : user(I("target_uid")).friends) if (friends(I("source_uid", me), f)) r.add(f);
				return a(r);
			}
			case "friends.getRequests": return requests();
			case "friends.add": return friendAdd();
			case "friends.delete": return friendDelete();
			case "friends.deleteAllRequests": for (Req r : db.requests) if (r.to == me) r.viewed = true; counters(me, 0, ""); return 1;
			case "friends.getByPhones": {
				JSONArray r = new JSONArray();
				for (String ph : S("phones").split(",")) for (User u : db.users.values())
					if (!u.deleted && u.uid != me && u.phone.equals(phone(ph))) r.put(user(u, S("fields"), "nom").put("online", 0));
				return r;
			}
			case "platform.people": return people();
			case "groups.get": return groupsGet();
			case "groups.getById": {
				JSONArray r = new JSONArray();
				for (int g : ids(has("gids") ? "gids" : "gid")) if (db.groups.containsKey(Math.abs(g))) r.put(group(db.groups.get(Math.abs(g))));
				return r;
			}
			case "groups.join": {
				Group g = group(I("gid"));
				if (g.closed > 0 && !member(g)) g.asked.add(me); else { g.members.add(me); self().groups.add(g.gid); }
				return 1;
			}
			case "groups.leave": { Group g = group(I("gid")); g.members.remove(me); g.admins.remove(me); g.asked.remove(me); self().groups.remove(g.gid); return 1; }
			case "groups.getMembers": {
				Group g = group(I("gid"));
				List<Integer> all = new ArrayList<>(g.members);
				return o("count", all.size(), "users", a(page(all, 1000)));
			}
			case "isGroupMember": {
				Group g = group(I("gid")); int uid = I("uid", me);
				int member = g.members.contains(uid) || g.admins.contains(uid) ? 1 : 0;
				return I("extended") == 1 ? o("member", member, "request", g.asked.contains(uid) ? 1 : 0) : member;
			}
			case "messages.send": return send();
			case "messages.getHistory": return history();
			case "messages.getById": {
				List<JSONObject> r = new ArrayList<>();
				for (int mid : ids(has("mids") ? "mids" : "mid")) { Msg x = db.msgs.get(mid); if (visible(x)) r.add(msg(x)); }
				return cf(r.size(), r);
			}
			case "messages.markAsRead": {
				for (int mid : ids("mids")) {
					Msg x = db.msgs.get(mid);
					if (!visible(x) || x.from == me || x.read) continue;
					x.read = true;
					for (int u : members(x)) push(u, 3, x.mid, 1, peerFor(x, u));
				}
				return 1;
			}
			case "messages.setActivity": {
				int peer = I("uid", I("user_id"));
				if (peer >= CHAT) { for (int u : members(peer)) if (u != me) push(u, 62, me, peer - CHAT); }
				else if (peer != me) push(peer, 61, me, 1);
				return 1;
			}
			case "messages.delete": {
				for (int mid : ids(has("mids") ? "mids" : "mid")) {
					Msg x = db.msgs.get(mid);
					if (visible(x)) { x.gone.add(me); push(me, 2, x.mid, 128, peerFor(x, me)); }
				}
				return 1;
			}
			case "messages.deleteDialog": {
				int peer = has("chat_id") ? CHAT + I("chat_id") : I("uid", I("user_id"));
				for (Msg x : db.msgs.values()) if (visible(x) && peerFor(x, me) == peer) { x.gone.add(me); push(me, 2, x.mid, 128, peer); }
				return 1;
			}
			case "messages.getChatUsers": {
				Chat c = chat(I("chat_id"));
				JSONArray r = new JSONArray();
				for (int u : c.users) r.put(has("fields") ? user(db.users.get(u), S("fields"), "nom") : (Object) u);
				return r;
			}
			case "messages.getDialogs": return dialogs();
			case "messages.getLastActivity": { User u = user(I("uid")); return o("online", online(u) ? 1 : 0, "time", (int) (u.seen / 1000)); }
			case "messages.getLongPollServer": {
				Queue q = queue(me);
				return o("key", q.key, "server", base.replaceFirst("^https?://", "") + "/im", "ts", q.ts);
			}
			case "getCounters": return counterObject(me);
			case "calls.create": {
				User u = user(I("peer"));
				if (u.uid == me || u.deleted || u.blocked.contains(me)) throw err(7, "Permission to call this user denied");
				Call c = new Call(); c.id = hex(12); c.from = me; c.to = u.uid;
				calls.put(c.id, c);
				return o("id", c.id);
			}
			case "calls.state": return callState(call());
			case "calls.accept": {
				Call c = call();
				if (c.to == me && "ringing".equals(c.state)) c.state = "active";
				return callState(c);
			}
			case "calls.end": call().state = "ended"; return 1;
			case "calls.poll": {
				JSONArray r = new JSONArray();
				for (Call c : calls.values()) if (c.to == me && "ringing".equals(callState(c).getString("state")))
					r.put(o("id", c.id, "incoming", true, "state", "ringing", "peer", c.from, "name", name(c.from)));
				return o("calls", r);
			}
		}
		return null;
	}

	// ---- accounts
	static String phone(String s) { return s == null ? "" : s.replaceAll("[\\s()\\-]", ""); }
	String validPhone() throws ApiError {
		String ph = phone(need("phone"));
		if (!ph.matches("\\+?\\d{7,15}")) throw err(100, "One of the parameters specified was missing or invalid: phone");
		for (User u : db.users.values()) if (!u.deleted && ph.equals(u.phone)) throw err(1004, "This phone number is already in use");
		return ph;
	}
	Object checkPhone() throws ApiError { validPhone(); return 1; }
	Object signup() throws Exception {
		String ph = validPhone();
		int sex = I("sex");
		if (!has("first_name") || !has("last_name") || sex != 1 && sex != 2) throw err(100, "One of the parameters specified was missing or invalid: name or sex");
		Pending pd = db.signups.get(ph);
		boolean resend = pd != null && S("sid").equals(pd.sid);
		if (pd != null && !resend && System.currentTimeMillis() - pd.sent < 300_000) throw err(1003, "Confirmation code was already sent, try later");
		if (!resend) { pd = new Pending(); pd.phone = ph; pd.sid = hex(10); pd.code = String.valueOf(10000 + RND.nextInt(90000)); db.signups.put(ph, pd); }
		pd.first = S("first_name"); pd.last = S("last_name"); pd.sex = sex; pd.sent = System.currentTimeMillis();
		lastCodes.put(ph, pd.code);
		// The confirmation code is only printed to standard output, with the voice flag choosing
		// only the wording, so no SMS or call reaches the phone; callers get the code from the log
		// (or lastCodes) instead.
		System.out.println("[apistub] " + (I("voice") == 1 ? "call" : "SMS") + " to " + ph + ": confirmation code " + pd.code);
		return o("sid", pd.sid);
	}
	Object confirm() throws Exception {
		Pending pd = db.signups.get(phone(need("phone")));
		if (pd == null || !pd.code.equals(S("code").trim())) throw err(1110, "Incorrect confirmation code");
		if (S("password").length() < 6) throw err(1111, "Invalid password: at least 6 characters");
		db.signups.remove(pd.phone);
		return o("success", 1, "uid", newUser(pd.phone, S("password"), pd.first, pd.last, pd.sex).uid);
	}
	User newUser(String phone, String pass, String first, String last, int sex) throws Exception {
		User u = new User();
		u.uid = db.next(); u.phone = phone(phone); u.first = first; u.last = last; u.sex = sex; u.login = "id" + u.uid;
		u.salt = hex(8); u.pass = sha256(u.salt + pass);
		db.users.put(u.uid, u);
		return u;
	}
	Object login() throws Exception {
		String login = S(has("login") ? "login" : has("username") ? "username" : "phone"), pass = S("password");
		for (User u : db.users.values())
			if (!u.deleted && (u.phone.equals(phone(login)) || u.login.equalsIgnoreCase(login)) && u.pass.equals(sha256(u.salt + pass))) {
				String token = hex(20);
				db.tokens.put(token, u.uid); u.secret = hex(8);
				return o("access_token", token, "user_id", u.uid, "secret", u.secret, "expires_in", 0);
			}
		throw err(4, "Invalid login or password");
	}

	// ---- people
	Object users() throws Exception {
		List<Integer> list = ids(has("uids") ? "uids" : has("user_ids") ? "user_ids" : "uid");
		if (!has("uids") && !has("user_ids") && !has("uid")) list.add(me);
		JSONArray r = new JSONArray();
		for (int id : list) if (id > 0 && db.users.containsKey(id)) r.put(user(db.users.get(id), S("fields"), has("name_case") ? S("name_case") : "nom"));
		return r;
	}
	List<User> matching(String q) {
		List<User> r = new ArrayList<>();
		for (User u : db.users.values()) {
			String hay = (u.first + " " + u.last + " " + u.last + " " + u.first + " " + u.login).toLowerCase();
			if (!u.deleted && u.uid != me && hay.contains(q.trim().toLowerCase())) r.add(u);
		}
		return r;
	}
	Object search() throws Exception {
		List<User> all = matching(S("q"));
		List<JSONObject> r = new ArrayList<>();
		for (Object u : page(all, 20)) r.add(user((User) u, S("fields"), "nom"));
		return cf(all.size(), r);
	}
	Object places(Map<Integer, String> table) throws Exception {
		JSONArray r = new JSONArray();
		for (int id : ids("cids")) if (table.containsKey(id)) r.put(o("cid", id, "name", table.get(id)));
		return r;
	}
	Object friendsGet() throws Exception {
		User u = user(I("uid") == 0 ? me : I("uid")); // uid 0: the caller (FriendsActivity's own list)
		List<Integer> list = new ArrayList<>(u.friends);
		if ("hints".equals(S("order")) && u.uid == me) list.sort((x, y) -> u.hints.getOrDefault(y, 0) - u.hints.getOrDefault(x, 0));
		if (!has("fields")) return a(page(list, 0));
		JSONArray r = new JSONArray();
		for (Object f : page(list, 0)) r.put(user(db.users.get((Integer) f), S("fields"), has("name_case") ? S("name_case") : "nom"));
		return r;
	}
	Req request(int from, int to) { for (Req r : db.requests) if (r.from == from && r.to == to) return r; return null; }
	Object requests() throws Exception {
		boolean out = I("out") == 1;
		List<JSONObject> r = new ArrayList<>();
		for (int i = db.requests.size() - 1; i >= 0; i--) {
			Req q = db.requests.get(i);
			if ((out ? q.from : q.to) != me) continue;
			int uid = out ? q.to : q.from;
			JSONObject j = o("uid", uid, "message", I("need_messages") == 1 && q.text != null ? q.text : null);
			if (I("need_mutual") == 1) {
				List<Integer> mutual = new ArrayList<>();
				for (int f : db.users.get(uid).friends) if (friends(me, f)) mutual.add(f);
				j.put("mutual", o("count", mutual.size(), "users", a(mutual)));
			}
			r.add(j);
		}
		return a(page(r, 100));
	}
	Object friendAdd() throws Exception {
		User u = user(I("uid"));
		if (u.uid == me || u.deleted || u.blocked.contains(me)) throw err(176, "Adding this user to friends is not allowed");
		if (u.friends.contains(me)) return 2;
		Req in = request(u.uid, me);
		if (in != null) {
			db.requests.remove(in);
			u.friends.add(me); self().friends.add(u.uid);
			notify(u.uid, "friend_accepted", 0, 0, me);
			counters(u.uid, 0, name(me));
			return 2;
		}
		if (request(me, u.uid) != null) return 4;
		Req r = new Req(); r.from = me; r.to = u.uid; r.date = now(); r.text = has("text") ? S("text") : null;
		db.requests.add(r);
		notify(u.uid, "follow", 0, 0, me);
		counters(u.uid, 1, name(me));
		return 1;
	}
	Object friendDelete() throws Exception {
		User u = user(I("uid"));
		int code = 0;
		if (u.friends.remove(me) | self().friends.remove(u.uid)) code = 1;
		else if (db.requests.remove(request(u.uid, me))) code = 2;
		else if (db.requests.remove(request(me, u.uid))) code = 3;
		counters(u.uid, 0, name(me)); counters(me, 0, name(u.uid));
		return code;
	}
	Object people() throws Exception {
		String mode = S("mode");
		List<User> all = new ArrayList<>();
		for (User u : matching(S("q"))) {
			boolean in = request(u.uid, me) != null, out = request(me, u.uid) != null, fr = friends(me, u.uid);
			if (mode.equals("incoming") && !in || mode.equals("outgoing") && !out || mode.equals("friends") && !fr) continue;
			all.add(u);
		}
		JSONArray items = new JSONArray();
		for (Object x : page(all, 30)) {
			User u = (User) x;
			int st = friends(me, u.uid) ? 3 : request(me, u.uid) != null ? 1 : request(u.uid, me) != null ? 2 : 0;
			items.put(user(u, "", "nom").put("friend_status", st));
		}
		return o("items", items, "total", all.size(), "has_more", I("offset") + I("count", 30) < all.size());
	}
	Object groupsGet() throws Exception {
		User u = user(I("uid", me));
		if (u.uid != me && u.hideGroups) throw err(260, "Access to the groups list is denied due to the user's privacy settings");
		List<Object> r = new ArrayList<>();
		for (int g : u.groups) if (db.groups.containsKey(g)) r.add(I("extended") == 1 ? group(db.groups.get(g)) : (Object) g);
		return I("extended") == 1 ? cf(r.size(), page(r, 0)) : a(page(r, 0));
	}

	// ---- messages
	Chat chat(int id) throws ApiError {
		Chat c = db.chats.get(id);
		if (c == null || !c.users.contains(me)) throw err(7, "Permission to perform this action is denied: not a member of the chat");
		return c;
	}
	List<Integer> members(int peer) { Chat c = db.chats.get(peer - CHAT); return c == null ? List.of() : c.users; }
	List<Integer> members(Msg x) { return x.peer >= CHAT ? members(x.peer) : x.peer == x.from ? List.of(x.from) : List.of(x.from, x.peer); }
	boolean visible(Msg x) { return x != null && !x.gone.contains(me) && members(x).contains(me); }
	/** The dialog a message belongs to, as seen by uid. */
	static int peerFor(Msg x, int uid) { return x.peer >= CHAT ? x.peer : x.from == uid ? x.peer : x.from; }
	Object send() throws Exception {
		int peer = has("chat_id") ? CHAT + I("chat_id") : I("uid", I("user_id"));
		if (peer >= CHAT) chat(peer - CHAT);
		else { User u = db.users.get(peer); if (u == null || u.deleted || u.blocked.contains(me)) throw err(7, "Permission to perform this action is denied"); }
		Msg x = new Msg();
		x.atts.addAll(attachmentIds(S("attachment") + "," + S("attachments")));
		for (int f : ids("forward_messages")) if (visible(db.msgs.get(f))) x.fwd.add(f);
		if (has("lat") && has("long")) { x.lat = S("lat"); x.lon = S("long"); }
		if (!has("message") && x.atts.isEmpty() && x.fwd.isEmpty() && x.lat == null) throw err(100, "One of the parameters specified was missing or invalid: message is empty");
		x.mid = db.next(); x.from = me; x.peer = peer; x.date = now(); x.body = S("message");
		db.msgs.put(x.mid, x);
		self().hints.merge(peer, 1, Integer::sum);
		for (int u : members(x)) {
			JSONObject extra = o("from", peer >= CHAT ? String.valueOf(me) : null);
			for (int i = 0; i < x.atts.size(); i++) {
				java.util.regex.Matcher m = ATT.matcher(x.atts.get(i)); m.matches();
				extra.put("attach" + (i + 1) + "_type", m.group(1)); extra.put("attach" + (i + 1), m.group(2) + "_" + m.group(3));
			}
			if (x.lat != null) extra.put("geo", x.lat + " " + x.lon);
			if (!x.fwd.isEmpty()) extra.put("fwd", String.valueOf(x.fwd.size()));
			push(u, 4, x.mid, 1 | (u == me ? 2 : 0) | (peer >= CHAT ? 16 : 0), peerFor(x, u), x.date, peer >= CHAT ? db.chats.get(peer - CHAT).title : " ... ", x.body, extra);
		}
		return x.mid;
	}
	JSONObject msg(Msg x) throws Exception {
		JSONObject j = o("mid", x.mid, "id", x.mid, "uid", x.peer >= CHAT ? x.from : peerFor(x, me), "from_id", x.from, "date", x.date,
				"read_state", x.read ? 1 : 0, "out", x.from == me ? 1 : 0, "title", " ... ", "body", x.body);
		JSONArray atts = attachments(x.atts);
		if (atts.length() > 0) j.put("attachments", atts);
		if (x.lat != null) j.put("geo", geo(x.lat, x.lon));
		if (!x.fwd.isEmpty()) j.put("fwd_messages", forwarded(x.fwd, 0));
		Chat c = db.chats.get(x.peer - CHAT);
		if (x.peer >= CHAT && c != null) {
			StringBuilder active = new StringBuilder();
			for (int u : c.users) if (u != me && active.length() < 60) active.append(active.length() > 0 ? "," : "").append(u);
			j.put("chat_id", c.id); j.put("title", c.title); j.put("chat_active", active.toString()); j.put("users_count", c.users.size()); j.put("admin_id", c.admin);
		}
		return j;
	}
	JSONArray forwarded(List<Integer> mids, int depth) throws Exception {
		JSONArray r = new JSONArray();
		for (int id : mids) {
			Msg f = db.msgs.get(id);
			if (f == null) continue;
			JSONObject j = o("uid", f.from, "date", f.date, "body", f.body);
			JSONArray atts = attachments(f.atts);
			if (atts.length() > 0) j.put("attachments", atts);
			if (!f.fwd.isEmpty() && depth < 5) j.put("fwd_messages", forwarded(f.fwd, depth + 1));
			r.put(j);
		}
		return r;
	}
	Object history() throws Exception {
		int peer = I("uid", I("user_id"));
		if (has("chat_id")) peer = CHAT + I("chat_id");
		List<JSONObject> all = new ArrayList<>();
		List<Msg> list = new ArrayList<>(db.msgs.values());
		for (int i = list.size() - 1; i >= 0; i--) { Msg x = list.get(i); if (visible(x) && peerFor(x, me) == peer) all.add(msg(x)); }
		return cf(all.size(), page(all, I("offset"), I("count", 20)));
	}
	Object dialogs() throws Exception {
		Map<Integer, Msg> last = new LinkedHashMap<>();
		List<Msg> list = new ArrayList<>(db.msgs.values());
		for (int i = list.size() - 1; i >= 0; i--) { Msg x = list.get(i); if (visible(x)) last.putIfAbsent(peerFor(x, me), x); }
		List<JSONObject> r = new ArrayList<>();
		int only = has("chat_id") ? CHAT + I("chat_id") : I("uid");
		for (Map.Entry<Integer, Msg> e : last.entrySet()) if (only == 0 || e.getKey() == only) r.add(msg(e.getValue()));
		return cf(r.size(), page(r, I("offset"), I("count", 20)));
	}
	int unreadMessages(int uid) {
		int n = 0;
		for (Msg x : db.msgs.values()) if (!x.read && x.from != uid && !x.gone.contains(uid) && members(x).contains(uid)) n++;
		return n;
	}

	// ---- counters, notifications and long poll
	JSONObject counterObject(int uid) throws Exception {
		int friends = 0, notes = 0;
		for (Req r : db.requests) if (r.to == uid && !r.viewed) friends++;
		User u = db.users.get(uid);
		for (Notif n : db.notifs) if (n.uid == uid && n.id > u.lastViewed) notes++;
		return o("friends", friends, "messages", unreadMessages(uid), "notifications", notes);
	}
	/** Event 80: counters, the other user, their name and 1 for a new incoming friend request. */
	void counters(int uid, int incoming, String who) throws Exception { push(uid, 80, counterObject(uid), me, who, incoming); }
	void notify(int uid, String type, int parent, int feedback, int who) {
		if (uid <= 0 || uid == who) return;
		if (type.startsWith("like_") || type.startsWith("copy_"))
			for (Notif n : db.notifs) if (n.uid == uid && n.type.equals(type) && n.parent == parent) {
				if (!n.who.contains(who)) n.who.add(who);
				n.date = now(); db.notifs.remove(n); db.notifs.add(n); n.id = db.next();
				return;
			}
		Notif n = new Notif();
		n.id = db.next(); n.uid = uid; n.type = type; n.date = now(); n.parent = parent; n.feedback = feedback; n.who.add(who);
		db.notifs.add(n);
	}
	Queue queue(int uid) {
		return queues.computeIfAbsent(uid, k -> { Queue q = new Queue(); q.key = hex(16); return q; });
	}
	void push(int uid, Object... update) {
		Queue q = queue(uid);
		JSONArray a = new JSONArray();
		for (Object x : update) a.put(x);
		q.events.add(new Object[]{++q.ts, a});
		while (q.events.size() > 500) q.events.removeFirst();
		notifyAll();
	}
	/** Called with every authorised request: online from now, event 8 to friends when it starts. */
	void seen(User u) {
		u.seen = System.currentTimeMillis();
		if (!u.on) { u.on = true; for (int f : u.friends) push(f, 8, -u.uid, 0); }
	}
	/** Event 9 to friends of users whose last request is over five minutes old. */
	synchronized void tick() {
		for (User u : db.users.values()) if (u.on && !online(u)) { u.on = false; for (int f : u.friends) push(f, 9, -u.uid, 1); }
		calls.values().removeIf(c -> System.currentTimeMillis() - c.created > 3_600_000);
	}
	/** One long-poll round: waits up to wait seconds for events after ts. */
	synchronized JSONObject poll(String key, int ts, int wait) throws Exception {
		Queue q = null;
		for (Map.Entry<Integer, Queue> e : queues.entrySet()) if (e.getValue().key.equals(key)) { q = e.getValue(); if (db.users.containsKey(e.getKey())) seen(db.users.get(e.getKey())); }
		if (q == null) return o("failed", 2);
		if (ts > q.ts || !q.events.isEmpty() && ts < (Integer) q.events.getFirst()[0] - 1) return o("failed", 1, "ts", q.ts);
		long end = System.currentTimeMillis() + Math.max(0, Math.min(wait, 18)) * 1000L;
		while (q.ts <= ts && queues.containsValue(q) && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
		if (!queues.containsValue(q)) return o("failed", 2);
		JSONArray updates = new JSONArray();
		for (Object[] e : q.events) if ((Integer) e[0] > ts) updates.put(e[1]);
		return o("ts", q.ts, "updates", updates);
	}

	// ---- calls and voice
	Call call() throws ApiError {
		Call c = calls.get(S("id"));
		if (c == null || c.from != me && c.to != me) throw err(15, "Call not found");
		return c;
	}
	JSONObject callState(Call c) throws Exception {
		if ("ringing".equals(c.state) && System.currentTimeMillis() - c.created > 60_000) c.state = "ended";
		int other = c.from == me ? c.to : c.from;
		return o("id", c.id, "state", c.state, "name", name(other), "incoming", c.to == me, "peer", other);
	}
	/** Stores a voice frame of uid; false when the call is not the caller's or has ended. */
	synchronized boolean voiceIn(int uid, String id, int seq, byte[] frame) {
		Call c = calls.get(id);
		if (c == null || c.from != uid && c.to != uid || "ended".equals(c.state)) return false;
		TreeMap<Integer, byte[]> f = c.frames.computeIfAbsent(uid, k -> new TreeMap<>());
		f.put(seq, frame);
		while (f.size() > 100) f.pollFirstEntry();
		notifyAll();
		return true;
	}
	/** The other party's frames after seq as [seq][count][bytes]..., waiting up to 2 s; null when not allowed. */
	synchronized byte[] voiceOut(int uid, String id, int after) throws Exception {
		Call c = calls.get(id);
		if (c == null || c.from != uid && c.to != uid || "ended".equals(c.state)) return null;
		int other = c.from == uid ? c.to : c.from;
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end && (c.frames.get(other) == null || c.frames.get(other).higherKey(after) == null)) wait(Math.max(1, end - System.currentTimeMillis()));
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		TreeMap<Integer, byte[]> f = c.frames.get(other);
		if (f != null) for (Map.Entry<Integer, byte[]> e : f.tailMap(after, false).entrySet()) {
			if (b.size() > 16000) break;
			out.writeInt(e.getKey()); out.writeInt(e.getValue().length); out.write(e.getValue());
		}
		return b.toByteArray();
	}
}
