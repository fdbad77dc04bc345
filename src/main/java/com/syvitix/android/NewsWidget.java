/*
 * Runs a home-screen widget that shows one news post at a time from the newsfeed cache, with
 * buttons to step through posts, refresh, open the post, write a new post or open the main screen.
 * State is held in static fields that persist between broadcasts: the current RemoteViews, the
 * entries array, the position index and the login and click flags. onUpdate and updateIt load the
 * saved session from preferences into Global when needed, then build either the post layout
 * (initViews then fillData) or the info layout (initInfoViews then showInfo). onReceive dispatches
 * the button actions, refresh fetches fresh entries, and doUpdate pushes the static views to every
 * widget instance.
 */
package com.syvitix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.android.api.NewsfeedGet;
import com.syvitix.android.cache.NewsfeedCache;

import java.util.Vector;

import org.acra.ErrorReporter;

public class NewsWidget extends AppWidgetProvider {
	public static final String ACTION_NEXT_POST = "NextPost";
	public static final String ACTION_PREV_POST = "PrevPost";
	public static final String ACTION_OPEN_POST = "OpenPost";
	public static final String ACTION_UPDATE = "Update";
	public static final String ACTION_REFRESH = "Refresh";
	public static final String ACTION_INFO_CLICK = "InfoClick";
	public static final String ACTION_SHOW_ERROR = "ShowError";
	
	/**
	 * Each init method replaces this object, and doUpdate pushes whatever it holds, so the last
	 * layout built is the one shown.
	 */
	private static RemoteViews views;
	/**
	 * Index into entries; onReceive wraps it at both ends, so with a non-empty array it stays in
	 * 0..length-1.
	 */
	private static int position = 0;
	/**
	 * Starts empty so that the first fillData call loads posts from NewsfeedCache.
	 */
	private static NewsEntry[] entries = new NewsEntry[0];
	/**
	 * Set from whether preferences contained "sid" at the last check; if Global.inited is already
	 * true, the init blocks are skipped and this keeps its previous value.
	 */
	private static boolean loggedIn=false;
	/**
	 * Written by showInfo and read when the info text is clicked.
	 */
	private static boolean openAppOnInfoClick=false;
	/**
	 * Makes the next fillData reload from the cache even when entries is non-empty; fillData
	 * clears it after loading.
	 */
	private static boolean forceUpdate=false;
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		if(views==null)
			initViews(context);
		// Session setup: copies uid, token and secret from preferences into Global and records
		// display density. The same block is repeated in initViews, initInfoViews and updateIt.
		if(!Global.inited){
	 		SharedPreferences prefs=LegacyDeviceCompat.preferences(context.getApplicationContext(), null, Context.MODE_PRIVATE);
	 		if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}
		if(loggedIn){
			initViews(context);
			fillData(views, context);
		}else{
			initInfoViews(context);
			showInfo(views, R.string.widget_not_logged_in, context, true, true, true);
		}
		// Only the ids passed by the system are updated here, unlike doUpdate, which targets every
		// instance.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * Builds the post layout and attaches click handlers. Each broadcast intent has a different
	 * action, so PendingIntent matching keeps them distinct even though all use request code 0.
	 */
	private void initViews(Context context) {
		views=new RemoteViews(context.getPackageName(), R.layout.widget_news);
		
		if(!Global.inited){
	 		SharedPreferences prefs=LegacyDeviceCompat.preferences(context.getApplicationContext(), null, Context.MODE_PRIVATE);
	 		if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}

		// Навешиваем события клика на кнопки
		Intent _newIntent = new Intent(context, NewsWidget.class);
		_newIntent.setAction(ACTION_NEXT_POST);
		PendingIntent pendingQuotesIntent = PendingIntent.getBroadcast(context, 0, _newIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_next, pendingQuotesIntent);
		
		// Навешиваем события клика на кнопки
		Intent _prevIntent = new Intent(context, NewsWidget.class);
		_prevIntent.setAction(ACTION_PREV_POST);
		PendingIntent _pendingQuotesIntent = PendingIntent.getBroadcast(context, 0, _prevIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_prev, _pendingQuotesIntent);
		
		// Навешиваем события клика на кнопки
		Intent _refreshIntent = new Intent(context, NewsWidget.class);
		_refreshIntent.setAction(ACTION_REFRESH);
		PendingIntent _refreshPIntent = PendingIntent.getBroadcast(context, 0, _refreshIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_refresh, _refreshPIntent);
		
		Intent _openIntent = new Intent(context, NewsWidget.class);
		_openIntent.setAction(ACTION_OPEN_POST);
		PendingIntent _openPIntent = PendingIntent.getBroadcast(context, 0, _openIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_post, _openPIntent);
		
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a widget rather
		// than from an activity.
		Intent _peekIntent = new Intent(context, NewPostActivity.class);
		_peekIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent _peekPIntent = PendingIntent.getActivity(context, 0, _peekIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_newpost, _peekPIntent);
		
		Intent _vkIntent = new Intent(context, MainActivity.class);
		_vkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		PendingIntent _vkPIntent = PendingIntent.getActivity(context, 0, _vkIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_logo, _vkPIntent);
	}
	
