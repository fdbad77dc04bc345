/*
 * Lets the user choose, from people matched by the mobile numbers in the device contacts, whom to
 * send friend requests to. The base class's onCreate calls the overridden getAdapter and loadData.
 * So the header is added and the contact lookup starts before this onCreate body builds the bottom
 * button panel. Tapping a row toggles that user's online flag, which here serves as the selection
 * mark, and slides the panel in or out, while tapping a photo opens that user's wall. The panel's
 * button sends requests in batches through the execute API method, advancing a progress dialog and
 * closing the screen when done.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syvitix.android.api.FriendsGetByPhones;
import com.syvitix.android.ui.HighlightDrawable;

import java.util.Vector;

import org.json.JSONObject;

public class SuggestFriendsActivity extends UserListActivity {
	private TextView headerView;
	private ProgressDialog pdlg;
	private View btnPanel;
	private View.OnClickListener clickListener;
	private boolean panelShown;
	
	public void onCreate(Bundle saved){
		super.onCreate(saved);
		btnPanel=View.inflate(this, R.layout.button_panel, null);
		// The panel height of 48.5 scaled units is reused for the slide offsets and the list
		// padding in onItemClick, so all of these must change together.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Global.scale(48.5f));
		lp.gravity=Gravity.BOTTOM;
		btnPanel.setLayoutParams(lp);
		((TextView)btnPanel.findViewById(R.id.btn_ok)).setText(R.string.suggest_send_reqs);
		// Stays disabled until the phone lookup succeeds and fills the list.
		btnPanel.findViewById(R.id.btn_ok).setEnabled(false);
		contentView.addView(btnPanel);
		// Hidden until a row is selected; onItemClick shows it.
		btnPanel.setVisibility(View.GONE);
		list.setHighlightAfterClick(false);
		// Attached to each row's photo by the adapter, which stores the user id in the photo's tag
		// on every bind.
		clickListener=new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(SuggestFriendsActivity.this, WallActivity.class);
				intent.putExtra("wall_id", ((Integer)v.getTag()).intValue());
				startActivity(intent);
			}
		};
		btnPanel.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sendRequests();
			}
		});
	}
	
	public void loadData(){
		Vector<String> phones=getLocalPhoneNumbers();
		// Without any local mobile numbers there is nothing to suggest, so the screen closes at
		// once.
		if(phones==null || (phones!=null && phones.size()==0)){
			finish();
			return;
		}
		new FriendsGetByPhones(phones).setCallback(new FriendsGetByPhones.Callback(){
			public void success(Vector<UserProfile> users) {
				// Results go into the shared users vector that the adapter reads, and the send
				// button is enabled only after that.
				SuggestFriendsActivity.this.users.addAll(users);
				progress.setVisibility(View.GONE);
				updateList();
				btnPanel.findViewById(R.id.btn_ok).setEnabled(true);
			}
			public void fail(int ecode, String emsg) {}
		}).exec(this);
	}
	
	
	private void sendRequests(){
		Vector<Integer> usrs=new Vector<Integer>();
		// Collects only users whose online flag was switched on by onItemClick, that is, the
		// selected rows.
		for(int i=0;i<users.size();i++){
			if(users.get(i).online)
				usrs.add(users.get(i).uid);
		}
		// With nothing selected the screen closes without showing a dialog.
		if(usrs.size()==0){
			finish();
			return;
		}
		pdlg=new ProgressDialog(this);
		pdlg.setMessage(getResources().getString(R.string.sending_friend_requests));
		pdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is the number of selected users; doSendRequests advances the bar by each
		// batch's size.
		pdlg.setMax(usrs.size());
		pdlg.show();
		doSendRequests(usrs);
	}
	
	/**
	 * Sends up to 25 friends.add calls per execute request, removing ids from uids as it goes, and
	 * the success handler recurses with the same shrinking vector until it is empty. For 60 ids
	 * that gives batches of 25, 25 and 10 with progress 25, 50 and 60, then the dialog closes and
	 * the activity finishes.
	 */
	private void doSendRequests(final Vector<Integer> uids){
		Vector<String> strs=new Vector<String>();
		while(strs.size()<25 && uids.size()>0){
			strs.add("API.friends.add({uid:"+String.valueOf(uids.remove(0))+"})");
		}
		String execCode = "return ["+TextUtils.join(",", strs)+"];";
		// Captured so the handler knows how far this batch moves the progress bar.
		final int num=strs.size();
		new APIRequest("execute")
		.param("code", execCode)
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp) {
				pdlg.setProgress(pdlg.getProgress()+num);
				if(uids.size()>0)
					doSendRequests(uids);
				else{
					pdlg.dismiss();
					finish();
				}
			}
			// On failure the dialog closes, the remaining ids are not sent and the screen stays
			// open.
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
			}
		}).exec(this);
	}
	
	/**
	 * Returns the mobile numbers of contacts whose account type differs from
	 * com.syvitix.account. It returns null when no numbers are found and never returns an empty
	 * vector.
	 */
	private Vector<String> getLocalPhoneNumbers(){
		// First pass collects raw contact ids, skipping rows whose account type is
		// com.syvitix.account.
		Cursor cursor=getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.ACCOUNT_TYPE, RawContacts._ID}, null, null, null);
		Vector<String> phones=null;
		if(cursor!=null && cursor.getCount()!=0){
			Vector<Long> idsToGet=new Vector<Long>();
			cursor.moveToFirst();
			do{
				if("com.syvitix.account".equals(cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE))))
					continue;
				idsToGet.add(cursor.getLong(cursor.getColumnIndex(RawContacts._ID)));
			}while(cursor.moveToNext());
			cursor.close();
			if(idsToGet.size()==0){
				Log.w("vk", "idsToGet.size = 0");
				return null;
			}
			// Builds a list such as "12,40,57" by prefixing every id with a comma and cutting off
			// the first one; idsToGet is non-empty here, so substring(1) is valid.
			String ids="";
			for(long id:idsToGet){
				ids+=","+id;
			}
			ids=ids.substring(1);
			phones=new Vector<String>();
			// Second pass reads the mobile-type phone rows that belong to those raw contacts.
			cursor=getContentResolver().query(Data.CONTENT_URI, new String[]{Phone.NUMBER}, ContactsContract.Data.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"' AND "+Phone.TYPE+"="+Phone.TYPE_MOBILE+" AND "+Data.RAW_CONTACT_ID+" IN ("+ids+")", null, null);
			if(cursor!=null && cursor.getCount()!=0){
				cursor.moveToFirst();
				do{
					phones.add(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
				}while(cursor.moveToNext());
				cursor.close();
			}else{
				if(cursor!=null) cursor.close();
				Log.w("vk", "cursor2.getCount = 0");
				return null;
			}
		}else{
			if(cursor!=null) cursor.close();
			Log.w("vk", "cursor.getCount = 0 || cursor==null");
			return null;
		}
		return phones;
	}
	
	
	/**
	 * Runs from the base onCreate before setAdapter, so the header is in place before the adapter
	 * is attached.
	 */
	protected ListAdapter getAdapter() {
		headerView=new TextView(this);
		headerView.setText(R.string.suggest_friends_explain);
		headerView.setTextColor(0xff000000);
		headerView.setGravity(Gravity.CENTER);
		int p=Global.scale(7f);
		headerView.setPadding(p, p, p, p);
		// The header is not selectable, so taps on it never reach onItemClick, yet it still shifts
		// row positions by one.
		list.addHeaderView(headerView, null, false);
		return new SuggestFriendsAdapter();
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		// Turns the list position into an index in users by removing the header rows.
		pos-=list.getHeaderViewsCount();
		users.get(pos).online=!users.get(pos).online;
		updateList();
		// Any selected user means the panel should be shown.
		boolean selection=false;
		for(UserProfile u:users){
			if(u.online){
				selection=true;
			}
		}
		// The panel is already in the right state
		if(selection==panelShown)
			return;
		panelShown=selection;
		if(selection){
			btnPanel.setVisibility(View.VISIBLE);
			// Slides up from its own height below. After the 200 ms animation the list gets bottom
			// padding so its last rows are not hidden behind the panel, and the delayed check
			// skips this if the panel was hidden again meanwhile.
			TranslateAnimation ta=new TranslateAnimation(0, 0, Global.scale(48.5f), 0);
			ta.setDuration(200);
			btnPanel.startAnimation(ta);
			btnPanel.postDelayed(new Runnable(){
				public void run(){
					if(panelShown) list.setPadding(0, 0, 0, Global.scale(48.5f));
				}
			}, 200);
		}else{
			// Padding is removed at once, the panel slides down, and it is made GONE only if no
			// new selection reopened it during the animation.
			list.setPadding(0, 0, 0, 0);
			TranslateAnimation ta=new TranslateAnimation(0, 0, 0, Global.scale(48.5f));
			ta.setDuration(200);
			btnPanel.startAnimation(ta);
			btnPanel.postDelayed(new Runnable(){
				public void run(){
					if(!panelShown) btnPanel.setVisibility(View.GONE);
				}
			}, 200);
		}
	}
	
	
	/**
	 * Row view with a university subtitle and a clickable photo, where the online indicator marks
	 * selection.
	 */
	protected class SuggestFriendsAdapter extends UserListAdapter{
		public View getView(int pos, View cv, ViewGroup parent) {
			if(cv==null){
				cv=View.inflate(SuggestFriendsActivity.this, R.layout.friend_suggest_item, null);
				cv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Global.scale(58f)));
				cv.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(cv);
				((TextView)cv.findViewById(R.id.flist_item_text)).setTypeface(Global.boldFont);
				((TextView)cv.findViewById(R.id.flist_item_text)).setTextColor(getResources().getColorStateList(R.color.link));
				// The listener is set once per inflated view, while the tag it reads is refreshed
				// on each bind.
				cv.findViewById(R.id.flist_item_photo).setOnClickListener(clickListener);
			}
			UserProfile p=users.get(pos);
			((TextView)cv.findViewById(R.id.flist_item_text)).setText(p.fullName);
			((TextView)cv.findViewById(R.id.flist_item_info)).setText(p.university);
			// Views are recycled, so both branches reset visibility and padding. With no
			// university the subtitle is hidden and the name is pushed down 7 scaled units.
			if(p.university==null || p.university.length()==0){
				cv.findViewById(R.id.flist_item_info).setVisibility(View.GONE);
				cv.findViewById(R.id.flist_item_text).setPadding(0, Global.scale(7), 0, 0);
			}else{
				cv.findViewById(R.id.flist_item_info).setVisibility(View.VISIBLE);
				cv.findViewById(R.id.flist_item_text).setPadding(0, 0, 0, 0);
			}
			cv.findViewById(R.id.flist_item_online).setVisibility(p.online?View.VISIBLE:View.GONE);
			cv.findViewById(R.id.flist_item_photo).setTag(p.uid);
			// A bitmap that is already loaded is shown at once; otherwise a placeholder stays
			// until the image loader replaces it.
			if(imgLoader.isAlreadyLoaded(p.photo)){
				((ImageView)cv.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(p.photo));
			}else
				((ImageView)cv.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			return cv;
		}
		
	}
}
