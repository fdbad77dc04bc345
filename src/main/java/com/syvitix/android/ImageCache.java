/*
 * Loads images by URL through three layers: a map of soft references in memory, files in a cache
 * directory, and a network fetch through Global.getURL that writes the bytes to disk. A SQLite
 * table `images` holds one row per downloaded file with an id, the file name and a last-access
 * time in seconds. get() bumps last_access on disk hits and inserts rows on downloads. The first
 * get() opens the database and starts a timer that runs ClearCacheTask, which deletes the least
 * recently accessed files while the directory exceeds maxCacheSize. A fair one-permit semaphore
 * serialises opening the database and the statements run on it. getCacheDir() also sets
 * maxCacheSize.
 */
package com.syvitix.android;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.http.client.methods.HttpGet;

public class ImageCache {
	/**
	 * Null until the first get() opens it while holding dbsp.
	 */
	public static SQLiteDatabase cachedb=null;
	/**
	 * Next id to insert, one above the largest stored id; a largest id of 41 gives 42.
	 */
	public static int maxCacheID=0;
	public static File cacheDir=null;
	/**
	 * A key can stay present after the garbage collector has cleared its bitmap, so lookups must
	 * also check the referent for null.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache=new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Byte limit read by ClearCacheTask; getCacheDir() replaces it with one of the two constants
	 * below for the chosen location.
	 */
	public static long maxCacheSize=5*1024*1024;
	public static final long MAX_CACHE_SIZE_INTERNAL = 5*1024*1024;
	public static final long MAX_CACHE_SIZE_SD = 15*1024*1024;
	public static Bitmap currentUserPhoto;
	public static Timer clearTimer;
	
	private static Semaphore dbsp=new Semaphore(1, true);
	
	/**
	 * Opens the database and sets maxCacheID. On any exception it deletes the database and the
	 * image files, retries once, and otherwise falls back to an in-memory database.
	 */
	private static void openDB(){
		try{
			CacheOpenHelper cacheOH=new CacheOpenHelper();
			cachedb=cacheOH.getWritableDatabase();
			Cursor c=cachedb.rawQuery("select max(`id`) from `images`", null);
			if(c.moveToFirst())
				maxCacheID=c.getInt(0)+1;
			else
				maxCacheID=1;
			c.close();
		}catch(Exception x){
			// Database is broken: drop it together with the cached images and start over
			VKApplication.context.deleteDatabase("imgcache");
			// Uses getCacheDir() when cacheDir has not been set yet.
			File[] files=(cacheDir!=null ? cacheDir : getCacheDir()).listFiles();
			// A cache folder on a card that is not mounted lists nothing.
			if(files!=null)
				for(File _f:files)
					if(_f.getName().endsWith(".jpg") || _f.getName().endsWith(".gif") || _f.getName().endsWith(".png"))
						_f.delete();
			// Retries once after the database and image files are removed. If opening still fails,
			// the table is kept in memory for this run.
			try{
				cachedb=new CacheOpenHelper().getWritableDatabase();
			}catch(Exception x1){
				// A database created this way has no helper behind it, so the table must be
				// created by calling onCreate directly.
				cachedb=SQLiteDatabase.create(null);
				new CacheOpenHelper().onCreate(cachedb);
			}
			// The database has just been recreated, so ids restart at 1.
			maxCacheID=1;
		}
	}
	
	public static void remove(String url){
		cache.remove(url);
	}
	
	/**
	 * True only when the map holds the URL and its bitmap has not been collected; check this
	 * before calling getFromTop.
	 */
	public static boolean isInTopCache(String url){
		return url!=null && cache.containsKey(url) && cache.get(url)!=null && cache.get(url).get()!=null;
	}
	
	/**
	 * Precondition: the URL must be in the map, otherwise this throws NullPointerException.
	 */
	public static Bitmap getFromTop(String url){
		return cache.get(url).get();
	}
	
	/**
	 * A map key whose bitmap was collected still counts as cached here.
	 */
	public static boolean isInCache(String url){
		if(cache.containsKey(url))
			return true;
		String name=APIRequest.md5(url);
		// The suffix is kept only when the last dot falls within the last five characters. ".jpg"
		// and ".jpeg" qualify; a dot earlier in the path adds no suffix.
		if(url.lastIndexOf(".")>0 && url.lastIndexOf(".")>url.length()-6){
			name+=url.substring(url.lastIndexOf('.'));
		}
		File f=new File(cacheDir, name);
		return f.exists();
	}
	
	public static Bitmap get(String url){
		return get(url, null);
	}
	
