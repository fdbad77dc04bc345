package com.syvitix.android;

import android.os.Bundle;

/**
 * People search by name (users.search) in a SearchUsersView; a found user opens their wall.
 */
public class UsersSearchActivity extends CustomTitleActivity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(R.string.search_people);
		setContentView(new SearchUsersView(this));
	}
}
