// The API server's stand-in: HTTPS server, endpoints and test hooks (own code written from the app's calls).
package apistub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import apistub.Db.*;

/**
 * Serves the API over HTTPS on localhost: POST /method/NAME (form, access_token first), the
 * long poll at /im, uploads at /upload/KIND-KEY, files at /media/ and /video/files/, voice frames
 * at /voice/ID/frames, the update policy at /app/update and packages at /downloads/.
 * Run: java -cp CLASSPATH apistub.ApiServer PORT [DATA_FILE]
 */
public final class ApiServer {
	private static final char[] PASS = "changeit".toCharArray();
	private static KeyStore keys;
	private final HttpsServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "apistub"); t.setDaemon(true); return t; });
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "apistub-tick"); t.setDaemon(true); return t; });
	private final Api api;
	private final File data;

	private ApiServer(int port, File data) throws Exception {
		this.data = data;
		Db db = new Db();
		if (data != null && data.length() > 0) try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(data))) { db = (Db) in.readObject(); }
		catch (InvalidClassException e) { System.err.println("[apistub] " + data + " was written by another version; starting empty"); }
		api = new Api(db);
		// BouncyCastle's JSSE with BouncyCastle crypto: the JDK engine fails when another provider
		// (Conscrypt under Robolectric) comes first.
		Provider jsse = jsse();
		SSLContext tls = SSLContext.getInstance("TLS", jsse);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", jsse);
		kmf.init(keys(), PASS);
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			public void configure(HttpsParameters hp) {
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				sp.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
				hp.setSSLParameters(sp);
			}
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		timer.scheduleAtFixedRate(api::tick, 15, 15, TimeUnit.SECONDS);
	}

	// ---- starting, trust and hooks for runs and tests
	public static ApiServer start(int port) throws Exception { return new ApiServer(port, null); }
	/** data: a file the store is kept in between runs (created when missing), or null. */
	public static ApiServer start(int port, File data) throws Exception { return new ApiServer(port, data); }
	public int port() { return server.getAddress().getPort(); }
	public String baseUrl() { return "https://localhost:" + port(); }
	public void stop() { server.stop(0); timer.shutdownNow(); pool.shutdownNow(); }

	public static File tlsDir() { return new File(System.getProperty("apistub.tls", System.getProperty("java.io.tmpdir") + "/apistub-tls")); }
	/** PEM of the local CA that issued the localhost certificate. */
	public static File caFile() throws Exception { keys(); return new File(tlsDir(), "ca.pem"); }
	/** PKCS12 trust store holding only the local CA; its password is trustStorePassword(). */
	public static File trustStore() throws Exception { keys(); return new File(tlsDir(), "trust.p12"); }
	public static String trustStorePassword() { return new String(PASS); }
	/** Makes the JVM's default trust (javax.net.ssl.trustStore) the local CA, as a run under test needs. */
	public static void trustByDefault() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", trustStore().getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// A default trust manager from another provider (Conscrypt) ignores those properties: use the JDK's.
		if (!"SunJSSE".equals(TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).getProvider().getName()))
			Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
	}
	/** The confirmation code last sent to phone by auth.signup (also printed to stdout). */
	public String lastCode(String phone) { synchronized (api) { return api.lastCodes.get(Social.phone(phone)); } }
	public int addUser(String phone, String password, String first, String last, int sex) throws Exception {
		synchronized (api) { int uid = api.newUser(phone, password, first, last, sex).uid; save(); return uid; }
	}
	/** A new access token for uid, as auth.login would give. */
	public String token(int uid) {
		synchronized (api) { String t = Base.hex(20); api.db.tokens.put(t, uid); save(); return t; }
	}
	/** Ends every login of uid, as the server does when it invalidates them; a held long poll answers at once. */
	public void revoke(int uid) { synchronized (api) { api.db.tokens.values().removeIf(u -> u == uid); api.queues.remove(uid); api.notifyAll(); save(); } }
	/** type: group, event or page; closed: 0 open, 1 closed, 2 private. The admin is also a member. */
	public int addGroup(String name, String type, int closed, int admin) {
		synchronized (api) {
			Group g = new Group();
			g.gid = api.db.next(); g.name = name; g.type = type; g.closed = closed; g.admins.add(admin); g.members.add(admin);
			api.db.groups.put(g.gid, g);
			User u = api.db.users.get(admin);
			if (u != null) u.groups.add(g.gid);
			save();
			return g.gid;
		}
	}
	/** A multi-user chat; its peer id is 2000000000 + the returned id. */
	public int addChat(String title, int admin, int... users) {
		synchronized (api) {
			Chat c = new Chat();
			c.id = api.db.chats.size() + 1; c.title = title; c.admin = admin; c.users.add(admin);
			for (int u : users) if (!c.users.contains(u)) c.users.add(u);
			api.db.chats.put(c.id, c);
			save();
			return c.id;
		}
	}
	/**
	 * Profile fields no app call sets: city, country, bdate, relation, activity, mobile_phone,
	 * home_phone, university_name, faculty_name, graduation, timezone, deleted, hide_groups,
	 * blocked [uids], cases {gen|dat|ins|acc|abl: [first, last]}.
	 */
	public void profile(int uid, String json) throws Exception {
		synchronized (api) {
			User u = api.user(uid);
			JSONObject j = new JSONObject(json);
			u.city = j.optInt("city", u.city); u.country = j.optInt("country", u.country); u.bdate = j.optString("bdate", u.bdate);
			u.relation = j.optInt("relation", u.relation); u.activity = j.optString("activity", u.activity);
			u.mobile = j.optString("mobile_phone", u.mobile); u.home = j.optString("home_phone", u.home);
			u.university = j.optString("university_name", u.university); u.faculty = j.optString("faculty_name", u.faculty);
			u.graduation = j.optInt("graduation", u.graduation); u.timezone = j.optInt("timezone", u.timezone);
			u.deleted = j.optBoolean("deleted", u.deleted); u.hideGroups = j.optBoolean("hide_groups", u.hideGroups);
			JSONArray b = j.optJSONArray("blocked");
			for (int i = 0; b != null && i < b.length(); i++) u.blocked.add(b.getInt(i));
			JSONObject c = j.optJSONObject("cases");
			if (c != null) for (Iterator<?> it = c.keys(); it.hasNext(); ) {
				String k = (String) it.next();
				u.cases.put(k, new String[]{c.getJSONArray(k).getString(0), c.getJSONArray(k).getString(1)});
			}
			save();
		}
	}
	/** Makes uid's last request five minutes old, as if idle; the friends hear of it (event 9) at once. */
	public void idle(int uid) { synchronized (api) { api.db.users.get(uid).seen = 0; api.tick(); } }
	/** kind: city or country. */
	public void place(String kind, int id, String name) { synchronized (api) { (kind.equals("city") ? api.db.cities : api.db.countries).put(id, name); save(); } }
	/** Adds a release policy (enabled, version_code, version_name, notes, url, minimum_version_code...) to channel. */
	public void release(String channel, String policy) { synchronized (api) { api.db.releases.computeIfAbsent(channel, k -> new ArrayList<>()).add(policy); save(); } }
	/** Drops every release policy of channel. */
	public void noReleases(String channel) { synchronized (api) { api.db.releases.remove(channel); save(); } }
	/** Blocks uid's account until (unix time, 0 for good) for reason; a null reason lifts the block. */
	public void ban(int uid, String reason, long until) throws Exception { synchronized (api) { User u = api.user(uid); u.banReason = reason; u.banUntil = until; save(); } }
	/** The package served at /downloads/meldatia-CHANNEL.apk. */
	public void apk(String channel, byte[] apk) { synchronized (api) { api.db.blobs.put("apk-" + channel, apk); save(); } }
	/** Calls a method as the holder of token, as a POST would; returns the JSON reply. */
	public String call(String token, String method, String... pairs) throws Exception {
		Map<String, String> p = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2) p.put(pairs[i], pairs[i + 1]);
		return method(method, token, p, baseUrl(), null, null).toString();
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("[apistub] API stand-in at " + s.baseUrl() + (s.data != null ? ", data " + s.data : "")
				+ "\n[apistub] CA " + caFile() + ", trust store " + trustStore() + " (PKCS12, password " + trustStorePassword() + ")");
		Thread.currentThread().join();
	}

	private static Provider jsse;
	private static final java.util.logging.Logger QUIET = java.util.logging.Logger.getLogger("org.bouncycastle.jsse");
	private static synchronized Provider jsse() {
		QUIET.setLevel(java.util.logging.Level.SEVERE);
		if (jsse == null) jsse = new org.bouncycastle.jsse.provider.BouncyCastleJsseProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		return jsse;
	}

	// ---- TLS material: one local CA and a localhost certificate, shared by every run on this machine
	static synchronized KeyStore keys() throws Exception {
		if (keys != null) return keys;
		File dir = tlsDir(), file = new File(dir, "server.p12");
		dir.mkdirs();
		KeyStore ks = load(file);
		if (ks == null) {
			File tmp = File.createTempFile("server", ".p12", dir);
			try (OutputStream out = new FileOutputStream(tmp)) { generate().store(out, PASS); }
			file.delete();
			try { Files.createLink(file.toPath(), tmp.toPath()); } catch (FileAlreadyExistsException raced) { }
			tmp.delete();
			ks = load(file);
		}
		X509Certificate ca = (X509Certificate) ks.getCertificateChain("server")[1];
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("apistub-ca", ca);
		File t = File.createTempFile("trust", ".p12", dir), pem = File.createTempFile("capem", ".pem", dir);
		try (OutputStream out = new FileOutputStream(t)) { trust.store(out, PASS); }
		Files.writeString(pem.toPath(), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		Files.move(t.toPath(), new File(dir, "trust.p12").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		Files.move(pem.toPath(), new File(dir, "ca.pem").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return keys = ks;
	}
	/** The stored key store, or null when missing, unreadable or expiring within a day. */
	private static KeyStore load(File f) {
		try (InputStream in = new FileInputStream(f)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASS);
			for (Certificate c : ks.getCertificateChain("server")) ((X509Certificate) c).checkValidity(new Date(System.currentTimeMillis() + 86_400_000L));
			return ks;
		} catch (Exception e) { return null; }
	}
	private static KeyStore generate() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair ca = g.generateKeyPair(), leaf = g.generateKeyPair();
		X500Name caName = new X500Name("CN=API stand-in local CA");
		Date from = new Date(System.currentTimeMillis() - 86_400_000L), to = new Date(System.currentTimeMillis() + 3650L * 86_400_000L);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		JcaX509v3CertificateBuilder c = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(System.currentTimeMillis()), from, to, caName, ca.getPublic());
		c.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		c.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		c.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(ca.getPublic()));
		X509Certificate caCert = new JcaX509CertificateConverter().getCertificate(c.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		JcaX509v3CertificateBuilder l = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(System.currentTimeMillis() + 1), from, to, new X500Name("CN=localhost"), leaf.getPublic());
		l.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		l.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		l.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		l.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
		l.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
		X509Certificate leafCert = new JcaX509CertificateConverter().getCertificate(l.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", leaf.getPrivate(), PASS, new Certificate[]{leafCert, caCert});
		return ks;
	}

	// ---- HTTP
	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath(), host = ex.getRequestHeaders().getFirst("Host");
			String base = "https://" + (host == null ? "localhost:" + port() : host);
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (path.startsWith("/method/")) {
				if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
				String token = q.remove("access_token");
				q.remove("method");
				Headers h = ex.getRequestHeaders();
				send(ex, 200, "application/json; charset=utf-8", method(path.substring(8), token, q, base, h.getFirst("X-MeldaTia-VersionCode"), h.getFirst("X-MeldaTia-Channel")).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/im")) {
				send(ex, 200, "application/json", api.poll(String.valueOf(q.get("key")), num(q.get("ts")), num(q.get("wait"))).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/upload/") && ex.getRequestMethod().equals("POST")) {
				upload(ex, path.substring(8), body, type);
			} else if (path.startsWith("/media/") || path.matches("/video/files/[0-9a-f]{64}\\.mp4") || path.matches("/downloads/meldatia-\\w+\\.apk")) {
				String name = path.startsWith("/media/") ? path.substring(7) : path.startsWith("/video/") ? "v/" + path.substring(13, 77) : "apk-" + path.replaceAll(".*meldatia-|\\.apk", "");
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				byte[] b;
				boolean denied;
				synchronized (api) {
					denied = path.startsWith("/media/") && auth != null && !api.db.tokens.containsKey(auth.replaceFirst("^Bearer ", ""));
					b = name.equals("camera.gif") ? placeholder() : api.db.blobs.get(name);
				}
				if (denied) send(ex, 401, "text/plain", "bad token".getBytes());
				else if (b == null) send(ex, 404, "text/plain", "not found".getBytes());
				else bytes(ex, b, name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp3") ? "audio/mpeg"
						: name.startsWith("v/") ? "video/mp4" : name.startsWith("apk-") ? "application/vnd.android.package-archive" : "application/octet-stream");
			} else if (path.matches("/voice/\\w+/frames")) {
				String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""), call = path.split("/")[2];
				Integer uid;
				synchronized (api) { uid = api.db.tokens.get(auth); }
				if (uid == null) send(ex, 401, "text/plain", new byte[0]);
				else if (ex.getRequestMethod().equals("POST")) send(ex, api.voiceIn(uid, call, num(q.get("sequence")), body) ? 200 : 410, "text/plain", new byte[0]);
				else { byte[] b = api.voiceOut(uid, call, q.containsKey("after") ? num(q.get("after")) : -1); send(ex, b == null ? 410 : 200, "application/octet-stream", b == null ? new byte[0] : b); }
			} else if (path.equals("/app/update")) {
				JSONObject r;
				synchronized (api) { r = release(String.valueOf(q.get("channel")), q.containsKey("version") ? num(q.get("version")) : -1, base); }
				send(ex, 200, "application/json", (r == null ? new JSONObject().put("enabled", false) : r).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/maps/static")) {
				bytes(ex, map(q), "image/png");
			} else if (path.equals("/health")) {
				send(ex, 200, "application/json", "{\"ok\":true,\"service\":\"vk-legacy-api\"}".getBytes());
			} else send(ex, 404, "text/plain", "not found".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			try { send(ex, 500, "text/plain", String.valueOf(e).getBytes()); } catch (IOException ignored) { }
		} finally { ex.close(); }
	}

	/** One API call in the wire format: {"response":...} or {"error":{error_code, error_msg}}. */
	private JSONObject method(String name, String token, Map<String, String> params, String base, String version, String channel) throws Exception {
		synchronized (api) {
			JSONObject r = new JSONObject();
			try {
				Object v = api.request(name, token, params, base);
				r.put("response", v == null ? JSONObject.NULL : v);
				if (api.executeErrors.length() > 0) r.put("execute_errors", api.executeErrors);
			} catch (Base.ApiError e) {
				JSONArray echo = new JSONArray();
				for (Map.Entry<String, String> p : params.entrySet()) if (!p.getKey().equals("password")) echo.put(new JSONObject().put("key", p.getKey()).put("value", p.getValue()));
				echo.put(new JSONObject().put("key", "method").put("value", name));
				r.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()).put("request_params", echo));
			} catch (Exception e) {
				e.printStackTrace();
				r.put("error", new JSONObject().put("error_code", 10).put("error_msg", "Internal server error: " + e));
			}
			User me = api.db.users.get(api.db.tokens.get(String.valueOf(token)));
			// Every reply to a blocked account carries the block, until it runs out.
			if (me != null && me.banReason != null && (me.banUntil == 0 || me.banUntil > System.currentTimeMillis() / 1000))
				r.put("ban", new JSONObject().put("reason", me.banReason).put("until", me.banUntil));
			JSONObject policy = version == null ? null : release(channel == null ? "public" : channel, -1, base);
			if (policy != null && policy.optBoolean("enabled") && policy.optInt("minimum_version_code") > num(version)) { r.put("update_required", true); r.put("update", policy); }
			save();
			return r;
		}
	}

	/** The release of channel with version_code version, or the newest one for -1; null if none. */
	private JSONObject release(String channel, int version, String base) throws Exception {
		JSONObject best = null;
		for (String s : api.db.releases.getOrDefault(channel, List.of())) {
			JSONObject j = new JSONObject(s);
			if (version >= 0 ? j.optInt("version_code") == version : best == null || j.optInt("version_code") >= best.optInt("version_code")) best = j;
		}
		if (best != null && !best.has("url") && api.db.blobs.containsKey("apk-" + channel)) best.put("url", base + "/downloads/meldatia-" + channel + ".apk");
		return best;
	}

	/** Takes the file of a one-time upload address and answers the keys its save call needs. */
	private void upload(HttpExchange ex, String name, byte[] body, String type) throws Exception {
		String kind = name.replaceAll("-.*", ""), key = name.replaceAll("^[^-]*-", ""), file = kind + ".bin";
		if (type.startsWith("multipart/form-data")) {
			String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delim, 0), head = at < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(), at);
			int end = head < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), head + 4);
			if (end < 0) { send(ex, 400, "application/json", "{\"error\":\"bad multipart body\",\"detail\":\"bad multipart body\"}".getBytes()); return; }
			String headers = new String(body, at, head - at, StandardCharsets.UTF_8);
			if (headers.contains("filename=\"")) file = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
			body = Arrays.copyOfRange(body, head + 4, end);
		}
		JSONObject r;
		synchronized (api) {
			Upload up = api.db.uploads.get(key);
			if (up == null || up.blob != null || !kind.equals(Set.of("doc", "audio", "video").contains(up.kind) ? up.kind : "photo")) {
				send(ex, 403, "application/json", "{\"error\":\"invalid upload address\",\"detail\":\"Invalid upload address\"}".getBytes());
				return;
			}
			String ext = file.contains(".") ? file.substring(file.lastIndexOf('.')).toLowerCase().replaceAll("[^.a-z0-9]", "") : "";
			if (kind.equals("photo")) ext = body.length > 3 && body[1] == 'P' && body[2] == 'N' ? ".png" : ".jpg";
			if (kind.equals("audio")) ext = ".mp3";
			up.blob = kind.charAt(0) + String.valueOf(api.db.next()) + ext;
			up.name = file;
			up.hash = Base.sha256(api.db.secret + up.blob + up.uid).substring(0, 20);
			if (kind.equals("video")) {
				String hex = Base.sha256hex(body);
				Video v = api.db.videos.get(up.target);
				api.db.uploads.remove(key);
				if (v == null) { send(ex, 404, "application/json", "{\"detail\":\"The video was deleted\"}".getBytes()); return; }
				api.db.blobs.put("v/" + hex, body);
				v.file = hex;
				r = new JSONObject().put("video_id", v.vid).put("size", body.length);
			} else {
				api.db.blobs.put(up.blob, body);
				r = new JSONObject().put("server", 1).put("hash", up.hash);
				if (kind.equals("doc")) r = new JSONObject().put("file", up.blob + ":" + up.hash);
				else r.put(kind.equals("audio") ? "audio" : up.kind.equals("album") ? "photos_list" : "photo", up.blob);
				if (up.kind.equals("album")) r.put("aid", up.target);
			}
			save();
		}
		send(ex, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void save() {
		if (data == null) return;
		try {
			File tmp = new File(data.getPath() + ".tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) { out.writeObject(api.db); }
			Files.move(tmp.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) { e.printStackTrace(); }
	}

	// ---- small helpers
	private static Map<String, String> form(String s) {
		Map<String, String> r = new LinkedHashMap<>();
		if (s != null) for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			r.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return r;
	}
	private static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, ex.getRequestMethod().equals("HEAD") ? -1 : b.length == 0 ? -1 : b.length);
		if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(b);
	}
	/** A whole file, or the part a "Range: bytes=N-[M]" header asks for. */
	private static void bytes(HttpExchange ex, byte[] b, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.matches("bytes=\\d+-\\d*")) { send(ex, 200, type, b); return; }
		String[] r = range.substring(6).split("-", -1);
		long start = Long.parseLong(r[0]), end = r[1].isEmpty() ? b.length - 1 : Math.min(b.length - 1, Long.parseLong(r[1]));
		if (start >= b.length || end < start) { ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length); send(ex, 416, type, new byte[0]); return; }
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
		send(ex, 206, type, Arrays.copyOfRange(b, (int) start, (int) end + 1));
	}
	private static byte[] placeholder;
	/** The picture given to users, groups, albums and videos that have none: a grey square, a GIF as the app tells a default avatar by that. */
	private static synchronized byte[] placeholder() throws IOException {
		if (placeholder == null) {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) img.setRGB(x, y, (x - 50) * (x - 50) + (y - 40) * (y - 40) < 400 || y > 70 && Math.abs(x - 50) < y - 50 ? 0xb0b8c4 : 0xdde3ea);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "gif", out);
			placeholder = out.toByteArray();
		}
		return placeholder;
	}
	/** A map picture around center=lat,lon: streets on the Web-Mercator grid of zoom, a marker in the middle. */
	private static byte[] map(Map<String, String> q) throws IOException {
		String[] c = q.getOrDefault("center", "0,0").split(","), size = q.getOrDefault("size", "300x180").split("x");
		int scale = Math.max(1, Math.min(2, num(q.get("scale")))), zoom = Math.max(1, Math.min(20, q.containsKey("zoom") ? num(q.get("zoom")) : 15));
		int w = Math.max(1, Math.min(640, num(size[0]))) * scale, h = Math.max(1, Math.min(640, size.length > 1 ? num(size[1]) : 1)) * scale, step = 64 * scale;
		double lat = Math.toRadians(Math.max(-85, Math.min(85, Double.parseDouble(c[0])))), world = 256 * scale * Math.pow(2, zoom);
		long x0 = (long) ((Double.parseDouble(c.length > 1 ? c[1] : "0") + 180) / 360 * world) - w / 2;
		long y0 = (long) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world) - h / 2;
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Roads are a plain grid, with a line every 64 pixels (times scale) on the Web-Mercator
		// pixel grid. The marker is a fixed red disc of radius 6 (times scale) at the center. So
		// the picture shows no real streets or places, unlike a real static-map service, which
		// draws them from map data.
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			int dx = x - w / 2, dy = y - h / 2;
			boolean pin = dx * dx + dy * dy < 36 * scale * scale, road = Math.floorMod(x0 + x, step) < 3 * scale || Math.floorMod(y0 + y, step) < 3 * scale;
			img.setRGB(x, y, pin ? 0xd03030 : road ? 0xffffff : 0xeae6df);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
	/** Width and height of an image, or 0, 0 when it cannot be read. */
	static int[] imageSize(byte[] b) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
			Iterator<ImageReader> it = ImageIO.getImageReaders(in);
			if (it.hasNext()) { ImageReader r = it.next(); r.setInput(in); return new int[]{r.getWidth(0), r.getHeight(0)}; }
		} catch (Exception ignored) { }
		return new int[]{0, 0};
	}
	private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	/** Seconds of an MPEG-1 layer III file from its first frame's bit rate; 0 if it is not one. */
	static int duration(byte[] b) {
		int i = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f);
		for (; i + 2 < b.length && i < 65536 + 10; i++)
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xfe) == 0xfa) {
				int idx = (b[i + 2] & 0xf0) >> 4;
				if (idx > 0 && idx < 15) return (int) ((b.length - i) * 8L / (MP3_KBPS[idx] * 1000L));
			}
		return 0;
	}
}
