/*
 * Shows a player screen for the track that the shared AudioPlayerService is playing, built around
 * an AudioPlayerView that is registered in onCreate and unregistered in onDestroy. Its options
 * menu can add the track to the user's audio, delete it, search by its artist, or cache or uncache
 * it. Add and delete send APIRequests whose callbacks update AudioListActivity.fromTab, if set,
 * along with the view or the service.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.syvitix.android.cache.AudioCache;

import org.json.JSONObject;

public class AudioPlayerActivity extends CustomTitleActivity{

	public static final int RESULT_SEARCH_ARTIST=2;
	AudioPlayerView contentView;

	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to run before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		hideTitle();
		contentView=new AudioPlayerView(this);
        setContentView(contentView);
        contentView.register();
	}
	
	public void addCurrentFile(){
		// Captured before the request so the identity check in the callback can tell whether
		// playback is still on this file.
		final AudioFile added=AudioPlayerService.sharedInstance.getCurrentFile();
		new APIRequest("audio.add")
			.param("aid", AudioPlayerService.sharedInstance.getAid())
			.param("oid", AudioPlayerService.sharedInstance.getOid())
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject resp){
					Toast.makeText(AudioPlayerActivity.this, R.string.audio_added, Toast.LENGTH_SHORT).show();
					try{
						// The added copy belongs to the user, so the playing file takes the user's
						// id and the new audio id from the response. After this, delete is enabled
						// and add is not.
						// A track skipped to meanwhile keeps its own ids.
						added.oid=Global.uid;
						// A missing or non-integer "response" makes getInt throw; the catch only
						// logs it, after the success toast has already shown.
						added.aid=resp.getInt("response");
						if(AudioListActivity.fromTab!=null)
							AudioListActivity.fromTab.addFromTop(added);
						if(added==AudioPlayerService.sharedInstance.getCurrentFile())
							contentView.addBtn.setVisibility(View.GONE);
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
				public void fail(int ecode, String emsg){
					Toast.makeText(AudioPlayerActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
	}
	
	public void deleteCurrentFile(){
		new APIRequest("audio.delete")
			.param("aid", AudioPlayerService.sharedInstance.getAid())
			.param("oid", AudioPlayerService.sharedInstance.getOid())
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject resp){
					Toast.makeText(AudioPlayerActivity.this, R.string.audio_deleted, Toast.LENGTH_SHORT).show();
					if(AudioListActivity.fromTab!=null)
						AudioListActivity.fromTab.delete(AudioPlayerService.sharedInstance.getCurrentFile());
					// The service's return value decides whether this screen closes.
					boolean needFinish=AudioPlayerService.sharedInstance.removeCurrentFile();
					if(needFinish)
						AudioPlayerActivity.this.finish();
				}
				public void fail(int ecode, String emsg){
					Toast.makeText(AudioPlayerActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
	}
	
	
	public boolean onCreateOptionsMenu(android.view.Menu menu){
		MenuInflater mi=getMenuInflater();
		mi.inflate(R.menu.audio, menu);
		return true;
	}
	
	public boolean onPrepareOptionsMenu(android.view.Menu menu){
		// Returning false, when there is no service or no current file, keeps Android from showing
		// the menu.
		boolean r=false;
		if(AudioPlayerService.sharedInstance!=null){
			menu.findItem(R.id.main_menu_settings).setVisible(false);
			menu.findItem(R.id.main_menu_about).setVisible(false);
			menu.findItem(R.id.main_menu_exit).setVisible(false);
			// Delete and add are enabled in opposite cases. With Global.uid 5, an oid of 5 or 0
			// enables delete only, and an oid of 7 enables add only.
			menu.findItem(R.id.audio_delete).setEnabled(AudioPlayerService.sharedInstance.getOid()==Global.uid || AudioPlayerService.sharedInstance.getOid()==0);
			menu.findItem(R.id.audio_add).setEnabled(AudioPlayerService.sharedInstance.getOid()!=Global.uid && AudioPlayerService.sharedInstance.getOid()!=0);
			AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
			if(f!=null){
				menu.findItem(R.id.audio_cache).setVisible(!AudioCache.isCachedByUser(f.oid, f.aid));
				r=true;
			}
		}
		return r;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.audio_search_artist:
			// Finishes first so the player isn't left beneath the list, which gets the artist as
			// its query and the user's id as oid.
			finish();
			Intent i=new Intent(this, AudioListActivity.class);
	        i.putExtra("search_query", AudioPlayerService.sharedInstance.getCurrentFile().artist);
	        i.putExtra("oid", Global.uid);
	        startActivity(i);
			break;
		case R.id.audio_add:
			addCurrentFile();
			break;
		case R.id.audio_delete:
			deleteCurrentFile();
			break;
		case R.id.audio_cache:
			AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
			// Checked again in case the file was cached after the menu was prepared.
			if(!AudioCache.isCachedByUser(f.oid, f.aid))
				AudioCache.saveCurrent(true);
			break;
		case R.id.audio_uncache:
			AudioCache.deleteCurrent();
			break;
		}
		// Every id, including ones not listed above, is reported as handled.
		return true;
	}
	
	public void onDestroy(){
		contentView.unregister();
		super.onDestroy();
	}
}
