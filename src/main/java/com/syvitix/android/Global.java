package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Process-wide state (login, screen metrics, fonts, the own friend list) and small helpers for
 * dates, plurals, markup and views.
 */
public class Global {
	public static int uid;
	public static String accessToken, secret;
	public static boolean inited, isTablet, authOK;
	public static float displayDensity;
	public static Resources res;
	public static Typeface regFont, boldFont;
	/** Server clock minus local clock, in seconds. */
	public static int timeDiff;
	public static Uri prefNotifyRingtone;
	/** The screen last created or resumed; dialogs of background work go there. */
	public static Context currentContext;
	public static LongPollService longPoll;
	public static Vector<UserProfile> friends=new Vector<UserProfile>();
	/** Friend uids in the server's "hints" order. */
	public static int[] friendHints;
	/** -1 until a friend list has been loaded. */
	public static int realFriendCount=-1;
	private static HashMap<Integer, Bitmap> resBitmaps=new HashMap<Integer, Bitmap>();

	public static int scale(float dp){
		return Math.round(dp*(displayDensity!=0 ? displayDensity : Resources.getSystem().getDisplayMetrics().density));
	}

	/** Every TextView below v gets boldFont if its typeface is bold, regFont otherwise. */
	public static void setFontOnAll(View v){
		if(v instanceof TextView && regFont!=null && boldFont!=null){
			Typeface t=((TextView)v).getTypeface();
			((TextView)v).setTypeface(t==boldFont || (t!=null && t.isBold()) ? boldFont : regFont);
		}
		if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++)
				setFontOnAll(((ViewGroup)v).getChildAt(i));
	}

	/** Highlights the tapped view for half a second while the next screen opens. */
	public static void setViewSel(final View v){
		v.setSelected(true);
		v.postDelayed(new Runnable(){
			public void run(){
				v.setSelected(false);
			}
		}, 500);
	}

	/**
	 * Frees the loaded images of the list's item rows (headers and footers keep theirs); the rows
	 * are bound again, so they show their placeholders until the loaders fill them.
	 */
	public static void removeImages(ListView list){
		int first=list.getFirstVisiblePosition(), end=list.getCount()-list.getFooterViewsCount();
		for(int i=0;i<list.getChildCount();i++)
			if(first+i>=list.getHeaderViewsCount() && first+i<end)
				clearImages(list.getChildAt(i));
		list.invalidateViews();
	}

	private static void clearImages(View v){
		if(v instanceof ImageView)
			((ImageView)v).setImageDrawable(null);
		else if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++)
				clearImages(((ViewGroup)v).getChildAt(i));
	}

	/** Russian plural: the array holds the forms for 1, 2-4 and 5, each formatted with n. */
	public static String langPlural(int arrayRes, int n, Resources r){
		String[] forms=r.getStringArray(arrayRes);
		int a=Math.abs(n), i=a%10==1 && a%100!=11 ? 0 : a%10>=2 && a%10<=4 && (a%100<10 || a%100>=20) ? 1 : 2;
		return String.format(forms[Math.min(i, forms.length-1)], n);
	}

	private static Calendar calendar(int time){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(time*1000L);
		return c;
	}

	/** 0 for today, 1 for yesterday, -1 for any other day. */
	private static int daysAgo(Calendar c){
		Calendar d=Calendar.getInstance();
		for(int i=0;i<2;i++,d.add(Calendar.DAY_OF_YEAR, -1))
			if(d.get(Calendar.YEAR)==c.get(Calendar.YEAR) && d.get(Calendar.DAY_OF_YEAR)==c.get(Calendar.DAY_OF_YEAR))
				return i;
		return -1;
	}

	/** "5 March", with the year only when it is not the current one. */
	private static String day(Calendar c, int months, Resources r){
		return c.get(Calendar.DAY_OF_MONTH)+" "+r.getStringArray(months)[c.get(Calendar.MONTH)]
				+(c.get(Calendar.YEAR)!=Calendar.getInstance().get(Calendar.YEAR) ? " "+c.get(Calendar.YEAR) : "");
	}

	public static String langDate(Resources r, int time){
		Calendar c=calendar(time);
		String hm=c.get(Calendar.HOUR_OF_DAY)+":"+String.format("%02d", c.get(Calendar.MINUTE));
		int ago=daysAgo(c);
		return ago==0 ? r.getString(R.string.today_at, hm) : ago==1 ? r.getString(R.string.yesterday_at, hm)
				: r.getString(R.string.date_at, day(c, R.array.months_short, r), hm);
	}

	public static String langDateDay(int time){
		Resources r=res!=null ? res : VKApplication.context.getResources();
		Calendar c=calendar(time);
		int ago=daysAgo(c);
		return ago==0 ? r.getString(R.string.today) : ago==1 ? r.getString(R.string.yesterday) : day(c, R.array.months_full, r);
	}

	/** A server time as "N minutes ago" on the server's clock; older than 4 hours as langDate. */
	public static String langDateRelative(int time, Resources r){
		return relative(time, r, timeDiff);
	}

	/** As langDateRelative for a time taken from the local clock. */
	public static String langDateRelativeNoDiff(int time, Resources r){
		return relative(time, r, 0);
	}

	private static String relative(int time, Resources r, int diff){
		int ago=(int)(System.currentTimeMillis()/1000L)+diff-time;
		if(ago<10) return r.getString(R.string.date_ago_now);
		if(ago<60) return langPlural(R.array.date_ago_secs, ago, r);
		if(ago<3600) return langPlural(R.array.date_ago_mins, ago/60, r);
		if(ago<4*3600) return langPlural(R.array.date_ago_hrs, ago/3600, r);
		return langDate(r, time);
	}

	public static String langFileSize(long bytes, Resources r){
		if(bytes<1024) return r.getString(R.string.fsize_b, String.valueOf(bytes));
		if(bytes<1024*1024) return r.getString(R.string.fsize_kb, String.valueOf(bytes/1024));
		return r.getString(R.string.fsize_mb, String.format("%.1f", bytes/1048576f));
	}

	/** [id1|Name] and [club1|Name] become links that WallActivity opens (groups as negative ids). */
	public static String replaceMentions(String s){
		return s.replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "<a href='vkontakte://profile/$1'>$2</a>")
				.replaceAll("\\[(?:club|public|event)(\\d+)\\|([^\\]]+)\\]", "<a href='vkontakte://profile/-$1'>$2</a>");
	}

	/** The server's escaped text as plain text. */
	public static String replaceHTML(String s){
		return s.replaceAll("<br\\s*/?>", "\n").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	public static boolean hasSysFeature(PackageManager pm, String feature){
		try{
			return pm.hasSystemFeature(feature);
		}catch(Throwable x){
			return true;
		}
	}

	/** A map image around the point from the server, at double size on dense screens. */
	public static String getStaticMapURL(double lat, double lon, int w, int h){
		return ServerConfig.getBaseUrl(VKApplication.context)+"/maps/static?center="+lat+","+lon+"&zoom=15&size="+w+"x"+h
				+"&scale="+(displayDensity>1 ? 2 : 1);
	}

	/**
	 * Sorts friends by MainActivity.friendListSort (first name, last name or the hints order) and
	 * tells the friend lists to redraw.
	 */
	public static void sortFriendList(){
		Vector<UserProfile> list=friends;
		if(list==null) return;
		final int mode=MainActivity.friendListSort;
		final HashMap<Integer, Integer> hints=new HashMap<Integer, Integer>();
		for(int i=0;friendHints!=null && i<friendHints.length;i++)
			hints.put(friendHints[i], i);
		final Collator collator=Collator.getInstance();
		Collections.sort(list, new Comparator<UserProfile>(){
			public int compare(UserProfile a, UserProfile b){
				if(mode==MainActivity.FS_HINTS){
					Integer x=hints.get(a.uid), y=hints.get(b.uid);
					return Integer.compare(x!=null ? x : Integer.MAX_VALUE, y!=null ? y : Integer.MAX_VALUE);
				}
				return mode==MainActivity.FS_LASTNAME ? collator.compare(a.lastName+" "+a.firstName, b.lastName+" "+b.firstName)
						: collator.compare(a.firstName+" "+a.lastName, b.firstName+" "+b.lastName);
			}
		});
		if(VKApplication.context!=null)
			VKApplication.context.sendBroadcast(new Intent(FriendsActivity.ACTION_FRIEND_LIST_CHANGED).setPackage(VKApplication.context.getPackageName()));
	}

	/**
	 * GETs url through the shared client; w (if given) holds the request so it can be aborted.
	 * Returns the body of a 2xx reply, otherwise null.
	 */
	public static byte[] getURL(String url, ImageCache.RequestWrapper w){
		HttpGet get=null;
		try{
			get=new HttpGet(url);
			if(w!=null) w.request=get;
			HttpResponse resp=LegacyHttpClient.create(VKApplication.context).execute(get);
			byte[] data=EntityUtils.toByteArray(resp.getEntity());
			return resp.getStatusLine().getStatusCode()/100==2 ? data : null;
		}catch(Exception x){
			if(get!=null) get.abort();
			return null;
		}
	}

	/** state is a paint's drawableState, which is null until the text is first drawn. */
	public static boolean isPressedOrSelected(int[] state){
		if(state!=null) for(int s:state)
			if(s==android.R.attr.state_pressed || s==android.R.attr.state_selected)
				return true;
		return false;
	}

	public static Bitmap getResBitmap(Resources r, int id){
		synchronized(resBitmaps){
			if(!resBitmaps.containsKey(id))
				resBitmaps.put(id, BitmapFactory.decodeResource(r, id));
			return resBitmaps.get(id);
		}
	}
}
