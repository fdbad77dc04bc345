/*
 * Base activity that wraps every content view in a custom title bar. It builds a fresh
 * CustomTitleActivityImpl on each setContentView call and passes on whether the title is hidden.
 * Resume and pause are forwarded to the impl once it exists, which drives background detection.
 * The search key focuses the screen's search field when there is one, and otherwise opens the
 * people screen.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class CustomTitleActivity extends Activity {
	public CustomTitleActivityImpl impl;
	public int customTitleResID=R.layout.window_title;
	public boolean inTab=false;
	private boolean titleHidden=false;

	/**
	 * Must be called before setContentView: requestWindowFeature fails once content is set, and
	 * titleHidden is copied into the impl only when that impl is created.
	 */
	protected void hideTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleHidden=true;
	}

	public void onAttachedToWindow() {
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		impl.titleHidden=titleHidden;
		super.setContentView(impl.createContentView(layoutResID));
	}
	@Override 
	public void setContentView(View view) {
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		impl.titleHidden=titleHidden;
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
	public boolean onSearchRequested() {
		// UsersSearchActivity gets no search handling here; every path returns false.
		if(this instanceof UsersSearchActivity){
			return false;
		}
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
	
	@Override
	public void onResume(){
		super.onResume();
		// impl stays null until setContentView has been called, hence the check.
		if(impl!=null) impl.onResume();
	}
	
	public void onPause(){
		super.onPause();
		if(impl!=null) impl.onPause();
	}
}
