/*
 * Loads the preference screen and wires the cache and logout items. It keeps the serverHost
 * display current through a change listener that is registered only between onResume and onPause.
 * Logging out wipes stored account state and static caches before finishing.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The settings (xml/preferences). MainActivity re-reads them when this screen closes; result 2
 * (after logging out) makes it restart. "serverHost" shows the route LegacyRegion chose.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Called here and again after each serverHost change, so the shown route follows the
		// stored value.
		LegacyRegion.settings(this);
		findPreference("clearImageCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference p){
				// Clearing runs off the UI thread, so the click returns true at once.
				new Thread(new Runnable(){
					public void run(){
						ImageCache.clear();
					}
				}).start();
				return true;
			}
		});
		findPreference("logOut").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference p){
				new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(R.string.log_out)
					.setMessage(R.string.log_out_warning)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							logOut();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
				return true;
			}
		});
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Paired with onPause, so changes are handled only while this screen is in front.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause(){
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
		if("serverHost".equals(key)){
			// changed runs before settings, so the display is refreshed after LegacyRegion has
			// reacted to the new value.
			LegacyRegion.changed(this);
			LegacyRegion.settings(this);
		}
	}

	/** Forgets the login, the profile and the cached lists of this account, then asks MainActivity to restart. */
	private void logOut(){
		stopService(new Intent(this, LongPollService.class));
		// Clears every key in this preferences file, which is the same file WelcomeActivity writes
		// its welcome_screen_shown flags to.
		LegacyDeviceCompat.preferences(this, null, Context.MODE_PRIVATE).edit().clear().commit();
		// Only names ending in .db are passed to deleteDatabase.
		for(String db:databaseList())
			if(db.endsWith(".db"))
				deleteDatabase(db);
		Global.inited=false;
		Global.accessToken=null;
		Global.secret=null;
		Global.uid=0;
		Global.friends.clear();
		Global.realFriendCount=-1;
		NetworkStateReceiver.userInfoUpdated=false;
		LongPollService.cachedDialogs.clear();
		DialogsActivity.dialogs=null;
		setResult(2);
		finish();
	}
}
