package com.syvitix.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

/**
 * The welcome tour, shown once per user and app version: its pages in a flipper with next and
 * back buttons; the last page is about contacts sync. The "syncsettings" action (after sign-up,
 * and from the settings) shows only that page. Next on it stores and applies the sync choice, or
 * the page says that the device can't sync (API 4 and below, where MainActivity skips it).
 */
public class WelcomeActivity extends CustomTitleActivity {
	private static final int[] SYNC_ROWS={R.id.welcome_sync1, R.id.welcome_sync2, R.id.welcome_sync3};
	private static final int[] SYNC_OPTIONS={R.id.welcome_sync_opt1, R.id.welcome_sync_opt2, R.id.welcome_sync_opt3};
	private ViewFlipper flipper;
	private boolean syncOnly;
	private final boolean canSync=Integer.parseInt(Build.VERSION.SDK)>4;
	private int syncChoice;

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
		findViewById(R.id.linearLayout5).setVisibility(canSync ? View.VISIBLE : View.GONE);
		findViewById(R.id.textView6).setVisibility(canSync ? View.GONE : View.VISIBLE);
		for(int i=0;i<SYNC_ROWS.length;i++){
			final int choice=i;
			findViewById(SYNC_ROWS[i]).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					selectSync(choice);
				}
			});
		}
		selectSync(ContactsSyncService.getChoice(this));
		findViewById(R.id.welcome_btn_next).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(flipper.getDisplayedChild()==flipper.getChildCount()-1){
					if(canSync)
						ContactsSyncService.setChoice(WelcomeActivity.this, syncChoice);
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

	/** The choice in the order of the rows: ContactsSyncService.SYNC_ALL, SYNC_EXISTING, SYNC_OFF. */
	private void selectSync(int choice){
		syncChoice=choice;
		for(int i=0;i<SYNC_OPTIONS.length;i++)
			((RadioButton)findViewById(SYNC_OPTIONS[i])).setChecked(i==choice);
	}

	private void updateButtons(){
		findViewById(R.id.welcome_btn_prev).setVisibility(!syncOnly && flipper.getDisplayedChild()>0 ? View.VISIBLE : View.INVISIBLE);
	}
}