	/**
	 * Builds the message layout, which has no previous, next or open-post handlers; a click on the
	 * text is routed back as ACTION_INFO_CLICK.
	 */
	private void initInfoViews(Context context){
		views=new RemoteViews(context.getPackageName(), R.layout.widget_news_info);
		
		if(!Global.inited){
	 		SharedPreferences prefs=LegacyDeviceCompat.preferences(context.getApplicationContext(), null, Context.MODE_PRIVATE);
	 		if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}
		
		// Навешиваем события клика на кнопки
		Intent _refreshIntent = new Intent(context, NewsWidget.class);
		_refreshIntent.setAction(ACTION_REFRESH);
		PendingIntent _refreshPIntent = PendingIntent.getBroadcast(context, 0, _refreshIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_refresh, _refreshPIntent);
		
		Intent _peekIntent = new Intent(context, NewPostActivity.class);
		_peekIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent _peekPIntent = PendingIntent.getActivity(context, 0, _peekIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_newpost, _peekPIntent);
		
		Intent _vkIntent = new Intent(context, MainActivity.class);
		_vkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		PendingIntent _vkPIntent = PendingIntent.getActivity(context, 0, _vkIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_logo, _vkPIntent);
		
		Intent _infoIntent = new Intent(context, NewsWidget.class);
		_infoIntent.setAction(ACTION_INFO_CLICK);
		PendingIntent _infoPIntent = PendingIntent.getBroadcast(context, 0, _infoIntent, 0);
		views.setOnClickPendingIntent(R.id.w_news_info_text, _infoPIntent);
		
	}
	

	// Заполнение контрола данными из кеша новостей
	public void fillData(RemoteViews rv, Context ctx) {
		try {
			// Loads from the cache on the first call, after the array is emptied, or when forced;
			// otherwise it reuses the array already in memory.
			if(entries==null || entries.length==0 || forceUpdate){
				Log.d("vk", "querying");	
				entries = NewsfeedCache.getPostsOnly(ctx);
				forceUpdate=false;
			}
			// An empty cache or a position past the new array's end throws here, and the catch
			// below swaps in the "no news" message layout.
			NewsEntry e = entries[position];
			rv.setTextViewText(R.id.w_news_username,e.userName);
			// Text and attachment summary are separated by <br/> only when both exist, e.g. "Hi"
			// plus one photo gives "Hi<br/>" followed by the colored photo label.
			String str = "";
			if(e.text.length()>0){
				str = preprocessText(e.text);
				if(e.attachments.size()>0)
					str+="<br/>";
			}
			if(e.attachments.size()>0){
				str += getAttachmentsText(e.attachments);
			}
			rv.setTextViewText(R.id.w_news_text, Html.fromHtml(str));
			rv.setTextViewText(R.id.w_news_time,Global.langDate(ctx.getResources(), e.time_l));
			// A non-zero retweetUID shows the repost icon and name; otherwise both are removed
			// from the layout with GONE.
			if(e.retweetUID!=0){
				rv.setViewVisibility(R.id.w_news_retweet_icon, View.VISIBLE);
				rv.setViewVisibility(R.id.w_news_retweet_name, View.VISIBLE);
				rv.setTextViewText(R.id.w_news_retweet_name, e.retweetUserName);
			}else{
				rv.setViewVisibility(R.id.w_news_retweet_icon, View.GONE);
				rv.setViewVisibility(R.id.w_news_retweet_name, View.GONE);
			}
			loadPhoto(rv, e.userPhotoURL, ctx);
		} catch (Exception ex) {
			// The catch writes to the static views field, not to rv; every caller shown passes
			// views.
			initInfoViews(ctx);
			showInfo(views, R.string.no_news, ctx, false, false, false);
		}
	}
	
