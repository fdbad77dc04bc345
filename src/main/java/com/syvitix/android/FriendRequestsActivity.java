/*
 * Fills the screen with a FriendRequestsView, loading its data right after it is attached. It also
 * adds an add-icon title-bar button that opens LegacyPeopleActivity.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class FriendRequestsActivity extends CustomTitleActivity{
	public void onCreate(Bundle b){
		super.onCreate(b);
		FriendRequestsView reqsView=new FriendRequestsView(this);
		setContentView(reqsView);
		reqsView.loadData();
		// The button uses the add icon despite its name; tapping it only launches the people
		// screen, with no result expected back.
		TitleBarButton searchBtn=new TitleBarButton(this, null, R.drawable.ic_add);
		addViewAtRight(searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
		    	Intent intent = new Intent(FriendRequestsActivity.this, LegacyPeopleActivity.class);
		    	startActivity(intent);
			}
		});
	}
}
