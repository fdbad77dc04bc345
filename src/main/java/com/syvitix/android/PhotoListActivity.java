/*
 * Shows a PhotoListView titled from the "title" extra, set to an album when "aid" is present,
 * otherwise by "type" and "uid". Pausing schedules deactivation 300 ms later.
 */
package com.syvitix.android;

import android.os.Bundle;

public class PhotoListActivity extends CustomTitleActivity
{
	private PhotoListView view;
	private Runnable deactivateTask;
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setTitle(getIntent().getStringExtra("title"));
		
		view=new PhotoListView(this);
		setContentView(view);
		if(getIntent().hasExtra("aid"))
			view.setAlbum(getIntent().getIntExtra("oid", 0), getIntent().getIntExtra("aid", 0));
		else if(getIntent().hasExtra("type"))
			view.setType(getIntent().getIntExtra("type", 0), getIntent().getIntExtra("uid", 0));
		view.onActivate();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// onResume removes this task, so a pause shorter than 300 ms never deactivates the view.
		view.postDelayed(deactivateTask=new Runnable(){
			public void run(){
				view.onDeactivate();
			}
		}, 300);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		view.removeCallbacks(deactivateTask);
		view.onActivate();
	}
}