	public static Bitmap get(String url, RequestWrapper wrapper){
		// A null or empty URL yields the decoded placeholder image, or null if there is none.
		if(url==null || url.length()==0){
			byte[] img=LegacyHttpClient.placeholder(VKApplication.context);
			if(img==null)
				return null;
			return BitmapFactory.decodeByteArray(img, 0, img.length);
		}
		Bitmap bmp=null;
		try{
			if(cacheDir==null){
				cacheDir=getCacheDir();
			}
			try{
				dbsp.acquire();
			}catch(Exception x){}
			// The semaphore makes sure only one caller opens the database and starts the timer.
			if(cachedb==null){
				openDB();
				clearTimer=new Timer();
				// The first run comes after 1 second, then one every 600000 ms, which is 10
				// minutes.
				clearTimer.scheduleAtFixedRate(new ClearCacheTask(), 1000, 600000);
			}
			dbsp.release();
			
			try{
				if(cache.containsKey(url)){
					bmp=cache.get(url).get();
					if(bmp!=null)
						return bmp;
					else
						cache.remove(url);
				}
				String name=APIRequest.md5(url);
				if(url.lastIndexOf(".")>0 && url.lastIndexOf(".")>url.length()-6){
					name+=url.substring(url.lastIndexOf('.'));
				}
				File f=new File(cacheDir, name);
				if(f.exists()){
					FileInputStream fis=new FileInputStream(f);
					byte[] data=new byte[(int) f.length()];
					new DataInputStream(fis).readFully(data);
					fis.close();
					try{
						dbsp.acquire();
					}catch(Exception x){}
					try{
						// Refreshing last_access moves this file to the back of ClearCacheTask's
						// eviction order.
						cachedb.execSQL("update `images` set `last_access`="+(System.currentTimeMillis()/1000L)+" where `filename`=?", new Object[]{name});
					}finally{
						dbsp.release();
					}
					// If decoding yields null, the map stores an empty reference. The next lookup
					// removes it and reads the file again.
					bmp=decodeImage(data);
					cache.put(url, new SoftReference<Bitmap>(bmp));
				}else{
					if(!MainActivity.loadImages)
						return null;
					byte[] data=Global.getURL(url, wrapper);
					if(data==null)
						return null;
					try{
						// Failures to write the file or to insert its row are ignored. The
						// downloaded bytes are still decoded and returned.
						f.createNewFile();
						write(f, data);
						try{
							dbsp.acquire();
						}catch(Exception x){}
						try{
							// The row is inserted only after the file is written. The id is taken
							// and incremented under the semaphore, so ids stay distinct within the
							// process.
							cachedb.execSQL("insert into `images` values ("+maxCacheID+", ?, "+(System.currentTimeMillis()/1000L)+")", new Object[]{name});
							maxCacheID++;
						}finally{
							dbsp.release();
						}
					}catch(Exception x){}
					bmp=decodeImage(data);
					cache.put(url, new SoftReference<Bitmap>(bmp));
				}
			}catch(Exception x){
				Log.w("vk", x);
				return null;
			}
		}catch(Exception x){
			return null;
		}

		return bmp;
	}
	
	/**
	 * Follows the same disk-then-network path as get() but returns raw bytes. It skips the memory
	 * map and adds no database row for a download. cacheDir must already be set by get() or
	 * clear().
	 */
	public static byte[] getBytes(String url, RequestWrapper wrapper){
		byte[] data=null;
		try{
			String name=APIRequest.md5(url);
			if(url.lastIndexOf(".")>0 && url.lastIndexOf(".")>url.length()-6){
				name+=url.substring(url.lastIndexOf('.'));
			}
			File f=new File(cacheDir, name);
			if(f.exists()){
				FileInputStream fis=new FileInputStream(f);
				data=new byte[(int) f.length()];
				fis.read(data);
				fis.close();
				try{
					dbsp.acquire();
				}catch(Exception x){}
				try{
					cachedb.execSQL("update `images` set `last_access`="+(System.currentTimeMillis()/1000L)+" where `filename`=?", new Object[]{name});
				}finally{
					dbsp.release();
				}
			}else{
				if(!MainActivity.loadImages)
					return null;
				data=Global.getURL(url, wrapper);
				if(data==null)
					return null;
				try{
					f.createNewFile();
					write(f, data);
				}catch(Exception x){}
			}
		}catch(Exception x){
			return null;
		}

		return data;
	}
	
	/**
	 * A write that fails leaves no truncated file behind to be served as a cached image later.
	 */
	private static void write(File f, byte[] data) throws IOException{
		FileOutputStream fos=new FileOutputStream(f);
		boolean written=false;
		try{
			fos.write(data);
			written=true;
		}finally{
			fos.close();
			if(!written)
				f.delete();
		}
	}
	
	/**
	 * Returns false when getBytes produced no data or the copy to location fails.
	 */
	public static boolean save(String url, String location){
		byte[] data=getBytes(url, null);
		try{
			File f=new File(location);
			FileOutputStream fos=new FileOutputStream(f);
			try{
				fos.write(data);
			}finally{
				fos.close();
			}
			return true;
		}catch(Exception x){}
		return false;
	}
	
	/**
	 * Waits for any statement that holds the semaphore before closing.
	 */
	public static void close(){
		if(cachedb!=null){
			try{
				dbsp.acquire();
			}catch(Exception x){}
			try{
				cachedb.close();
				dbsp.release();
			}catch(Exception x){}
		}
	}
	
