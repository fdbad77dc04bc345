// The API server's stand-in: its data store (own code written from the app's calls).
package apistub;

import java.io.Serializable;
import java.util.*;

/** Everything the stand-in keeps; serialised as a whole to the optional data file. */
final class Db implements Serializable {
	private static final long serialVersionUID = 1L;
	int seq = 0;
	final String secret = Base.hex(16);
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> tokens = new HashMap<>();
	final Map<String, Pending> signups = new HashMap<>();
	final List<Req> requests = new ArrayList<>();
	final Map<Integer, Group> groups = new LinkedHashMap<>();
	final Map<Integer, Chat> chats = new LinkedHashMap<>();
	final Map<Integer, Msg> msgs = new LinkedHashMap<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	final Map<Integer, Comment> comments = new LinkedHashMap<>();
	final Map<Integer, Photo> photos = new LinkedHashMap<>();
	final Map<Integer, Album> albums = new LinkedHashMap<>();
	final Map<Integer, Video> videos = new LinkedHashMap<>();
	final Map<Integer, Audio> audios = new LinkedHashMap<>();
	final Map<Integer, Doc> docs = new LinkedHashMap<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Note> notes = new LinkedHashMap<>();
	final Map<Integer, Page> pages = new LinkedHashMap<>();
	final List<Notif> notifs = new ArrayList<>();
	final Map<String, byte[]> blobs = new HashMap<>();
	final Map<String, Upload> uploads = new HashMap<>();
	final Map<Integer, String> cities = new TreeMap<>(), countries = new TreeMap<>();
	final Map<String, List<String>> releases = new HashMap<>();
	final Set<String> devices = new HashSet<>();

	int next() { return ++seq; }

	static final class User implements Serializable {
		int uid, sex, city, country, relation, graduation, timezone, photo, lastViewed;
		String first, last, phone, login, pass, salt, secret, bdate = "", activity = "", mobile = "", home = "", university = "", faculty = "";
		final Map<String, String[]> cases = new HashMap<>();
		final Set<Integer> friends = new LinkedHashSet<>(), blocked = new HashSet<>(), groups = new LinkedHashSet<>();
		final Map<Integer, Integer> hints = new HashMap<>();
		boolean deleted, hideGroups;
		long seen; transient boolean on;
		/** A block on the account: reason and until (unix time, 0 for good); null when none. */
		String banReason; long banUntil;
	}
	static final class Pending implements Serializable { String phone, first, last, sid, code; int sex; long sent; }
	static final class Req implements Serializable { int from, to, date; String text; boolean viewed; }
	static final class Group implements Serializable {
		int gid, closed, photo; String name, type;
		final Set<Integer> admins = new HashSet<>(), members = new LinkedHashSet<>(), asked = new LinkedHashSet<>();
	}
	static final class Chat implements Serializable { int id, admin; String title; final List<Integer> users = new ArrayList<>(); }
	static final class Msg implements Serializable {
		int mid, from, peer, date; boolean read; String body, lat, lon;
		final List<String> atts = new ArrayList<>(); final List<Integer> fwd = new ArrayList<>(); final Set<Integer> gone = new HashSet<>();
	}
	static final class Post implements Serializable {
		int id, owner, from, date, copyOwner, copyPost, signer; String text, lat, lon, copyText = "";
		final List<String> atts = new ArrayList<>(); final Set<Integer> likes = new LinkedHashSet<>(), reposts = new LinkedHashSet<>(), views = new HashSet<>();
	}
	/** kind: post, photo, video, topic; parent is the id of that item. */
	static final class Comment implements Serializable {
		int cid, owner, parent, from, date, replyTo; String kind, text; final Set<Integer> likes = new LinkedHashSet<>();
	}
	static final class Photo implements Serializable {
		int pid, aid, owner, by, date, w, h; String text = "", blob;
		final Set<Integer> likes = new LinkedHashSet<>(); final List<Tag> tags = new ArrayList<>();
	}
	static final class Tag implements Serializable { int id, uid, by; String name; double x, y, x2, y2; }
	static final class Album implements Serializable { int aid, owner, created, updated, privacy, thumb = -1; String title, descr, kind = "photo"; }
	static final class Video implements Serializable {
		int vid, owner, date, duration, album; String title, descr, file; final Set<Integer> views = new HashSet<>(), likes = new LinkedHashSet<>(), tags = new LinkedHashSet<>();
	}
	static final class Audio implements Serializable { int aid, owner, duration, album; String artist, title, blob; }
	static final class Doc implements Serializable { int did, owner, size, date; String title, ext, blob; }
	static final class Topic implements Serializable { int tid, gid, by, date, updated, updatedBy; boolean closed, fixed; String title; }
	static final class Note implements Serializable { int nid, owner, date; String title, text; }
	static final class Page implements Serializable { int pid, owner; boolean global; String title, html; }
	/** One feedback item for uid; parent and feedback point into posts, photos, videos, comments. */
	static final class Notif implements Serializable {
		int id, uid, date, parent, feedback; String type; final List<Integer> who = new ArrayList<>();
	}
	/** A one-time upload key, then the uploaded file waiting for its save call. */
	static final class Upload implements Serializable { String kind, blob, name, hash; int uid, target; }
}