	/**
	 * Puts a message into the layout. Exactly one of the two refresh buttons stays visible: the
	 * disabled one when disableRefresh is true. hideNewPost uses INVISIBLE, so the button keeps
	 * its space.
	 */
	public void showInfo(RemoteViews rv, int resID, Context context, boolean hideNewPost, boolean openAppOnClick, boolean disableRefresh){
		// A null rv gets the post layout built by initViews.
		if(rv==null){
		 	initViews(context); 
			rv=views;   
		}
	    rv.setViewVisibility(R.id.w_news_info_text, View.VISIBLE);
	    if(hideNewPost)
	    	rv.setViewVisibility(R.id.w_news_btn_newpost, View.INVISIBLE);
	    openAppOnInfoClick=openAppOnClick;
		rv.setTextViewText(R.id.w_news_info_text, context.getResources().getString(resID));
		rv.setViewVisibility(R.id.w_news_btn_refresh_disabled, disableRefresh ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(R.id.w_news_btn_refresh, !disableRefresh ? View.VISIBLE : View.GONE);
	}
	
	// Загрузка фотографии в контрол
	private void loadPhoto(final RemoteViews rv, final String url, final Context context) {
		// Если уже есть в кеше, используем как есть
		if (ImageCache.isInCache(url)) {
			Bitmap bmp = ImageCache.get(url);
			rv.setImageViewBitmap(R.id.w_news_photo, bmp);
		} else {
			rv.setImageViewResource(R.id.w_news_photo, R.drawable.photo_loading);
			// Если нет в кеше, то загружаем в отдельном потоке
			new Thread(new Runnable(){
				public void run(){
					final Bitmap bmp = ImageCache.get(url);
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						public void run(){
							rv.setImageViewBitmap(R.id.w_news_photo, bmp);
							doUpdate(context);
						}
					});
				}
			}).start();
		}
	}
	
	// Обработка событий от кнопок виджета
	public void onReceive(Context context, Intent intent){
		// Calling super first lets the standard widget update broadcast reach onUpdate. The action
		// checks below are separate if statements, not an else chain.
		super.onReceive(context, intent);
		if(ACTION_NEXT_POST.equals(intent.getAction())){
			// Wraps forward: with 5 entries, 4 becomes 5 and then 0.
			position ++;
			if(position >= entries.length)
				position = 0;
			updateIt(context);
		}
		if(ACTION_PREV_POST.equals(intent.getAction())){
			// Wraps backward: 0 becomes -1 and then length-1; with no entries it stays -1, and
			// fillData then throws and shows the "no news" message.
			position --;
			if(position==-1)
				position=entries.length - 1;
			updateIt(context);
		}
		if(ACTION_REFRESH.equals(intent.getAction())){
			refresh(context);
		}
		if(ACTION_OPEN_POST.equals(intent.getAction())){
			// A stale position forces a reload and rebuild but does not push it; the bounds check
			// below then returns if the position is still out of range.
			if(entries.length<=position){
				forceUpdate=true;
				initViews(context);
				fillData(views, context);
			}
			if(position<0 || position>=entries.length)
				return;
			Intent _intent = new Intent(context, PostViewActivity.class);
			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Passes the selected entry itself to the post screen as the "entry" extra.
			_intent.putExtra("entry", entries[position]);
			context.startActivity(_intent);
		}
		if(ACTION_UPDATE.equals(intent.getAction())){
			// Jumps back to the first post and forces a cache reload before redrawing.
			position=0;
			forceUpdate=true;
			updateIt(context);
		}
		// Opens the main screen only if the last showInfo call asked for it; in the code shown,
		// that is the not-logged-in message.
		if(ACTION_INFO_CLICK.equals(intent.getAction()) && openAppOnInfoClick){
			Intent aIntent=new Intent(context, MainActivity.class);
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(aIntent);
		}
		if(ACTION_SHOW_ERROR.equals(intent.getAction())){
			Toast.makeText(context, context.getResources().getString(R.string.err_text), Toast.LENGTH_SHORT).show();
		}
	}
	
	// Обновление контрола
	public void updateIt(Context context){
		if(views==null)
			initViews(context);
		if(Global.inited && loggedIn)
		   if(LegacyDeviceCompat.preferences(context.getApplicationContext(), null, Context.MODE_PRIVATE).contains("sid"))
		    loggedIn=true;
		   else loggedIn=false;
		else{
			entries = new NewsEntry[0];
			SharedPreferences prefs=LegacyDeviceCompat.preferences(context.getApplicationContext(), null, Context.MODE_PRIVATE);
			if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}
		if(loggedIn){
		 	initViews(context);  
			fillData(views, context);
		}else{
			initInfoViews(context);
			showInfo(views, R.string.widget_not_logged_in, context, true, true, true);
		}
		doUpdate(context);
	}
	
	private void refresh(final Context context){
		// The "refreshing" message, with refresh disabled, is pushed before the request so that it
		// appears while the request runs.
		initInfoViews(context);
		showInfo(views, R.string.refreshing, context, false, false, true);
		doUpdate(context);
		// Requests the feed with arguments 0 and 20. Success resets to the first post, replaces
		// the cache, redraws and sends the RELOAD_FROM_CACHE broadcast to the rest of the app.
		// Failure broadcasts ACTION_SHOW_ERROR back to this receiver and redraws from the entries
		// already held.
		new NewsfeedGet(0, 20).setCallback(new NewsfeedGet.Callback(){
			public void success(NewsEntry[] _entries){
				position = 0;
				NewsfeedCache.replace(_entries, context);
				entries = _entries;
				initViews(context);
				fillData(views, context);
				doUpdate(context);
				Intent intent=new Intent("com.syvitix.android.RELOAD_FROM_CACHE");
				context.sendBroadcast(intent);
			}
			public void fail(int ecode, String emsg){
				// Sent as a broadcast so that onReceive shows the err_text toast.
				Intent intent=new Intent(context, NewsWidget.class);
				intent.setAction(NewsWidget.ACTION_SHOW_ERROR);
				context.sendBroadcast(intent);
				position=0;
				initViews(context);
				fillData(views, context);
				doUpdate(context);
			}
		}).exec();
	}
	
	// Проапдейтить контрол
	private void doUpdate(Context context) {
		try {
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			awm.updateAppWidget(new ComponentName(context, NewsWidget.class), views);	
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
	
	private String preprocessText(String s) {
		String tmp = s;
		// Turns each anchor into a colored font span that keeps only the link text, e.g. an anchor
		// around "news" becomes a font tag around "news".
		tmp = tmp.replaceAll("<a href=[\"'][^\"]+[\"']>([^<]+)</a>", "<font color='#2B587A'>$1</font>");
		// Caps the text at 300 characters and appends "...", so a 350-character text becomes 303
		// characters.
		if (tmp.length() > 300) {
			tmp=tmp.substring(0, 300)+"...";
		}
		return tmp;
	}
	
	/**
	 * Builds an HTML summary of the attachments. Link hosts, poll questions, the place label and
	 * note titles are appended in their original order. The counted kinds are then inserted at the
	 * front in the order documents, audio, video, photos, so the final order is photos, videos,
	 * audio, documents, then the rest. For example, 2 photos and 1 link give [plural photo label,
	 * host].
	 */
	private String getAttachmentsText(Vector<Attachment> atts){
		int numPhotos=0, numVideos=0, numAudios=0, numDocs=0;
		Vector<String> els=new Vector<String>();
		for(Attachment a:atts){
			if(a instanceof PhotoAttachment) numPhotos++;
			if(a instanceof VideoAttachment) numVideos++;
			if(a instanceof AudioAttachment) numAudios++;
			if(a instanceof DocumentAttachment) numDocs++;
			if(a instanceof LinkAttachment)
				els.add(((LinkAttachment)a).url.split("/")[2]);
			if(a instanceof PollAttachment)
				els.add(((PollAttachment)a).question);
			if(a instanceof GeoAttachment)
				els.add(VKApplication.context.getResources().getString(R.string.place));
			if(a instanceof NoteAttachment)
				els.add(((NoteAttachment)a).title);
		}
		if(numDocs>0){
			// A count of one uses the singular string; higher counts use langPlural with the
			// matching array.
			if(numDocs==1)
				els.add(0, VKApplication.context.getResources().getString(R.string.doc));
			else
				els.add(0, Global.langPlural(R.array.num_attach_document, numDocs, VKApplication.context.getResources()));
		}
		if(numAudios>0){
			if(numAudios==1)
				els.add(0, VKApplication.context.getResources().getString(R.string.audio));
			else
				els.add(0, Global.langPlural(R.array.num_attach_audio, numAudios, VKApplication.context.getResources()));
		}
		if(numVideos>0){
			if(numVideos==1)
				els.add(0, VKApplication.context.getResources().getString(R.string.video));
			else
				els.add(0, Global.langPlural(R.array.num_attach_video, numVideos, VKApplication.context.getResources()));
		}
		if(numPhotos>0){
			if(numPhotos==1)
				els.add(0, VKApplication.context.getResources().getString(R.string.photo));
			else
				els.add(0, Global.langPlural(R.array.num_attach_photo, numPhotos, VKApplication.context.getResources()));
		}
		// All labels are joined by <br/> inside one colored font span; with no attachments the
		// result is an empty string.
		return els.size()>0 ? ("<font color='#2B587A'>"+TextUtils.join("<br/>", els)+"</font>") : "";
	}
	
	/**
	 * Opens the database "cache" at version 1. inited becomes false only when onCreate runs,
	 * meaning the database was newly created; onUpgrade does nothing.
	 */
	public class CacheOpenHelper extends SQLiteOpenHelper {
		   boolean inited=true;
	     public CacheOpenHelper(Context context) {
	          super(context.getApplicationContext(), "cache", null, 1);
	     } 
	    
	    @Override
	     public void onCreate(SQLiteDatabase db) {
	          inited=false;
	     } 
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