	/**
	 * The preference "imgCacheLocation" equal to "sd" selects a folder on external storage with
	 * the 15 MB limit. Any other or missing value selects the app cache directory with the 5 MB
	 * limit.
	 */
	public static File getCacheDir(){
		if("sd".equals(PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getString("imgCacheLocation", ""))){
			File f=new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/images");
			if(!f.exists())
				f.mkdirs();
			// An empty .nomedia file tells Android media scanners to skip that folder.
			File nomedia=new File(Environment.getExternalStorageDirectory(), ".vkontakte/.nomedia");
			try{
				if(!nomedia.exists())
					nomedia.createNewFile();
			}catch(Exception x){}
			maxCacheSize=MAX_CACHE_SIZE_SD;
			return f;
		}else{
			maxCacheSize=MAX_CACHE_SIZE_INTERNAL;
			return VKApplication.context.getCacheDir();
		}
	}
	
	/**
	 * Deletes every file in the directory but leaves the database rows and the memory map as they
	 * are.
	 */
	public static void clear(){
		if(cacheDir==null)
			cacheDir=getCacheDir();
		File[] files=cacheDir.listFiles();
		for(File f:files){
			f.delete();
		}
	}
	
	public static class ClearCacheTask extends TimerTask{
		@Override
		public void run() {
			// Sums every file in the directory, including files that have no row in the table.
			long sz=0;
			if(cacheDir==null)
				cacheDir=getCacheDir();
			File[] files=cacheDir.listFiles();
			if(files==null)
				return;
			for(int i=0;i<files.length;i++){
				sz+=files[i].length();
			}
			// With the 15 MB limit and 18 MB on disk, files are deleted oldest-access first until
			// at most 15 MB remain or the rows run out.
			if(sz>maxCacheSize){
				try{
					dbsp.acquire();
				}catch(Exception x){}
				if(cachedb==null)
					openDB();
				Cursor c;
				try{
					// The query runs under the semaphore; rows are read after it is released.
					c=cachedb.rawQuery("select * from `images` order by `last_access` asc", null);
				}finally{
					dbsp.release();
				}
				c.moveToFirst();
				String sql="";
				// Delete least recently used files until the cache fits
				do{
					try{
						String fn=c.getString(1);
						int id=c.getInt(0);
						sql+=id+",";
						File f=new File(cacheDir, fn);
						sz-=f.length();
						f.delete();
					}catch(CursorIndexOutOfBoundsException x){
						for(File f:files){
							if(f.getName().endsWith(".jpg") || f.getName().endsWith(".gif")){
								f.delete();
							}
						}
						break;
					}
				}while(c.moveToNext() && sz>maxCacheSize);
				
				c.close();
				// Trims the trailing comma, so "3,7,9," becomes "3,7,9".
				if(sql.endsWith(","))
					sql=sql.substring(0, sql.length()-1);
				if(sql.length()>0){
					boolean success=false;
					// Retries the delete once a second until it succeeds, keeping the timer thread
					// busy meanwhile.
					while(!success){
						try{
							try{
								dbsp.acquire();
							}catch(Exception x){}
							try{
								cachedb.execSQL("delete from `images` where `id` in ("+sql+")");
								success=true;
							}finally{
								dbsp.release();
							}
						}catch(Exception x){
							try{
								Thread.sleep(1000);
							}catch(Exception x1){}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Database "imgcache", schema version 1, with no upgrade steps.
	 */
	public static class CacheOpenHelper extends SQLiteOpenHelper{
		public CacheOpenHelper() {
			super(VKApplication.context, "imgcache", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order matters: ClearCacheTask reads id at index 0 and filename at 1, and the
			// insert in get() supplies values positionally.
			db.execSQL("CREATE TABLE `images` (id int(20), filename varchar(40) not null, last_access int(20))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
	
	/**
	 * Passed from get() and getBytes() to Global.getURL unchanged.
	 */
	public static class RequestWrapper{
		public HttpGet request;
	}
	
	/**
	 * The bounds pass reads only the dimensions; data that yields no positive width or height
	 * returns null.
	 */
	private static Bitmap decodeImage(byte[] data){
		if(data==null)
			return null;
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inJustDecodeBounds=true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if(opts.outWidth<=0 || opts.outHeight<=0)
			return null;
		int max=Math.max(opts.outWidth, opts.outHeight);
		int scale=1;
		// Halves until the longest side is at most 1000. For 3000 px: 1500 with scale 2, then 750
		// with scale 4.
		while(max>1000){
			max>>=1;
			scale<<=1;
		}
		// Downsample further on each out-of-memory failure
		while(true){
			opts.inJustDecodeBounds=false;
			opts.inSampleSize=scale;
			try{
				return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			}catch(OutOfMemoryError x){
				// Each OutOfMemoryError doubles the sample size up to 64. A failure at 64 returns
				// null, so scale 4 allows four more attempts: 8, 16, 32 and 64.
				if(scale<64)
					scale<<=1;
				else
					return null;
			}
		}
	}
}
