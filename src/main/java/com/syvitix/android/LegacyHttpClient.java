/*
 * Builds and caches the app's Apache HttpClient instances, whose https connections all run a
 * Bouncy Castle TLS 1.2 handshake checked against a trust store of platform roots plus root
 * certificates bundled as assets. create must build the shared client and the trust manager first;
 * the upload, voice and call-control clients copy its https Scheme, so they share one
 * SecureFactory and its cache of verified chains. Connections to regional-api.example on port 443
 * are routed by the pool's operator and SecureFactory over a relay, a fixed local-subnet address
 * or plain DNS, depending on LegacyRegion and the lanVerified flag. networkChanged drops every
 * cached client so that the next create call builds a fresh one.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.ServerName;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

public final class LegacyHttpClient {
  /**
   * Each client is built lazily under the class lock, returned on later calls, and cleared
   * together with the others in networkChanged.
   */
  private static DefaultHttpClient sharedClient, uploadClient, voiceClient, callControlClient;
  /**
   * Built once by trust(Context) and then reused by every SecureFactory, including the ones
   * probeRegion creates.
   */
  private static X509TrustManager trust;
  /**
   * Set by probeRegion after a local-subnet attempt, and cleared by networkChanged and by home
   * when a local connect fails; home reads it from pool threads, which is why it is volatile.
   */
  static volatile boolean lanVerified;

  private static void identity(final Context context, DefaultHttpClient client) {
    String v;
    // If the package lookup fails for any reason, the header value falls back to "0".
    try { v = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode); } catch (Exception ignored) { v = "0"; }
    final String version = v, channel = LegacyBackgroundService.test(context) ? "test" : "public";
    client.addRequestInterceptor(new HttpRequestInterceptor() { public void process(HttpRequest request, HttpContext c) throws HttpException, IOException {
      try {
        // The request-line URI may be relative; in that case the host, scheme and port come from
        // the target host stored in the execution context.
        URI base = new URI(ServerConfig.getBaseUrl(context)), target = new URI(request.getRequestLine().getUri());
        HttpHost host = (HttpHost)c.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        String actual = target.getHost() != null ? target.getHost() : host.getHostName(), scheme = target.getScheme() != null ? target.getScheme() : host.getSchemeName();
        int actualPort = target.getHost() != null ? target.getPort() : host.getPort();
        boolean trusted = "https".equalsIgnoreCase(scheme) && base.getHost().equalsIgnoreCase(actual) && (actualPort < 0 ? 443 : actualPort) == (base.getPort() >= 0 ? base.getPort() : 443);
        if (trusted) {
          request.setHeader("X-MeldaTia-VersionCode", version);
          request.setHeader("X-MeldaTia-Channel", channel);
        } else {
          request.removeHeaders("X-MeldaTia-VersionCode");
          request.removeHeaders("X-MeldaTia-Channel");
        }
      } catch (Exception ignored) { }
    } });
  }

  /**
   * Registers a provider that maps SHA256/384/512withECDSA to the LegacyECDSA inner classes. It
   * then builds an in-memory key store holding every accepted issuer of the platform trust
   * managers plus five root certificates read from assets. It returns the first X509TrustManager
   * produced over that store. The method is synchronized and cached, so the provider is added once
   * per process. A missing asset makes it throw.
   */
  private static synchronized X509TrustManager trust(Context context) throws Exception {
    if (trust != null) return trust;
    Provider ec = new Provider("MeldaTiaEC", 1.0, "ECDSA certificate verification for legacy Android") {};
    String[] lengths = {"256", "384", "512"};
    for (int i = 0; i < lengths.length; i++) {
      String name = "SHA" + lengths[i] + "withECDSA";
      ec.put("Signature." + name, "com.syvitix.android.LegacyECDSA$SHA" + lengths[i]);
      // The alias suffix is i+2, so SHA256 maps to ...4.3.2, SHA384 to ...4.3.3 and SHA512 to
      // ...4.3.4; the OID.-prefixed form covers lookups that use that spelling.
      ec.put("Alg.Alias.Signature.1.2.840.10045.4.3." + (i + 2), name);
      ec.put("Alg.Alias.Signature.OID.1.2.840.10045.4.3." + (i + 2), name);
    }
    // addProvider places the provider last in preference order, so a lookup without a provider
    // name picks these classes only when no earlier provider supplies the algorithm.
    Security.addProvider(ec);
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with a null stream initialises an empty store; setCertificateEntry would fail on an
    // unloaded one.
    store.load(null, null);
    TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    system.init((KeyStore)null);
    int index = 0;
    for (TrustManager manager : system.getTrustManagers()) if (manager instanceof X509TrustManager) {
      // The platform issuers get sequential aliases system-0, system-1 and so on, in the order the
      // trust managers return them.
      for (X509Certificate issuer : ((X509TrustManager)manager).getAcceptedIssuers()) store.setCertificateEntry("system-" + (index++), issuer);
    }
    InputStream der = context.getAssets().open("isrgrootx1.der");
    try {
      store.setCertificateEntry("isrg-root-x1", CertificateFactory.getInstance("X.509").generateCertificate(der));
    } finally { der.close(); }
    for (int revision = 1; revision <= 4; revision++) {
      InputStream googleRoot = context.getAssets().open("gts-root-r" + revision + ".der");
      try {
        store.setCertificateEntry("gts-root-" + revision, CertificateFactory.getInstance("X.509").generateCertificate(googleRoot));
      } finally { googleRoot.close(); }
    }
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    for (TrustManager manager : factory.getTrustManagers()) if (manager instanceof X509TrustManager) { trust = (X509TrustManager)manager; return trust; }
    throw new GeneralSecurityException("No X509 trust manager");
  }

  /**
   * Calls LegacyRegion.probe on every call, then returns the shared client, building it on first
   * use. On reuse it first closes expired connections and those idle for 3 seconds or more. Any
   * failure while building the trust store or registry is rethrown as IllegalStateException.
   */
  public static synchronized DefaultHttpClient create(Context context) {
    LegacyRegion.probe(context);
    try {
      if (sharedClient != null) {
        sharedClient.getConnectionManager().closeExpiredConnections();
        sharedClient.getConnectionManager().closeIdleConnections(3, TimeUnit.SECONDS);
        return sharedClient;
      }
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      // This Scheme, with its single SecureFactory, is the one the other clients copy through
      // getSchemeRegistry.
      registry.register(new Scheme("https", new SecureFactory(trust(context)), 443));

      HttpParams params = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(params, 10_000);
      HttpConnectionParams.setSoTimeout(params, 20_000);
      // Bound the wait for a free pooled socket.
      ConnManagerParams.setTimeout(params, 30_000L);
      // The pool allows at most 8 sockets in total and 6 per route.
      ConnManagerParams.setMaxTotalConnections(params, 8);
      ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(6));
      sharedClient = new DefaultHttpClient(new RegionalPool(params, registry), params);
      // The identity interceptor is added before the bearer one, so both header rules apply to
      // each request in that order.
      identity(context.getApplicationContext(), sharedClient);
      final Context appContext = context.getApplicationContext();
      // Repeats the identity host/port/https test. It adds a bearer token only for paths under
      // /media/ and only when the token is non-empty. On the trusted host with any other path, an
      // existing Authorization header is left as it is. Any other host, or any exception in the
      // check, removes the header.
      sharedClient.addRequestInterceptor(new HttpRequestInterceptor() {
        public void process(HttpRequest request, HttpContext c) throws HttpException, IOException {
          try {
            URI baseUri = new URI(ServerConfig.getBaseUrl(appContext));
            HttpHost host = (HttpHost)c.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            URI target = new URI(request.getRequestLine().getUri());
            String actualHost = target.getHost()!=null ? target.getHost() : host.getHostName();
            String scheme = target.getScheme()!=null ? target.getScheme() : host.getSchemeName();
            int port = target.getHost()!=null ? target.getPort() : host.getPort();
            port = port < 0 ? 443 : port;
            int basePort = baseUri.getPort() < 0 ? 443 : baseUri.getPort();
            boolean secureTrustedHost = "https".equalsIgnoreCase(scheme) && baseUri.getHost().equalsIgnoreCase(actualHost) && port==basePort;
            // The token is read by reflection from the static field accessToken of Global; a null
            // or empty value means no header is set.
            String token = (String)Class.forName("com.syvitix.android.Global").getField("accessToken").get(null);
            if (secureTrustedHost && target.getPath()!=null && target.getPath().startsWith("/media/") && token!=null && token.length()>0) {
              request.setHeader("Authorization", "Bearer " + token);
            } else if (!secureTrustedHost) {
              request.removeHeaders("Authorization");
            }
          } catch (Exception ignored) { request.removeHeaders("Authorization"); }
        }
      });
      Log.i("vk-tls", "Reusable HTTP pool initialized");
      return sharedClient;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot initialize verified TLS", e);
    }
  }

  /**
   * Reads the whole avatar asset into memory in 1024-byte chunks. It returns null on any
   * IOException, including a missing asset.
   */
  public static byte[] placeholder(Context context) {
    try {
      InputStream in=context.getAssets().open("default_avatar.png");
      try {
        ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[1024];int n;
        while((n=in.read(buffer))!=-1)out.write(buffer,0,n);
        return out.toByteArray();
      } finally { in.close(); }
    } catch(IOException e){return null;}
  }
  /**
   * Calls create first so the trust manager and SecureFactory exist, which also runs the region
   * probe, then reuses that https Scheme in a separate small pool: 2 sockets in total, 1 per
   * route, and a 60 s read timeout. Expect: 100-continue is off, so request bodies are sent
   * without waiting for an interim response.
   */
  public static synchronized DefaultHttpClient createUpload(Context context){
    if(uploadClient!=null){uploadClient.getConnectionManager().closeExpiredConnections();uploadClient.getConnectionManager().closeIdleConnections(3,TimeUnit.SECONDS);return uploadClient;}
    DefaultHttpClient base=create(context);SchemeRegistry r=new SchemeRegistry();r.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),80));r.register(base.getConnectionManager().getSchemeRegistry().getScheme("https"));
    HttpParams p=new BasicHttpParams();HttpProtocolParams.setUseExpectContinue(p,false);HttpConnectionParams.setConnectionTimeout(p,10_000);HttpConnectionParams.setSoTimeout(p,60_000);ConnManagerParams.setTimeout(p,30_000L);
    ConnManagerParams.setMaxTotalConnections(p,2);ConnManagerParams.setMaxConnectionsPerRoute(p,new ConnPerRouteBean(1));
    uploadClient=new DefaultHttpClient(new RegionalPool(p,r),p);identity(context.getApplicationContext(),uploadClient);return uploadClient;
  }

  /**
   * Returns for any 2xx status; otherwise it consumes the entity so the pooled connection can be
   * released, then throws. Example: status 413 gives "Photo upload failed: HTTP 413".
   */
  public static void ensureUploadStatus(HttpResponse response) throws IOException {
    int status = response.getStatusLine().getStatusCode();
    if (status >= 200 && status < 300) return;
    if (response.getEntity() != null) response.getEntity().consumeContent();
    throw new IOException("Photo upload failed: HTTP " + status);
  }

  /**
   * Registers only https, so this client has no scheme for http URLs. A cached instance is
   * returned without pruning idle connections. Reads and waits for a pooled socket are each capped
   * at 12 s.
   */
  public static synchronized DefaultHttpClient createVoice(Context context){
    if(voiceClient!=null)return voiceClient;
    SchemeRegistry r=new SchemeRegistry();r.register(create(context).getConnectionManager().getSchemeRegistry().getScheme("https"));
    HttpParams p=new BasicHttpParams();HttpConnectionParams.setConnectionTimeout(p,10_000);HttpConnectionParams.setSoTimeout(p,12_000);ConnManagerParams.setTimeout(p,12_000L);
    ConnManagerParams.setMaxTotalConnections(p,2);ConnManagerParams.setMaxConnectionsPerRoute(p,new ConnPerRouteBean(2));
    voiceClient=new DefaultHttpClient(new RegionalPool(p,r),p);identity(context.getApplicationContext(),voiceClient);return voiceClient;
  }

  /**
   * Clears the flag and all four fields under the class lock before shutting the old managers
   * down, so no create call can hand out a client that is being shut down. Shutdown errors are
   * ignored.
   */
  public static synchronized void networkChanged() {
    lanVerified = false;
    DefaultHttpClient[] clients = {sharedClient, uploadClient, voiceClient, callControlClient};
    sharedClient = uploadClient = voiceClient = callControlClient = null;
    for (DefaultHttpClient client : clients)
      if (client != null) try { client.getConnectionManager().shutdown(); } catch (Exception ignored) {}
  }

  /**
   * Same setup as createVoice but with an 8 s connect timeout; on reuse it closes connections that
   * have been idle for 60 s or more.
   */
  public static synchronized DefaultHttpClient createCallControl(Context context){
    if(callControlClient!=null){callControlClient.getConnectionManager().closeExpiredConnections();callControlClient.getConnectionManager().closeIdleConnections(60,TimeUnit.SECONDS);return callControlClient;}
    SchemeRegistry r=new SchemeRegistry();r.register(create(context).getConnectionManager().getSchemeRegistry().getScheme("https"));
    HttpParams p=new BasicHttpParams();HttpConnectionParams.setConnectionTimeout(p,8_000);HttpConnectionParams.setSoTimeout(p,12_000);ConnManagerParams.setTimeout(p,12_000L);
    ConnManagerParams.setMaxTotalConnections(p,2);ConnManagerParams.setMaxConnectionsPerRoute(p,new ConnPerRouteBean(2));
    callControlClient=new DefaultHttpClient(new RegionalPool(p,r),p);identity(context.getApplicationContext(),callControlClient);return callControlClient;
  }

  /**
   * Writes only when a value differs from the target: enableC2DM defaults to true, so a missing
   * key is written as false. The two acra keys are rewritten unless disable is already true and
   * enable is stored as false.
   */
  public static void disableLegacyReports(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    if (p.getBoolean("enableC2DM", true)) p.edit().putBoolean("enableC2DM", false).commit();
    if (!p.getBoolean("acra.disable", false) || p.getBoolean("acra.enable", true)) { p.edit().putBoolean("acra.disable", true).putBoolean("acra.enable", false).commit(); }
  }

  /**
   * A zero idle time closes every idle pooled socket in all clients, so the next request opens a
   * new one and goes through connectSocket's routing again.
   */
  static synchronized void expireIdleRoutes() {
    for (DefaultHttpClient client : new DefaultHttpClient[]{sharedClient, uploadClient, voiceClient, callControlClient})
      if (client != null) client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
  }

  /**
   * Sends a raw HTTP/1.0 GET /health over a verified TLS socket to the API host and returns the
   * time to the first response byte, at least 1 ms. With fallback false it tries the local address
   * if onHomeSubnet, records the outcome in lanVerified, and otherwise connects directly. With
   * fallback true it uses the relay and leaves lanVerified unchanged. The probe uses its own
   * SecureFactory, so its chain cache is separate from the clients' cache.
   */
  static long probeRegion(Context context, boolean fallback) throws Exception {
    SecureFactory factory=new SecureFactory(trust(context));HttpParams p=new BasicHttpParams();HttpConnectionParams.setConnectionTimeout(p,4_000);HttpConnectionParams.setSoTimeout(p,5_000);
    Socket socket=null;
    // A local-subnet failure is swallowed here; socket stays null, and the direct route below is
    // used instead.
    if(!fallback&&onHomeSubnet(context)){try{socket=factory.lan(p);}catch(IOException ignored){}}
    if(!fallback)lanVerified=socket!=null;
    try{socket=socket!=null?socket:(fallback?factory.viaUs("regional-api.example",443,p):factory.direct(null,"regional-api.example",443,null,0,p));
      OutputStream out=socket.getOutputStream();long start=SystemClock.elapsedRealtime();
      out.write(("GET /health HTTP/1.0\r\nHost: "+"regional-api.example"+"\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));out.flush();
      // Latency is measured up to the first byte, before the rest of the response is read.
      InputStream in=socket.getInputStream();int first=in.read();if(first<0)throw new EOFException("Empty health response");long latency=SystemClock.elapsedRealtime()-start;ByteArrayOutputStream raw=new ByteArrayOutputStream();raw.write(first);byte[] chunk=new byte[512];int n;
      // The size is checked before each write: with 8000 bytes held, a 512-byte chunk gives 8512 >
      // 8192 and the probe throws.
      while((n=in.read(chunk))!=-1){if(raw.size()+n>8192)throw new IOException("Health response too large");raw.write(chunk,0,n);}
      // With HTTP/1.0 and Connection: close the body runs to end of stream, so everything after
      // the first blank line is parsed as JSON. The status test looks only at the text before the
      // first CRLF.
      String response=raw.toString("UTF-8");int body=response.indexOf("\r\n\r\n");if(body<0||!response.startsWith("HTTP/1.")||!response.substring(0,response.indexOf("\r\n")).contains(" 200 "))throw new IOException("Health status");
      JSONObject json=new JSONObject(response.substring(body+4));if(!json.optBoolean("ok")||!"vk-legacy-api".equals(json.optString("service")))throw new IOException("Health check");return Math.max(1,latency);
    }finally{if(socket!=null)socket.close();}
  }
  /**
   * Returns true only when the active network is connected over Wi-Fi or Ethernet and some
   * interface address begins with the same subnet prefix as the address lan dials. Any exception
   * gives false.
   */
  private static boolean onHomeSubnet(Context context){try{NetworkInfo n=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();if(n==null||!n.isConnected()||n.getType()!=ConnectivityManager.TYPE_WIFI&&n.getType()!=ConnectivityManager.TYPE_ETHERNET)return false;for(NetworkInterface iface:Collections.list(NetworkInterface.getNetworkInterfaces()))for(InetAddress a:Collections.list(iface.getInetAddresses()))if(a.getHostAddress().startsWith("192.168.0."))return true;}catch(Exception ignored){}return false;}

  /**
   * Thread-safe pool that keeps discarded sockets out of reuse and replaces the connection
   * operator for the API host.
   */
  private static final class RegionalPool extends ThreadSafeClientConnManager {
    RegionalPool(HttpParams p, SchemeRegistry r) { super(p, r); }
    // A connection shut down by an abort can be marked reusable again by the reading thread before
    // it comes back here; one that is no longer open is dropped, so the next request opens anew.
    public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
      if(!conn.isOpen())conn.unmarkReusable();
      super.releaseConnection(conn, validDuration, timeUnit);
    }
    /**
     * For https to regional-api.example on port 443, the operator skips the default
     * resolve-and-connect and lets SecureFactory.connectSocket choose the route. Every other
     * target keeps the default behaviour.
     */
    protected ClientConnectionOperator createConnectionOperator(final SchemeRegistry registry) {
      return new DefaultClientConnectionOperator(registry) { public void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local, HttpContext ctx, HttpParams params) throws IOException {
        // A port of -1 counts as 443, so a URL without an explicit port still takes the routed
        // path.
        int port = target.getPort()<0?443:target.getPort();
        if(!"https".equalsIgnoreCase(target.getSchemeName())||port!=443||!"regional-api.example".equalsIgnoreCase(target.getHostName())){super.openConnection(conn,target,local,ctx,params);return;}
        SecureFactory factory=(SecureFactory)registry.getScheme("https").getSocketFactory();Socket plain=factory.createSocket();Socket socket=null;
        // opening is called first with the plain socket, so an abort during the handshake can
        // close it, and again with the TLS socket once it exists; on failure both sockets are
        // closed before rethrowing.
        try{conn.opening(plain,target);socket=factory.connectSocket(plain,target.getHostName(),port,local,0,params);conn.opening(socket,target);prepareSocket(socket,ctx,params);conn.openCompleted(true,params);}
        catch(IOException e){if(socket!=null)socket.close();plain.close();throw e;}
      }
    };
    }
  }

  /**
   * Produces TlsSocket wrappers; one instance is shared through the copied https Scheme, so its
   * chain cache is shared across the cached clients.
   */
  private static final class SecureFactory implements LayeredSocketFactory {
    private final X509TrustManager trust;
    /**
     * Maps a host and chain-digest key to the elapsedRealtime when that chain passed; insertion
     * order is used to evict the oldest entry.
     */
    private final LinkedHashMap verifiedChains=new LinkedHashMap();
    SecureFactory(X509TrustManager trust) { this.trust = trust; }
    // Chains already trusted for this host within the last minute skip the trust manager check.
    private void validateChain(String hostname,X509Certificate[] chain) throws Exception{
      // Each certificate's length goes into the digest as 4 big-endian bytes before its encoding,
      // so different chains cannot share one byte stream. checkValidity still runs on every call,
      // cache hit or not. Example: if the chain was verified at 10 000 ms, a call at 69 999 is
      // skipped and a call at 70 000 checks again.
      MessageDigest d=MessageDigest.getInstance("SHA-256");
      for(int i=0;i<chain.length;i++){chain[i].checkValidity();byte[] encoded=chain[i].getEncoded();int n=encoded.length;d.update((byte)(n>>>24));d.update((byte)(n>>>16));d.update((byte)(n>>>8));d.update((byte)n);d.update(encoded);}
      String key=hostname+":"+new BigInteger(1,d.digest()).toString(16);long now=SystemClock.elapsedRealtime();
      synchronized(verifiedChains){Long checkedAt=(Long)verifiedChains.get(key);if(checkedAt!=null&&now>=checkedAt&&now-checkedAt<60_000L)return;}
      // The auth type passed is the leaf key's algorithm name, such as RSA or EC.
      trust.checkServerTrusted(chain,chain[0].getPublicKey().getAlgorithm());
      // At 8 entries the first-inserted key is removed. Re-putting an existing key updates its
      // time but does not move it in insertion order.
      synchronized(verifiedChains){if(verifiedChains.size()>=8)verifiedChains.remove(verifiedChains.keySet().iterator().next());verifiedChains.put(key,now);}
    }
    public Socket createSocket() { return new Socket(); }
    /**
     * Only an open TlsSocket counts as secure; a closed one makes the pool treat the connection as
     * insecure.
     */
    public boolean isSecure(Socket socket) { return socket instanceof TlsSocket && !socket.isClosed(); }
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
      // The API host is reached over the preferred route first, then over the other one.
      if(port==443&&"regional-api.example".equalsIgnoreCase(host)){boolean preferred=LegacyRegion.preferred();int generation=LegacyRegion.epoch();BasicHttpParams tuned=new BasicHttpParams();int read=HttpConnectionParams.getSoTimeout(params),connect=HttpConnectionParams.getConnectionTimeout(params);HttpConnectionParams.setConnectionTimeout(tuned,connect>0?Math.min(connect,4_500):4_500);HttpConnectionParams.setSoTimeout(tuned,read>0?Math.min(read,5_000):5_000);Socket routed;try{routed=preferred?viaUs(host,port,tuned):home(socket,host,port,localAddress,localPort,tuned);}catch(IOException e){routed=preferred?home(socket,host,port,localAddress,localPort,tuned):viaUs(host,port,tuned);preferred=!preferred;LegacyRegion.recovered(generation,preferred);}if(preferred&&socket!=null)socket.close();routed.setSoTimeout(read);return routed;}
      // Any other host or port connects straight through DNS with the caller's parameters.
      return direct(socket,host,port,localAddress,localPort,params);
    }
    /**
     * Dials a fixed local-subnet address on port 443 with a 450 ms connect limit and a 2.5 s read
     * limit during the handshake. The handshake verifies the certificate against the API host
     * name, not the address. Afterwards the read timeout from params applies.
     */
    private Socket lan(HttpParams params) throws IOException {Socket plain=new Socket();try{plain.connect(new InetSocketAddress("192.168.0.104",443),450);plain.setSoTimeout(2_500);Socket fast=createSocket(plain,"regional-api.example",443,true);fast.setSoTimeout(HttpConnectionParams.getSoTimeout(params));return fast;}catch(IOException e){plain.close();throw e;}}
    /**
     * Uses the local address only while lanVerified holds; a failure clears the flag, so later
     * calls go direct until probeRegion sets it again. On success the unused caller socket is
     * closed.
     */
    private Socket home(Socket socket,String host,int port,InetAddress localAddress,int localPort,HttpParams params) throws IOException {if(lanVerified){try{Socket fast=lan(params);if(socket!=null)socket.close();return fast;}catch(IOException ignored){lanVerified=false;}}return direct(socket,host,port,localAddress,localPort,params);}
    /**
     * Opens a verified TLS connection to the relay on port 8443, sends an HTTP Upgrade request and
     * reads the reply one byte at a time, up to 2048 characters or the blank line. Reading byte by
     * byte leaves every byte after the header for the next layer. It requires "HTTP/1.1 101 " and
     * a complete header, then runs a second handshake for hostname inside the first, giving TLS
     * inside TLS.
     */
    private Socket viaUs(String hostname,int port,HttpParams params) throws IOException {Socket plain=direct(null,"relay.example",8443,null,0,params);try{OutputStream out=plain.getOutputStream();out.write(("GET /regional-link HTTP/1.1\r\nHost: "+"relay.example"+":8443\r\nConnection: Upgrade\r\nUpgrade: meldatia-tls\r\n\r\n").getBytes("US-ASCII"));out.flush();InputStream in=plain.getInputStream();StringBuilder header=new StringBuilder();while(header.length()<2048){int b=in.read();if(b==-1)break;header.append((char)b);if(header.length()>=4&&header.substring(header.length()-4).equals("\r\n\r\n"))break;}if(!header.toString().startsWith("HTTP/1.1 101 ")||!header.toString().endsWith("\r\n\r\n"))throw new IOException("Regional route unavailable");return createSocket(plain,hostname,port,true);}catch(IOException e){plain.close();throw e;}}
    private Socket direct(Socket socket,String host,int port,InetAddress localAddress,int localPort,HttpParams params) throws IOException {
      // All resolved addresses share one deadline of now plus max(1000, connect timeout); with
      // more than one address, each attempt is also capped at 4 000 ms. Example: a 10 000 ms
      // budget over three addresses allows 4 000, 4 000 and then about 2 000 ms.
      InetAddress[] addresses=InetAddress.getAllByName(host);long deadline=SystemClock.elapsedRealtime()+Math.max(1_000,HttpConnectionParams.getConnectionTimeout(params));IOException failure=null;
      // The caller's socket is used only for the first address; later attempts use new sockets,
      // and each failed socket is closed.
      for(int i=0;i<addresses.length;i++){Socket plain=i==0&&socket!=null?socket:new Socket();try{if(localAddress!=null||localPort>0)plain.bind(new InetSocketAddress(localAddress,Math.max(0,localPort)));int remaining=(int)(deadline-SystemClock.elapsedRealtime());if(remaining<=0)throw new SocketTimeoutException("Connection timed out");plain.connect(new InetSocketAddress(addresses[i],port),Math.min(remaining,addresses.length>1?4_000:remaining));plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));return createSocket(plain,host,port,true);}catch(IOException e){failure=e;try{plain.close();}catch(IOException ignored){}}}
      // The last connect failure is rethrown; UnknownHostException is reached only when the
      // address list is empty.
      if(failure!=null)throw failure;throw new UnknownHostException(host);
    }
    /**
     * Runs a blocking TLS 1.2 handshake over the given socket's streams, sends SNI for host and
     * offers no client certificate. The server chain is converted to X509Certificate, checked by
     * validateChain, and the leaf is checked with a strict hostname verifier. Any failure becomes
     * an SSLHandshakeException with the cause attached, and the underlying socket is closed;
     * autoClose is ignored.
     */
    public Socket createSocket(final Socket socket, final String host, int port, boolean autoClose) throws IOException {
      final long started = System.currentTimeMillis();
      final TlsClientProtocol tls=new TlsClientProtocol(socket.getInputStream(),socket.getOutputStream());
      try{tls.connect(new DefaultTlsClient(new BcTlsCrypto(new SecureRandom())){protected ProtocolVersion[] getSupportedVersions(){return new ProtocolVersion[]{ProtocolVersion.TLSv12};}
        // Name type 0 is the host-name form; the name is encoded as UTF-8 bytes.
        public Hashtable getClientExtensions() throws IOException{Hashtable e=TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());Vector names=new Vector();names.addElement(new ServerName((short)0,host.getBytes("UTF-8")));TlsExtensionsUtils.addServerNameExtensionClient(e,names);return e;}
        // The chain keeps the order the server sent, so index 0 is the leaf passed to the hostname
        // check.
        public TlsAuthentication getAuthentication(){return new TlsAuthentication(){public void notifyServerCertificate(TlsServerCertificate info)throws IOException{try{Certificate cert=info.getCertificate();if(cert==null||cert.isEmpty())throw new SSLPeerUnverifiedException("Missing server certificate");X509Certificate[] chain=new X509Certificate[cert.getLength()];CertificateFactory factory=CertificateFactory.getInstance("X.509");for(int i=0;i<chain.length;i++){chain[i]=(X509Certificate)factory.generateCertificate(new ByteArrayInputStream(cert.getCertificateAt(i).getEncoded()));}validateChain(host,chain);new StrictHostnameVerifier().verify(host,chain[0]);}catch(Exception e){IOException fail=new SSLHandshakeException("Server certificate verification failed");fail.initCause(e);throw fail;}}
          public TlsCredentials getClientCredentials(CertificateRequest request){return null;}};}
        });Log.i("vk-tls","Verified TLS handshake: "+(System.currentTimeMillis()-started)+" ms");return new TlsSocket(socket,tls);}catch(IOException e){socket.close();throw e;}
    }
  }

  /**
   * This socket itself is never connected: its streams come from the TLS protocol and every state
   * and option call is delegated to the plain socket, so pool checks and timeouts act on the real
   * connection.
   */
  private static final class TlsSocket extends Socket {
    private final Socket plain; private final TlsClientProtocol protocol;
    TlsSocket(Socket plain,TlsClientProtocol protocol){this.plain=plain;this.protocol=protocol;}
    public InputStream getInputStream(){return protocol.getInputStream();}
    public OutputStream getOutputStream(){return protocol.getOutputStream();}
    /**
     * The TLS close is attempted first, and the plain socket is closed even if that attempt
     * throws.
     */
    public synchronized void close() throws IOException { try { protocol.close(); } finally { plain.close(); } }
    public boolean isConnected(){return plain.isConnected();}
    public boolean isClosed(){return plain.isClosed();}
    public boolean isBound(){return plain.isBound();}
    public InetAddress getInetAddress(){return plain.getInetAddress();}
    public InetAddress getLocalAddress(){return plain.getLocalAddress();}
    public int getPort(){return plain.getPort();}
    public int getLocalPort(){return plain.getLocalPort();}
    public void setSoTimeout(int timeout) throws SocketException { plain.setSoTimeout(timeout); }
    public int getSoTimeout() throws SocketException { return plain.getSoTimeout(); }
    public void setTcpNoDelay(boolean on) throws SocketException { plain.setTcpNoDelay(on); }
    public boolean getTcpNoDelay() throws SocketException { return plain.getTcpNoDelay(); }
    public void setSoLinger(boolean on,int timeout) throws SocketException { plain.setSoLinger(on,timeout); }
    public int getSoLinger() throws SocketException { return plain.getSoLinger(); }
    public void setKeepAlive(boolean on) throws SocketException { plain.setKeepAlive(on); }
    public boolean getKeepAlive() throws SocketException { return plain.getKeepAlive(); }
    public void shutdownInput() throws IOException { plain.shutdownInput(); }
    public void shutdownOutput() throws IOException { plain.shutdownOutput(); }
  }
}
