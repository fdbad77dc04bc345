package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One call of the API: POST base + "/method/" + method through LegacyPlatformApi.post. The whole
 * reply goes to success() when it holds "response", its error object to fail(code, msg); a network
 * or parse failure is fail(-1, ...). Error 14 asks for the captcha and error 5 for the login, then
 * the call is sent again.
 */
public class APIRequest {
	/** The parameters sent, and "method" (which is not sent). */
	public HashMap<String, String> params=new LinkedHashMap<String, String>();
	private String method;
	private APIHandler handler;
	private volatile boolean canceled;
	private volatile HttpPost request;
	private Context progressContext;
	private int progressMsg;
	private boolean progressCancelable;
	private ProgressDialog progress;
	private static final Object authLock=new Object();

	public APIRequest(String method){
		this.method=method;
		params.put("method", method);
	}

	public APIRequest param(String key, String value){
		params.put(key, value);
		return this;
	}

	public APIRequest param(String key, int value){
		return param(key, String.valueOf(value));
	}

	public APIRequest handler(APIHandler h){
		handler=h;
		return this;
	}

	public APIRequest wrapProgress(Context ctx){
		return wrapProgress(ctx, R.string.loading, true);
	}

	/** A progress dialog shows while the request runs; cancelling it cancels the request. */
	public APIRequest wrapProgress(Context ctx, int msgResId, boolean cancelable){
		progressContext=ctx;
		progressMsg=msgResId;
		progressCancelable=cancelable;
		return this;
	}

	/** Runs in the background; the handler is called on that background thread. */
	public APIRequest exec(){
		return start(false);
	}

	/** Runs in the background; the handler is called on the main thread. */
	public APIRequest exec(Context ctx){
		return start(true);
	}

	public APIRequest exec(View v){
		return start(true);
	}

	/** Runs and calls the handler in the calling thread; true when the server answered "response". */
	public boolean execSync(){
		JSONObject r=perform();
		deliver(r);
		return r.has("response");
	}

	/** No callback runs after this. */
	public void cancel(){
		canceled=true;
		final HttpPost r=request;
		// Aborting closes the socket, which is network work, so not on the calling (UI) thread.
		if(r!=null) new Thread(new Runnable(){
			public void run(){
				r.abort();
			}
		}).start();
		dismissProgress();
	}

	public static String md5(String s){
		try{
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		}catch(Exception x){
			return null;
		}
	}

