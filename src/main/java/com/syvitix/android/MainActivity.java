/*
 * Hosts the app's main screen as an activity group with a five-tab bar, and copies preferences
 * into static fields that other classes read. onCreate builds the tabs and then either restores a
 * saved session from private preferences or starts the login screen. The login result arrives in
 * onActivityResult, which can chain into the friend-suggestion and sync-settings screens. onResume
 * reloads settings after the settings screen returns, refreshes counters and cookies, and exits if
 * the long-poll service has asked all activities to finish. The static flags inited and firstRun
 * outlive a recreated activity, so some setup runs only once per process.
 */
package com.syvitix.android;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvitix.android.api.GetWallInfo;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.acra.ErrorReporter;

public class MainActivity extends ActivityGroup{
	
	/**
	 * Sort orders for the friend list, mapped from the friendsOrder preference: "hints" and
	 * "lastname" pick their own orders, and any other value falls back to first name.
	 */
	public static final int FS_FIRSTNAME=0;
	public static final int FS_LASTNAME=1;
	public static final int FS_HINTS=2;
	
	private static final int SETTINGS_REQUEST_CODE = 103;
	public static boolean showBack=false;
	public static int friendListSort=FS_HINTS;
	/**
	 * Milliseconds between updates. It is parsed from a string preference, so a non-numeric value
	 * throws NumberFormatException in onCreate or onResume.
	 */
	public static int updateInterval=180000; // 3 min
	public static boolean loadImages=true;
	public static boolean useHTTPS=true;
	public static boolean notifySound=true, notifyVibration=true, notifyLED=true;
	/**
	 * Set at the start of onCreate. onDestroy clears it only if it still points to that same
	 * instance, so an older activity's teardown does not unset a newer one.
	 */
	public static MainActivity lastInstance=null;
	/**
	 * Static guard that makes checkUserInfo do its work once per process, even if this activity is
	 * recreated.
	 */
	private static boolean inited=false;
	/**
	 * Becomes false after the first onResume; every later resume asks the long-poll object to
	 * refresh its counters.
	 */
	private static boolean firstRun=true; 
	
	/**
	 * Registered on the application context and guarded by this static field, so it is tied to the
	 * process rather than to one activity instance.
	 */
	private static NetworkStateReceiver netStateReceiver=null;
	
	ProgressDialog progrDlg;
	
	ExtendedTabBar tabbar;
	WebView webView;
	View slidingPlayerView;
	/**
	 * inSettings is set by showSettings so that the next onResume reloads preferences.
	 */
	boolean backp=false, inSettings=false;
	boolean backAllowed=true;
	CallStateListener cl;
	/**
	 * Holds the enableC2DM value from just before settings opened; onResume compares against it so
	 * C2DM is started or stopped only when the setting changed.
	 */
	private boolean prevC2DM=false;
	
	Vector<View> tabviews=new Vector<View>(); 
	
