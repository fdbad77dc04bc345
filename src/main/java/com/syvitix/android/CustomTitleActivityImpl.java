/*
 * Shared helper behind the title-bar activity bases. It stacks a 48 dp title bar, inflated from a
 * layout resource, above the caller's content, and adds a back arrow and tap-to-finish when the
 * activity is not embedded and not the task root. It also tracks whether the app is in the
 * background. Each pause starts a 1.5 s timer that marks the app as backgrounded and slows the
 * long-poll service; a resume cancels the timer, and if the timer already fired, it clears the
 * flag and restores normal mode. initGlobal loads resources, screen density and the saved session
 * once, or opens the login screen.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.acra.ErrorReporter;

public class CustomTitleActivityImpl{
	/**
	 * Static, so one activity's pause and the next activity's resume act on the same timer;
	 * switching between activities within 1.5 s never counts as going to the background.
	 */
	private static Timer backgroundTimer=null;
	private static class BackgroundTimerTask extends TimerTask{
		@Override
		public void run() {
			isInBG=true;
			LongPollService _lp=Global.longPoll;
			if(_lp!=null){ 
				_lp.setSlowModeDelayed();
			}
		}
	}
	public static boolean isInBG=false;
	Activity act;
	public LinearLayout contentView;
	Vector<View> leftViews;
	Vector<View> rightViews;
	int titleResID=R.layout.window_title;
	boolean isInTab=false;
	boolean wasPaused=false;
	public boolean titleHidden=false;
	
	public CustomTitleActivityImpl(Activity a, int titleResID, boolean inTab){
		act=a;
		this.titleResID=titleResID;
		this.isInTab=inTab;
	}
	
	public void onCreate(){
		Global.currentContext=act;
	}
	
	private void beforeSetContentView(){
		// Activities shown inside a tab keep their window features; the others drop the system
		// title because the custom bar replaces it.
		if(!isInTab)
			act.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public View createContentView(int resID){
		return createContentView(View.inflate(act, resID, null));
	}
	
	public View createContentView(View contentView){
		beforeSetContentView();
		this.contentView=new LinearLayout(act);
		this.contentView.setOrientation(LinearLayout.VERTICAL);
		// A density of 0 means it has not been set yet.
		if(Global.displayDensity==0)
			Global.displayDensity=act.getResources().getDisplayMetrics().density;
		if(!titleHidden){
			View title=View.inflate(act, titleResID, null);
			title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.scale(48)));
			this.contentView.addView(title);
			if(title.findViewById(R.id.title_text_view)!=null){
				title.findViewById(R.id.title_text_view).setSelected(true);
				((TextView)title.findViewById(R.id.title_text_view)).setText(act.getTitle());
			}
			// The back arrow and tap-to-finish appear only for activities that are not embedded in
			// a parent and not the task root, so there is a screen to return to.
			if(act.getParent()==null && !act.isTaskRoot()){
				ImageView back=new ImageView(act);
				back.setImageResource(R.drawable.ic_back);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity=Gravity.CENTER_VERTICAL;
				back.setLayoutParams(lp);
				back.setDuplicateParentStateEnabled(true);
				((ViewGroup)this.contentView.findViewById(R.id.title_buttons_container_left)).addView(back, 0);
				title.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						act.finish();
					}
				});
			}
		}
		contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The caller's view is added after the title and fills the remaining height.
		this.contentView.addView(contentView);
		Global.setFontOnAll(this.contentView);
		return this.contentView;
	}
	public void addViewAtRight(View v){
		((ViewGroup)act.findViewById(R.id.title_buttons_container_right)).addView(v);
	}
	/**
	 * Replaces every left-side button, including the back arrow, and removes the tap-to-finish
	 * listener from the title bar.
	 */
	public void addViewAtLeft(View v){
		((ViewGroup)act.findViewById(R.id.title_buttons_container_left)).removeAllViews();
		act.findViewById(R.id.titlebar).setOnClickListener(null);
		((ViewGroup)act.findViewById(R.id.title_buttons_container_left)).addView(v);
	}

	public void onPause(){
		// A cancelled Timer cannot schedule again, so each pause cancels the old one and makes a
		// new one, leaving at most one pending task.
		if(backgroundTimer!=null) backgroundTimer.cancel();
		backgroundTimer=new Timer();
		backgroundTimer.schedule(new BackgroundTimerTask(), 1500);
	}
	
	public void onResume(){
		Global.currentContext=act;
		if(backgroundTimer!=null) backgroundTimer.cancel();
		if(isInBG){
			isInBG=false;
			LongPollService svc=Global.longPoll;
			if(svc!=null) svc.setNormalMode();
		}
		ErrorReporter.getInstance().putCustomData("last_activity", act.getClass().getName());
		// Once this flag is set, every activity that resumes finishes itself.
		if(LongPollService.needFinishAllActivities){
			act.finish();
		}
	}
	
	public void initGlobal(){
		initGlobal(true);
	}
	
	public void initGlobal(boolean showLoginMsgIfNeeded){
		// Global.inited makes this run once per process; later calls do nothing, even with a
		// different argument.
		if(Global.inited) return;
		Global.res=act.getResources();
		DisplayMetrics metrics=new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Global.displayDensity=metrics.density;
		SharedPreferences prefs=LegacyDeviceCompat.preferences(act.getApplicationContext(), null, Context.MODE_PRIVATE);
		if(showLoginMsgIfNeeded){
			// A stored "sid" marks a saved session. Without one, AuthActivity is started with
			// request code 100, and the calling activity's onActivityResult receives the result.
			if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
			}else{
				Intent _in=new Intent(act, AuthActivity.class);
				act.startActivityForResult(_in, 100);
			}
		}
		// inited is set even when the login screen was opened, so the session fields stay unset
		// here until other code fills them.
		Global.inited=true;
	}
}
