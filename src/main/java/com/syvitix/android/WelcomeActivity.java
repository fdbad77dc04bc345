package com.syvitix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * The welcome tour, shown once per user and app version: its pages in a flipper with next and
 * back buttons; the last page is about contacts sync. The "syncsettings" action (after sign-up)
 * shows only that page.
 */
public class WelcomeActivity extends CustomTitleActivity {
	private ViewFlipper flipper;
	private boolean syncOnly;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		hideTitle();
		setContentView(R.layout.welcome);
		flipper=(ViewFlipper)findViewById(R.id.welcome_flipper);
		syncOnly="syncsettings".equals(getIntent().getAction());
		try{
			LegacyDeviceCompat.preferences(this, null, Context.MODE_PRIVATE).edit()
				.putBoolean("welcome_screen_shown"+Global.uid+"_"+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, true).commit();
		}catch(Exception x){}
		if(syncOnly)
			flipper.setDisplayedChild(flipper.getChildCount()-1);
		findViewById(R.id.welcome_btn_next).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(flipper.getDisplayedChild()==flipper.getChildCount()-1){
					setResult(RESULT_OK);
					finish();
					return;
				}
				flipper.setInAnimation(WelcomeActivity.this, R.anim.view_transition_in_left);
				flipper.setOutAnimation(WelcomeActivity.this, R.anim.view_transition_out_left);
				flipper.showNext();
				updateButtons();
			}
		});
		findViewById(R.id.welcome_btn_prev).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				flipper.setInAnimation(WelcomeActivity.this, R.anim.view_transition_in_right);
				flipper.setOutAnimation(WelcomeActivity.this, R.anim.view_transition_out_right);
				flipper.showPrevious();
				updateButtons();
			}
		});
		updateButtons();
	}

	private void updateButtons(){
		findViewById(R.id.welcome_btn_prev).setVisibility(!syncOnly && flipper.getDisplayedChild()>0 ? View.VISIBLE : View.INVISIBLE);
	}
}