	@Override
	public void onAttachedToWindow() {
    	// Requests a 32-bit RGBA surface once the window exists.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Set before super.onCreate so that code reached during creation can already find this
		// instance.
		lastInstance=this;
		super.onCreate(savedInstanceState);
        // Kept in Global for code that has no Context of its own.
        Global.res=getResources();
        Global.displayDensity = getResources().getDisplayMetrics().density;
        
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        showBack=false;
        loadImages=prefs.getBoolean("loadImages", true);
        useHTTPS=prefs.getBoolean("useHTTPS", true);
        notifySound=prefs.getBoolean("notifySound", true);
        notifyVibration=prefs.getBoolean("notifyVibrate", true);
        notifyLED=prefs.getBoolean("notifyLED", true);
        // A malformed ringtone value is ignored and leaves the previous Global value in place.
        try{
        	Global.prefNotifyRingtone=Uri.parse(prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        }catch(Exception x){}

		
        String fs=prefs.getString("friendsOrder", "hints");
        Log.d("vk", "sort="+fs);
        if(fs.equals("hints"))
        	friendListSort=FS_HINTS;
        else if(fs.equals("lastname"))
        	friendListSort=FS_LASTNAME;
        else
        	friendListSort=FS_FIRSTNAME;
        
        updateInterval=Integer.parseInt(prefs.getString("updateInterval", "180000")); 
        
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        tabbar=new ExtendedTabBar(this);
        setContentView(tabbar);
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The tab order fixes the indexes used elsewhere in this class: 1 is messages, 3 is audio
        // and 4 is friends.
        tabbar.addTab(R.string.tab_news, R.drawable.tab_news, NewsfeedActivity.class);
        tabbar.addTab(R.string.tab_messages, R.drawable.tab_messages, DialogsActivity.class);
        tabbar.addTab(R.string.tab_profile, R.drawable.tab_profile, WallActivity.class);
        tabbar.addTab(R.string.tab_audio, R.drawable.tab_audio, AudioListActivity.class);
        tabbar.addTab(R.string.tab_friends, R.drawable.tab_friends, FriendsActivity.class);
        tabbar.setDraggingEnabled(false);
        
        // If the long-poll object already exists, the badges are seeded from its static counts so
        // a recreated activity shows them at once.
        if(Global.longPoll!=null){
        	setTabBadge(1, LongPollService.numNewMessages);
        	setTabBadge(4, LongPollService.numFriendRequests);
        }
        
        // On the first start in this process, a stored sid restores the session; otherwise
        // AuthActivity starts with request code 100. The call-state listener is registered only on
        // this path.
        if(!Global.inited){
            prefs=LegacyDeviceCompat.preferences(getApplicationContext(), null, MODE_PRIVATE);
        	if(prefs.contains("sid")){
        		Global.uid=prefs.getInt("uid", 0);
        		Global.accessToken=prefs.getString("sid", null);
        		Global.secret=prefs.getString("secret", null);
        		NewsfeedActivity.sharedInstance.loadData();
        		ErrorReporter.getInstance().putCustomData("vk_uid", ""+Global.uid);
        		
        		try{
        			// The key joins the uid and the version code; for example, uid 5 with version
        			// 12 gives welcome_screen_shown5_12, so the screen shows once per user per app
        			// version.
        			if(prefs.contains("welcome_screen_shown"+Global.uid+"_"+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)==false){
        	        	Intent intent=new Intent(this, WelcomeActivity.class);
        	        	startActivity(intent);
        	        }
        		}catch(Exception x){}
        		
        		checkUserInfo();
        	}
        	else{
        		startActivityForResult(new Intent(this, AuthActivity.class), 100);
        	}
        	
        	TelephonyManager tel=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	cl=new CallStateListener();
        	tel.listen(cl, PhoneStateListener.LISTEN_CALL_STATE);
        	
        }else{
        	// When already inited, the tab bar is made visible straight away instead of waiting
        	// for user info.
        	tabbar.getTabsView().setVisibility(View.VISIBLE);
        	userInfoLoaded();
        	NewsfeedActivity.sharedInstance.loadData();
        }
        
        // On a mobile network, big images are disabled if bigImagesMobile is false or the subtype
        // is EDGE or GPRS. Here the flag is only ever set; onResume clears it before checking
        // again.
        ConnectivityManager _cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo _ni=_cm.getActiveNetworkInfo();
		if(_ni!=null){
			String type=_ni.getSubtypeName();
			prefs=PreferenceManager.getDefaultSharedPreferences(this);
			if(_ni.getTypeName()!=null && _ni.getTypeName().startsWith("mobile")){
				if(!prefs.getBoolean("bigImagesMobile", true) || "EDGE".equalsIgnoreCase(type) || "GPRS".equalsIgnoreCase(type)){
					NetworkStateReceiver.disableBigImages=true;
					Log.i("vk", "Big images disabled!!");
				}
			}
		}
        
        Global.inited=true;
        if(netStateReceiver==null)
        	getApplicationContext().registerReceiver(netStateReceiver=new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        slidingPlayerView=View.inflate(this, R.layout.sliding_player, null);
        Global.setFontOnAll(slidingPlayerView);
        // Delayed by 100 ms so the decor view has its size. The top of the visible display frame
        // becomes the player's top margin, and the player is added hidden over the decor view.
        tabbar.postDelayed(new Runnable(){
			public void run() {
				Rect r=new Rect();
		        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				p.topMargin=r.top;
				p.gravity=Gravity.BOTTOM;
				slidingPlayerView.setLayoutParams(p);
				slidingPlayerView.setVisibility(View.GONE);
				((FrameLayout)getWindow().getDecorView()).addView(slidingPlayerView);
			}
        }, 100);
    }
	
	/**
	 * Runs once per process. Below SDK 8, if no enableC2DM choice is stored yet, it stores true
	 * and starts C2DM. If no username is cached, it fetches the user's wall info and saves the
	 * fields as delimited strings; otherwise it marks the network connected when one is available
	 * and asks NetworkStateReceiver to update.
	 */
	@SuppressWarnings("deprecation")
	private void checkUserInfo() {
		if(inited)
			return;
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        if(Integer.parseInt(Build.VERSION.SDK)<8 && !prefs.contains("enableC2DM")){
        	prefs.edit().putBoolean("enableC2DM", true).commit();
        	C2DM.start();
        }
        prefs=LegacyDeviceCompat.preferences(this, null, MODE_PRIVATE);
		if(!prefs.contains("username")){
			NetworkStateReceiver.userInfoUpdated=true;
			final SharedPreferences _p=prefs;
			new GetWallInfo(Global.uid).setCallback(new GetWallInfo.Callback(){
				public void success(String[] name, String photo, String _univ, String _country, boolean _can_write, boolean _is_friend, boolean _is_request_sent, Photo[] photos, int[] counters, HashMap<String, String> userInfo) {
					// Photos are stored as id|thumbURL entries joined by ';'; two photos give
					// "1|a;2|b". The leading ';' is cut only when at least one photo was added.
					String sphotos="";
					for(Photo p:photos){
						sphotos+=";"+p.id+"|"+p.thumbURL;
					}
					if(sphotos.length()>0)
						sphotos=sphotos.substring(1);
					
					// Counters are joined with '|'; for example, {3,0,7} becomes "3|0|7".
					String ctrs="";
					for(int c:counters){
						ctrs+="|"+c;
					}
					ctrs=ctrs.substring(1);
					
					String uinfo="";
					Set<String> ik=userInfo.keySet();
					for(String k:ik){
						// Profile entries are stored as key|value pairs joined by "<>". Any "<>"
						// inside a value becomes "< >", so a value can never contain the
						// separator.
						uinfo+="<>"+k+"|"+userInfo.get(k).replace("<>", "< >");
					}
					if(uinfo.length()>0)
						uinfo=uinfo.substring(2);
					
					_p.edit().putString("username", name[0]).putString("username1", name[1]).putString("username2", name[2]).putString("userphoto", photo).putString("userphotos", sphotos).putString("usercounters", ctrs)
					.putString("userinfo", uinfo).putString("useruniversity", _univ).putString("usercity", _country).commit();
				}
				public void fail(int ecode, String emsg) {
				}
			}).wrapProgress(this).exec(this);
		}else{
        	ConnectivityManager _cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo _ni=_cm.getActiveNetworkInfo();
        	if(_ni!=null && _ni.isAvailable()){
        		NetworkStateReceiver.isConnected=true;
        		NetworkStateReceiver.updateInfo(MainActivity.this);
			}
	    }
		
		// Set while the wall-info request may still be pending, so a repeat call returns at once.
		inited=true;
	}
	
	/**
	 * A count of zero or less passes null and hides the badge. From 10000 up, the count is shown
	 * in whole thousands rounded down; 12345 gives 12.345, floored to "12K".
	 */
	public void setTabBadge(int tabIndex, int number){
		if(number<=0)
			tabbar.setTabBadge(tabIndex, null);
		else if(number<10000)
			tabbar.setTabBadge(tabIndex, number+"");
		else{
			tabbar.setTabBadge(tabIndex, ""+(int)Math.floor(number/1000f)+"K");
		}
	}
		
	/**
	 * Code 100 is the login result, and a failed login exits the app. After a successful login, a
	 * new user (new_user equal to the uid) goes to friend suggestions (104), then on SDK above 4
	 * to the sync-settings screen (105), and then to the messages tab. Other users see the welcome
	 * screen once per version. Code 101 sets Global.authOK when the result is OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==100){
			if(resultCode==RESULT_OK){
		        NewsfeedActivity.sharedInstance.loadData();
	    		ErrorReporter.getInstance().putCustomData("vk_uid", ""+Global.uid);
	        	SharedPreferences prefs=LegacyDeviceCompat.preferences(getApplicationContext(), null, MODE_PRIVATE);
				try{
					if(LegacyDeviceCompat.preferences(this, null, MODE_PRIVATE).getInt("new_user", -1)==Global.uid){
						// new_user is removed before suggestions start, so the chain runs only
						// once for that account.
						LegacyDeviceCompat.preferences(this, null, MODE_PRIVATE).edit().remove("new_user").commit();
						startActivityForResult(new Intent(this, SuggestFriendsActivity.class), 104);
					}else if(prefs.contains("welcome_screen_shown"+Global.uid+"_"+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)==false){
		        		Intent intent=new Intent(this, WelcomeActivity.class);
		        		startActivity(intent);
		        	}
		        }catch(Exception x){}
	        	
		        NetworkStateReceiver.updateInfo(this);
			}else{
				exitApp();
			}
		}
		if(requestCode==101){
			if(resultCode==RESULT_OK){
				Global.authOK=true;
			}
		}
		if(requestCode==104){
			if(Integer.parseInt(Build.VERSION.SDK)>4){
				Intent intent=new Intent(this, WelcomeActivity.class);
	    		intent.setAction("syncsettings");
	    		startActivityForResult(intent, 105);
			}else{
				tabbar.setCurrentTab(1, false);
			}
		}
		if(requestCode==105){
			tabbar.setCurrentTab(1, false);
		}
		// Result code 2 from settings restarts this activity: it finishes, then starts a fresh
		// MainActivity.
		if(requestCode==SETTINGS_REQUEST_CODE && resultCode == 2){
			finish();
			
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(i);
		}
	}
	
	public void userInfoLoaded(){
		// Fades in over 300 ms only when the bar is INVISIBLE; a visible or GONE bar is left as it
		// is.
		if(tabbar.getTabsView().getVisibility()==View.INVISIBLE){
			AlphaAnimation fade=new AlphaAnimation(0f, 1f);
			fade.setDuration(300);
			tabbar.getTabsView().setVisibility(View.VISIBLE);
			tabbar.getTabsView().startAnimation(fade);
		}
	}
	
	public void userPhotoLoaded(){
		
	}
	
	public void onDestroy() {
		Log.e("vk", "Main activity destroy");
		if(lastInstance==this)
			lastInstance=null;
		super.onDestroy();
	}
	
	public void showAbout(){
		// Any exception, such as a failed package lookup, ends silently with no dialog.
		try{
			// The message starts with an img tag. The getter returns the about icon whatever the
			// source, bounded to its intrinsic size.
			Html.ImageGetter igetter=new Html.ImageGetter(){
				public Drawable getDrawable(String source) {
					Drawable bmp=MainActivity.this.getResources().getDrawable(R.drawable.ic_about);
					bmp.setBounds(0, 0, bmp.getIntrinsicWidth(), bmp.getIntrinsicHeight());
					return bmp;
				}
			};
			AlertDialog.Builder dlg=new AlertDialog.Builder(this);
			dlg.setTitle(getResources().getString(R.string.menu_about));
			dlg.setMessage(Html.fromHtml("<img src='1'/><br/>"+getResources().getString(R.string.about_text, getPackageManager().getPackageInfo(getPackageName(), 0).versionName), igetter, null));
			dlg.setPositiveButton("OK", null);
			dlg.setIcon(android.R.drawable.ic_dialog_info);
			// The message TextView can be styled only after show() has built the dialog; the
			// movement method makes links in the text clickable.
			AlertDialog d=dlg.show();
			((TextView)d.findViewById(android.R.id.message)).setLinkTextColor(0xff9fdbfc);
			((TextView)d.findViewById(android.R.id.message)).setHighlightColor(0x809fdbfc);
			((TextView)d.findViewById(android.R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL);
			((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}catch(Exception x){}
	}
	
	public void startLongPoll(){
		startService(new Intent(this, LongPollService.class));
	}
	
	public void showSettings(){
		inSettings=true;
		prevC2DM=PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext()).getBoolean("enableC2DM", false);
		startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
	}
	
	/**
	 * Stops the long-poll service, finishes and clears notifications. A background thread then
	 * stops the audio player, closes the image cache, waits 500 ms so those calls can complete,
	 * and ends the process.
	 */
	public void exitApp(){
		stopService(new Intent(MainActivity.this, LongPollService.class));
    	finish();
    	((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    	new Thread(new Runnable(){
			public void run() {
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.stopSelf();
				ImageCache.close();
				try{Thread.sleep(500);}catch(Exception x){}
				System.exit(0);
			}}).start();
	}

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId=item.getItemId();
        // Search is handled before the switch and goes through onSearchRequested. Every item,
        // known or not, is reported as handled.
        if(itemId==R.id.mm_search){
        	onSearchRequested();
        	return true;
        }
        switch (itemId) {
            case R.id.main_menu_exit:
            	exitApp();
                break;
            case R.id.main_menu_settings:
            	showSettings();
            	break;
            case R.id.main_menu_about:
            	showAbout();
            	break;
        }
        return true;
    }
	
	public void onResume() {
		super.onResume();
		LegacyRegion.probe(this);
		LegacyUpdates.resume(this);
		backAllowed=false;
		// Runs only after showSettings, and reloads preferences the same way onCreate does.
		if(inSettings){
			inSettings=false;
			
	        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
	        showBack=false;
	        loadImages=prefs.getBoolean("loadImages", true);
	        useHTTPS=prefs.getBoolean("useHTTPS", true);
	        notifySound=prefs.getBoolean("notifySound", true);
	        notifyVibration=prefs.getBoolean("notifyVibrate", true);
	        notifyLED=prefs.getBoolean("notifyLED", true);
	        try{
	        	Log.d("vk", prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
	        	Global.prefNotifyRingtone=Uri.parse(prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
	        }catch(Exception x){}
	        String fs=prefs.getString("friendsOrder", "hints");
	        Log.d("vk", "sort="+fs);
	        int newSort=0;
	        if(fs.equals("hints"))
	        	newSort=FS_HINTS;
	        else if(fs.equals("lastname"))
	        	newSort=FS_LASTNAME;
	        else
	        	newSort=FS_FIRSTNAME;
	        // The friend list is re-sorted on a new thread, and only when the order actually
	        // changed.
	        if(newSort!=friendListSort){
	        	friendListSort=newSort;
	        	new Thread(new Runnable(){
					public void run() {
						Global.sortFriendList();
					}
				}).start();
	        }
	        
	        updateInterval=Integer.parseInt(prefs.getString("updateInterval", "180000")); 

	        if(prefs.getBoolean("enableC2DM", false)!=prevC2DM){
	        	if(prefs.getBoolean("enableC2DM", false))
	        		C2DM.start();
	        	else
	        		C2DM.stop();
	        }
	        
	        // Reset first, so turning bigImagesMobile back on or leaving EDGE/GPRS re-enables big
	        // images.
	        NetworkStateReceiver.disableBigImages=false;
	        ConnectivityManager _cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo _ni=_cm.getActiveNetworkInfo();
	        if(_ni!=null){
		        String type=_ni.getSubtypeName();
		        if(_ni.getTypeName()!=null && _ni.getTypeName().startsWith("mobile")){
	        		if(!prefs.getBoolean("bigImagesMobile", true) || "EDGE".equalsIgnoreCase(type) || "GPRS".equalsIgnoreCase(type)){
	        			NetworkStateReceiver.disableBigImages=true;
	        			Log.i("vk", "Big images disabled!!");
	        		}
		        }
	        }
		}
		
		// A "messages" extra switches to the messages tab once. The action is cleared and the
		// extra removed, so later resumes do not switch again.
		if(getIntent().hasExtra("messages")){
			Log.d("vk", "messages");
			Intent intent=getIntent();
			intent.setAction(null);
			setIntent(intent);
			tabbar.setCurrentTab(1, false);
			getIntent().removeExtra("messages");
		}
		// The sliding player stays visible only on the audio tab, index 3.
		if(tabbar.getCurrentTab()!=3){
			slidingPlayerView.setVisibility(View.GONE);
		}
		if(!firstRun && Global.longPoll!=null)
			Global.longPoll.updateCounters();
		if(firstRun)
			firstRun=false;
		
		// Each resume creates a new WebView that loads the counters page. Cookies are synced
		// before and after the load, redirects stay inside the view, and the view destroys itself
		// when the page finishes.
		webView=new WebView(this);
		CookieSyncManager.createInstance(VKApplication.context);
		CookieSyncManager.getInstance().sync();
	    webView.getSettings().setBuiltInZoomControls(false);
	    webView.setWebViewClient(new WebViewClient(){
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		view.loadUrl(url);
	    		return true;
	    	}
	    	public void onPageFinished(WebView v, String url) {
		    	CookieSyncManager.getInstance().sync();
	    		v.destroy();
	    	}
	    });
	    webView.loadUrl("http://m.vk.com/counters.php");
	    
	    // Checked last, so an exit request from LongPollService ends the app even after the resume
	    // work above has run.
	    if(LongPollService.needFinishAllActivities)
	    	exitApp();
	}
	
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		Log.i("vk", "Restore instance state");
	}
	
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		Log.i("vk", "Save instance state");
	}
	
	public boolean onSearchRequested() {
		// Opens LegacyPeopleActivity in place of a search dialog.
		Intent intent=new Intent(this, LegacyPeopleActivity.class);
		startActivity(intent);
		return false;
	}
	
}
