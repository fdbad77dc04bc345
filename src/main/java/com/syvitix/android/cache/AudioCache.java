package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvitix.android.AudioFile;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.LegacyHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Saved audio tracks: rows of the saved table in audio.db, files named "oid_aid" in the audio
 * folder of the app's files. A track being streamed is written to "oid_aid.part" and renamed
 * when complete; the complete file of a track that is not saved is dropped when its playback ends.
 */
public class AudioCache{
	/**
	 * "oid_aid" of every saved track.
	 */
	public static Vector<String> cachedIDs=new Vector<String>();
	private static Context context;
	private static final HashSet<String> loading=new HashSet<String>();

	public static void fillIDs(Context ctx){
		context=ctx.getApplicationContext();
		Vector<String> ids=new Vector<String>();
		for(AudioFile f:getCachedList(ctx))
			ids.add(f.oid+"_"+f.aid);
		cachedIDs=ids;
	}

	/**
	 * Newest saved first. Columns are read by index as oid, aid, artist, title, duration, url.
	 */
	public static AudioFile[] getCachedList(Context ctx){
		CacheOpenHelper helper=new CacheOpenHelper(ctx);
		SQLiteDatabase db=helper.getReadableDatabase();
		Vector<AudioFile> list=new Vector<AudioFile>();
		try{
			Cursor cursor=db.query("saved", null, null, null, null, null, "rowid desc");
			while(cursor.moveToNext())
				list.add(new AudioFile(cursor.getInt(1), cursor.getInt(0), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5)));
			cursor.close();
		}catch(Exception x){
			Log.e("vk","Error reading audio cache DB!",x);
		}
		db.close();
		helper.close();
		return list.toArray(new AudioFile[list.size()]);
	}

	/**
	 * True when the whole file is here, saved or not.
	 */
	public static boolean isCached(int oid, int aid){
		return file(oid+"_"+aid).exists();
	}

	public static boolean isCachedByUser(int oid, int aid){
		return cachedIDs.contains(oid+"_"+aid);
	}

	/**
	 * Saves the track now playing. A file still being streamed is kept once it is complete; one
	 * that is not here yet is written the next time the track plays. Every caller passes true.
	 */
	public static void saveCurrent(boolean byUser){
		AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
		ContentValues values=new ContentValues();
		values.put("oid", f.oid);
		values.put("aid", f.aid);
		values.put("artist", f.artist);
		values.put("title", f.title);
		values.put("duration", f.duration);
		values.put("url", f.url);
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			db.insertWithOnConflict("saved", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			if(!cachedIDs.contains(f.oid+"_"+f.aid))
				cachedIDs.add(f.oid+"_"+f.aid);
		}catch(Exception x){
			Log.e("vk","Error writing audio cache DB!",x);
		}
		db.close();
		helper.close();
	}

	/**
	 * Unsaves the track now playing; its file goes when its playback ends.
	 */
	public static void deleteCurrent(){
		AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			db.delete("saved", "oid=? AND aid=?", new String[]{f.oid+"", f.aid+""});
			cachedIDs.remove(f.oid+"_"+f.aid);
		}catch(Exception x){
			Log.e("vk","Error writing audio cache DB!",x);
		}
		db.close();
		helper.close();
	}

	public static void endPlayback(int oid, int aid){
		if(!cachedIDs.contains(oid+"_"+aid))
			file(oid+"_"+aid).delete();
	}

	private static File file(String key){
		File dir=new File(context.getFilesDir(), "audio");
		dir.mkdirs();
		return new File(dir, key);
	}

	/**
	 * A file being streamed is still wanted while its track plays or once it is saved.
	 */
	private static boolean wanted(String key){
		AudioFile f=AudioPlayerService.sharedInstance!=null ? AudioPlayerService.sharedInstance.getCurrentFile() : null;
		return cachedIDs.contains(key) || (f!=null && key.equals(f.oid+"_"+f.aid));
	}

	/**
	 * Local HTTP server on 127.0.0.1:PORT. "GET /oid_aid?url" answers with the track's file when it
	 * is here (a "Range: bytes=N-" header gives 206 from N), otherwise with the url (URL-encoded)
	 * fetched through LegacyHttpClient, writing the file as it goes. Only the first Proxy of the
	 * process listens.
	 */
	public static class Proxy extends Thread{
		public static final int PORT=48329;
		private static ServerSocket server;
		private ServerSocket socket;

		public Proxy(Context ctx){
			fillIDs(ctx);
			synchronized(Proxy.class){
				if(server==null)
					try{
						socket=server=new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
					}catch(IOException x){
						Log.w("vk", "Audio proxy cannot listen", x);
					}
			}
		}

		public void run(){
			while(socket!=null && !socket.isClosed()){
				try{
					final Socket s=socket.accept();
					new Thread(new Runnable(){
						public void run(){
							serve(s);
						}
					}).start();
				}catch(IOException x){
					Log.w("vk", x);
				}
			}
		}

		private static void serve(Socket s){
			try{
				InputStream in=s.getInputStream();
				String line=readLine(in), range=null;
				for(String h=readLine(in);h.length()>0;h=readLine(in))
					if(h.toLowerCase().startsWith("range:"))
						range=h.substring(6).trim();
				OutputStream out=s.getOutputStream();
				Matcher m=Pattern.compile("GET /(-?\\d+_\\d+)(?:\\?(\\S*))? HTTP/.*").matcher(line);
				if(!m.matches()){
					out.write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes());
					return;
				}
				File f=file(m.group(1));
				if(f.exists())
					sendFile(f, range, out);
				else if(m.group(2)!=null)
					stream(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"), range, out);
				else
					out.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n".getBytes());
			}catch(Exception x){
				Log.w("vk", x);
			}finally{
				try{
					s.close();
				}catch(Exception x){}
			}
		}

		private static String readLine(InputStream in) throws IOException{
			StringBuilder sb=new StringBuilder();
			for(int c=in.read();c!='\n';c=in.read()){
				if(c==-1)
					throw new IOException("Unexpected end of request");
				if(c!='\r')
					sb.append((char)c);
			}
			return sb.toString();
		}

		private static void sendFile(File f, String range, OutputStream out) throws IOException{
			long len=f.length(), start=0;
			if(range!=null && range.matches("bytes=\\d+-.*"))
				start=Math.min(len, Long.parseLong(range.substring(6, range.indexOf('-'))));
			out.write(((start>0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes "+start+"-"+(len-1)+"/"+len : "HTTP/1.1 200 OK")
					+"\r\nContent-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nContent-Length: "+(len-start)+"\r\nConnection: close\r\n\r\n").getBytes());
			FileInputStream in=new FileInputStream(f);
			try{
				in.skip(start);
				byte[] buf=new byte[8192];
				for(int n=in.read(buf);n>0;n=in.read(buf))
					out.write(buf, 0, n);
			}finally{
				in.close();
			}
		}

		/**
		 * Only a whole (200) answer is written to the file, by one connection at a time. When the
		 * player hangs up, the download goes on while the track is still wanted.
		 */
		private static void stream(String key, String url, String range, OutputStream out) throws IOException{
			HttpGet get=new HttpGet(url);
			if(range!=null)
				get.setHeader("Range", range);
			HttpResponse r=LegacyHttpClient.create(context).execute(get);
			int code=r.getStatusLine().getStatusCode();
			StringBuilder h=new StringBuilder("HTTP/1.1 "+code+" "+r.getStatusLine().getReasonPhrase()+"\r\n");
			for(String name:new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}){
				Header hd=r.getFirstHeader(name);
				if(hd!=null)
					h.append(name+": "+hd.getValue()+"\r\n");
			}
			out.write(h.append("Connection: close\r\n\r\n").toString().getBytes());
			HttpEntity e=r.getEntity();
			if(e==null)
				return;
			File part=file(key+".part");
			FileOutputStream fo=null;
			synchronized(loading){
				if(code==200 && loading.add(key))
					fo=new FileOutputStream(part);
			}
			InputStream is=e.getContent();
			long total=0;
			boolean complete=false;
			try{
				byte[] buf=new byte[8192];
				int n;
				while((n=is.read(buf))>0){
					total+=n;
					if(fo!=null)
						fo.write(buf, 0, n);
					if(out!=null)
						try{
							out.write(buf, 0, n);
						}catch(IOException x){
							out=null;
						}
					if(out==null && (fo==null || !wanted(key)))
						break;
				}
				complete=n<=0 && (e.getContentLength()<0 || total==e.getContentLength());
			}finally{
				if(!complete)
					get.abort();
				if(fo!=null){
					fo.close();
					if(!complete || !wanted(key) || !part.renameTo(file(key)))
						part.delete();
					synchronized(loading){
						loading.remove(key);
					}
				}
			}
		}
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{

		public CacheOpenHelper(Context context){
			super(context, "audio.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS saved (oid int, aid int, artist text, title text, duration int, url text, PRIMARY KEY(oid, aid))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			onCreate(db);
		}
	}
}
