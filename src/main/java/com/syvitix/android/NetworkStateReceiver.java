package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.syvitix.android.api.FriendsGet;
import com.syvitix.android.api.GetWallInfo;
import com.syvitix.android.cache.FriendsCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Follows the connectivity changes (registered by MainActivity): drops the pooled connections,
 * decides on big images, and once online with a login fetches the own profile and friend list and
 * starts the long poll.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	public static boolean isConnected=false, disableBigImages=false;
	/** The own profile was fetched (or is being fetched) in this process. */
	public static boolean userInfoUpdated=false;

	public static boolean isConnected(){
		NetworkInfo ni=((ConnectivityManager)VKApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return isConnected=ni!=null && ni.isConnected();
	}

	@Override
	public void onReceive(Context context, Intent intent){
		// The state delivered on registration is no change.
		if(!isInitialStickyBroadcast())
			LegacyHttpClient.networkChanged();
		NetworkInfo ni=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		isConnected=ni!=null && ni.isConnected();
		// The same rule as MainActivity: on a mobile network, off by setting or on EDGE/GPRS.
		disableBigImages=ni!=null && ni.getTypeName()!=null && ni.getTypeName().startsWith("mobile")
				&& (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bigImagesMobile", true)
				|| "EDGE".equalsIgnoreCase(ni.getSubtypeName()) || "GPRS".equalsIgnoreCase(ni.getSubtypeName()));
		if(isConnected && Global.accessToken!=null)
			updateInfo(context);
	}

	/** The own friend list in the server's hints order into Global and FriendsCache; sortFriendList redraws the lists. */
	static void loadFriends(final Context ctx){
		new FriendsGet(Global.uid, false).setCallback(new FriendsGet.Callback(){
			public void success(UserProfile[] list){
				Global.friendHints=new int[list.length];
				for(int i=0;i<list.length;i++)
					Global.friendHints[i]=list[i].uid;
				Global.friends=new Vector<UserProfile>(Arrays.asList(list));
				Global.realFriendCount=list.length;
				FriendsCache.replace(list, ctx);
				Global.sortFriendList();
			}
			public void fail(int ecode, String emsg){}
		}).param("order", "hints").exec(ctx);
	}

	/** Starts the long poll, loads the friend list until one has loaded, and fetches the own profile into the login preferences once. */
	public static void updateInfo(Context ctx){
		if(MainActivity.lastInstance!=null)
			MainActivity.lastInstance.startLongPoll();
		if(Global.realFriendCount==-1)
			loadFriends(ctx.getApplicationContext());
		if(userInfoUpdated)
			return;
		userInfoUpdated=true;
		final SharedPreferences prefs=LegacyDeviceCompat.preferences(ctx.getApplicationContext(), null, Context.MODE_PRIVATE);
		new GetWallInfo(Global.uid).setCallback(new GetWallInfo.Callback(){
			public void success(String[] name, String photo, String univ, String city, boolean a, boolean b, boolean c, Photo[] photos, int[] counters, HashMap<String, String> info){
				// The same format as MainActivity.checkUserInfo: "id|thumb;…", "n|n|…", "key|value<>…".
				String sphotos="", ctrs="", uinfo="";
				for(Photo p:photos)
					sphotos+=";"+p.id+"|"+p.thumbURL;
				for(int n:counters)
					ctrs+="|"+n;
				for(String k:info.keySet())
					uinfo+="<>"+k+"|"+info.get(k).replace("<>", "< >");
				prefs.edit().putString("username", name[0]).putString("username1", name[1]).putString("username2", name[2]).putString("userphoto", photo)
					.putString("userphotos", sphotos.length()>0 ? sphotos.substring(1) : "").putString("usercounters", ctrs.substring(1))
					.putString("userinfo", uinfo.length()>0 ? uinfo.substring(2) : "").putString("useruniversity", univ).putString("usercity", city).commit();
			}
			public void fail(int ecode, String emsg){
				// Tried again on the next connectivity change.
				userInfoUpdated=false;
			}
		}).exec(ctx);
	}
}
