package com.syvitix.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Registration for C2DM push: asks the Google services to register or unregister this app; their
 * answer comes to C2DMReceiver. Without those services it tells the user that push is unsupported.
 */
public class C2DM {
	public static void start(){
		send("REGISTER");
	}

	public static void stop(){
		send("UNREGISTER");
	}

	private static void send(String action){
		Context ctx=VKApplication.context;
		Intent intent=new Intent("com.google.android.c2dm.intent."+action).setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), LegacyNotifications.pendingFlags()));
		if(action.equals("REGISTER"))
			intent.putExtra("sender", "push.sender@mail.example");
		try{
			if(ctx.startService(intent)!=null)
				return;
		}catch(Exception x){}
		Toast.makeText(ctx, R.string.push_unsupported, Toast.LENGTH_LONG).show();
	}
}