	private APIRequest start(final boolean onUi){
		if(progressContext!=null) onUi(new Runnable(){
			public void run(){
				if(canceled || (progressContext instanceof Activity && ((Activity)progressContext).isFinishing())) return;
				progress=new ProgressDialog(progressContext);
				progress.setMessage(progressContext.getString(progressMsg));
				progress.setCancelable(progressCancelable);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface d){
						cancel();
					}
				});
				progress.show();
			}
		});
		new Thread(new Runnable(){
			public void run(){
				final JSONObject r=perform();
				if(!onUi){
					dismissProgress();
					deliver(r);
				}else onUi(new Runnable(){
					public void run(){
						dismissProgress();
						deliver(r);
					}
				});
			}
		}, "APIRequest "+method).start();
		return this;
	}

	private static void onUi(Runnable r){
		if(Looper.myLooper()==Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	private void dismissProgress(){
		onUi(new Runnable(){
			public void run(){
				if(progress==null) return;
				try{
					progress.dismiss();
				}catch(Exception x){}
				progress=null;
			}
		});
	}

	private void deliver(JSONObject r){
		if(canceled || handler==null) return;
		if(r.has("response")){
			handler.success(r);
			return;
		}
		JSONObject e=r.optJSONObject("error");
		handler.fail(e!=null ? e.optInt("error_code", -1) : -1, e!=null ? e.optString("error_msg") : "Пустой ответ сервера");
	}

	/** The call in the calling thread, sent again after a captcha or a new login. */
	private JSONObject perform(){
		while(true){
			String token=Global.accessToken;
			JSONObject r;
			try{
				ArrayList<BasicNameValuePair> p=new ArrayList<BasicNameValuePair>();
				if(token!=null) p.add(new BasicNameValuePair("access_token", token));
				for(Map.Entry<String, String> e:params.entrySet())
					if(!e.getKey().equals("method") && e.getValue()!=null)
						p.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				request=new HttpPost(ServerConfig.getBaseUrl(VKApplication.context)+"/method/"+method);
				if(canceled) request.abort();
				r=LegacyPlatformApi.post(VKApplication.context, method, request, p);
			}catch(Exception x){
				try{
					r=new JSONObject().put("error", new JSONObject().put("error_code", -1).put("error_msg", String.valueOf(x)));
				}catch(Exception impossible){
					r=new JSONObject();
				}
			}
			JSONObject e=r.optJSONObject("error");
			if(e==null || canceled || Looper.myLooper()==Looper.getMainLooper()) return r;
			int code=e.optInt("error_code");
			// The login calls themselves never ask for the login.
			if(!(code==14 && captcha(e)) && !(code==5 && token!=null && !method.startsWith("auth.") && reauth(token))) return r;
		}
	}

	/** Shows the captcha on the current screen and waits; true when an answer was typed. */
	private boolean captcha(JSONObject e){
		final Context ctx=Global.currentContext;
		if(!(ctx instanceof Activity) || ((Activity)ctx).isFinishing()) return false;
		byte[] img=Global.getURL(e.optString("captcha_img"), null);
		final Bitmap bmp=img!=null ? BitmapFactory.decodeByteArray(img, 0, img.length) : null;
		final String[] key={null};
		final CountDownLatch answered=new CountDownLatch(1);
		onUi(new Runnable(){
			public void run(){
				View v=View.inflate(ctx, R.layout.captcha_dialog, null);
				((ImageView)v.findViewById(R.id.captcha_image_view)).setImageBitmap(bmp);
				final EditText edit=(EditText)v.findViewById(R.id.captcha_edit);
				AlertDialog d=new AlertDialog.Builder(ctx).setTitle(R.string.captcha_hint).setView(v)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							key[0]=edit.getText().toString();
						}
					}).setNegativeButton(R.string.cancel, null).create();
				d.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface d){
						answered.countDown();
					}
				});
				d.show();
			}
		});
		try{
			// A screen closed under the dialog never dismisses it, so the wait checks for that.
			while(!answered.await(500, TimeUnit.MILLISECONDS))
				if(canceled || ((Activity)ctx).isFinishing()) return false;
		}catch(InterruptedException x){
			return false;
		}
		if(key[0]==null || key[0].length()==0) return false;
		params.put("captcha_sid", e.optString("captcha_sid"));
		params.put("captcha_key", key[0]);
		return true;
	}

	/**
	 * Error 5 for the token that was sent: MainActivity asks for the login again (request 101, whose
	 * success sets Global.authOK). One prompt at a time; a request that failed with a token already
	 * replaced is sent again at once. True when the user logged in.
	 */
	private static boolean reauth(String token){
		synchronized(authLock){
			if(Global.accessToken!=null && !Global.accessToken.equals(token)) return true;
			final MainActivity main=MainActivity.lastInstance;
			if(main==null || main.isFinishing()) return false;
			Global.authOK=false;
			// Set once MainActivity is resumed again after the login screen opened: its result
			// (and so Global.authOK) has been delivered by then.
			final AtomicBoolean opened=new AtomicBoolean(), back=new AtomicBoolean();
			Application.ActivityLifecycleCallbacks watch=new Application.ActivityLifecycleCallbacks(){
				public void onActivityCreated(Activity a, Bundle b){
					if(a instanceof AuthActivity) opened.set(true);
				}
				public void onActivityResumed(Activity a){
					if(a==main && opened.get()) back.set(true);
				}
				public void onActivityStarted(Activity a){}
				public void onActivityPaused(Activity a){}
				public void onActivityStopped(Activity a){}
				public void onActivitySaveInstanceState(Activity a, Bundle b){}
				public void onActivityDestroyed(Activity a){}
			};
			main.getApplication().registerActivityLifecycleCallbacks(watch);
			main.runOnUiThread(new Runnable(){
				public void run(){
					main.startActivityForResult(new Intent(main, AuthActivity.class), 101);
				}
			});
			while(!Global.authOK && !back.get() && MainActivity.lastInstance==main && !main.isFinishing())
				SystemClock.sleep(300);
			main.getApplication().unregisterActivityLifecycleCallbacks(watch);
			return Global.authOK;
		}
	}

	/** Callbacks of a request; fail() does nothing unless overridden. */
	public static abstract class APIHandler{
		public abstract void success(JSONObject response);
		public void fail(int ecode, String emsg){}
	}
}
