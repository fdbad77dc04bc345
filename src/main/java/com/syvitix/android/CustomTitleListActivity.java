/*
 * ListActivity counterpart of CustomTitleActivity. It wraps content in the custom title bar
 * through a new CustomTitleActivityImpl on each setContentView call and forwards resume and pause
 * to it. It offers no way to hide the title, so the bar is always shown.
 */
package com.syvitix.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CustomTitleListActivity extends ListActivity {
	public CustomTitleActivityImpl impl;
	public int customTitleResID=R.layout.window_title;
	public boolean inTab=false;

	public void onAttachedToWindow() {
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void setContentView(int layoutResID) {
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		super.setContentView(impl.createContentView(layoutResID));
	}
	@Override 
	public void setContentView(View view) {
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		super.setContentView(impl.createContentView(view));
	}
	public void addViewAtRight(View v){
		impl.addViewAtRight(v);
	}
	public void addViewAtLeft(View v){
		impl.addViewAtLeft(v);
	}
	public void showProgress(){
	}
	public void hideProgress(){
	}
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		Global.currentContext=this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// impl is used without a null check, so setContentView must have been called before the
		// first resume.
		impl.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		impl.onPause();
	}

	
	@Override
	public boolean onSearchRequested() {
		// Unlike CustomTitleActivity, no activity type is excluded from this search handling.
		if(findViewById(R.id.search_edit)!=null){
			findViewById(R.id.search_edit).requestFocus();
			InputMethodManager inputManager =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.showSoftInput(findViewById(R.id.search_edit), 0);
		}else{
			Intent intent=new Intent(this, LegacyPeopleActivity.class);
			startActivity(intent);
		}
		return false;
	}
}
