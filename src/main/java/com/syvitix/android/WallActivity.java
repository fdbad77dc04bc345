/*
 * Shows one owner's wall, whose id is wallID, as two views stacked in a single FrameLayout: a
 * WallView of posts and a ProfilePhotosView, swapped by switchTab and toggleInfo. onCreate
 * resolves wallID from the stored preference, an intent extra or the intent's data URI, builds
 * both views and registers a receiver. That receiver applies post-added, deleted, updated and
 * photo-changed broadcasts to the wall shown and to UserWallCache. Photo taps go through
 * onOpenPhoto, which reuses or fetches the full photo list before launching PhotoViewerActivity.
 * New profile photos come from the camera or gallery, return in onActivityResult and are handed to
 * UploaderService.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.Group;
import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.cache.UserWallCache;

import java.util.Vector;

public class WallActivity extends CustomTitleActivity{
	private WallView wallView;
	private ProfilePhotosView photosView;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, which also
	 * matches the code 200 for status edits.
	 */
	private final int CAMERA_RESULT=1, GALLERY_RESULT=2;
	private int currentTab;
	/**
	 * showProfile records whether the profile info panel is open over the wall; loaded turns true
	 * on the first onDataLoaded callback and gates both switchTab and toggleInfo.
	 */
	private boolean showProfile=false, loaded=false;
	protected String userName, userPhoto;
	/**
	 * Camera output target, saved in onSaveInstanceState and restored in onCreate so it is still
	 * set when CAMERA_RESULT arrives after the activity is recreated.
	 */
	private Uri tempPhotoURI;
	private int wallID;
	private ImageView infoBtn;
	private TitleBarButton writeBtn;
	public static final String ACTION_POST_DELETED_BROADCAST="com.syvitix.android.POST_DELETED";
	public static final String ACTION_NEW_POST_BROADCAST="com.syvitix.android.NEW_POST_ADDED";
	public static final String ACTION_POST_UPDATED_BROADCAST="com.syvitix.android.POST_UPDATED";
	public static final String ACTION_USER_PHOTO_CHANGED="com.syvitix.android.USER_PHOTO_CHANGED";
	
	public void onCreate(Bundle b){
		super.onCreate(b);
		if(b!=null)
			tempPhotoURI=b.getParcelable("temp_photo_uri");
		// The stored "uid" preference, or 0 if absent, is only the fallback; an explicit "wall_id"
		// extra wins over any data URI below.
		wallID=LegacyDeviceCompat.preferences(this, null, MODE_PRIVATE).getInt("uid", 0);
		if(getIntent().hasExtra("wall_id"))
			wallID=getIntent().getIntExtra("wall_id", Global.uid);
		else if(getIntent().getData()!=null && getIntent().getData().getScheme().equals("vkontakte")){
			// A vkontakte URI carries the id as its path after the leading slash, so the path
			// "/123" gives 123.
			wallID=Integer.parseInt(getIntent().getData().getPath().substring(1));
		}else if(getIntent().getData()!=null && getIntent().getData().getScheme().equals("content")){
			Cursor cur=null;
			try{
				// Reads the "data1" column of the first row; any failure, such as a null cursor,
				// no rows or a missing column, is swallowed and wallID keeps its earlier value.
				cur=getContentResolver().query(getIntent().getData(), new String[]{"data1"}, null, null, null);
				cur.moveToFirst();
				wallID=cur.getInt(cur.getColumnIndex("data1"));
			}catch(Exception x){
			}finally{
				if(cur!=null)
					cur.close();
			}
		}
		// The tabbed title layout is chosen only for a positive id in a standalone activity, and
		// is set before setContentView runs.
		if(getParent()==null && wallID>0)
			customTitleResID=R.layout.window_title_wall;
		wallView=new WallView(this, wallID);
		photosView=new ProfilePhotosView(this, wallID);
		// The wall starts visible, matching currentTab's default of 0.
		photosView.setVisibility(View.GONE);
		FrameLayout content=new FrameLayout(this);
		content.addView(wallView);
		content.addView(photosView);
		setContentView(content);
		impl.initGlobal();
		if(wallID<0){
			((TextView)findViewById(R.id.title_text_view)).setText("");
		}
		wallView.setOnDataLoadedListener(new WallView.OnDataLoadedListener() {
			// name[1] is passed on only when present, c[1]==0 hides the user's photo section, and
			// gtype -1 means no group; any other type retitles the window as group, event or
			// public page and fades the title in over 200 ms.
			public void onDataLoaded(String[] name, String _status, String _bdate, boolean online, boolean msg, boolean friend, int[] c, int gtype) {
				loaded=true;
				if(name.length>1){
					photosView.setUserName(name[1]);
				}
				if(c[1]==0)
					photosView.setShowUserPhotos(false);
				if(gtype!=-1){
					int res=R.string.title_group;
					if(gtype==Group.TYPE_EVENT) res=R.string.title_event;
					if(gtype==Group.TYPE_PUBLIC) res=R.string.title_public;
					((TextView)findViewById(R.id.title_text_view)).setText(res);
					AlphaAnimation aa=new AlphaAnimation(0, 1);
					aa.setDuration(200);
					findViewById(R.id.title_text_view).startAnimation(aa);
				}	
			}
		});
		// Loading starts only after the listener is attached, so the first result reaches it.
		wallView.loadInitial();
		IntentFilter filter=new IntentFilter();
		filter.addAction(ACTION_NEW_POST_BROADCAST);
		filter.addAction(ACTION_POST_DELETED_BROADCAST);
		filter.addAction(ACTION_POST_UPDATED_BROADCAST);
		filter.addAction(ACTION_USER_PHOTO_CHANGED);
		// Registered here and unregistered in onDestroy, so each created instance pairs one
		// registration with one removal.
		registerReceiver(receiver, filter);
		if(getParent()==null){
			if(wallID>0){
				findViewById(R.id.profile_tab_info).setSelected(true);
				findViewById(R.id.profile_tab_info).setOnClickListener(new View.OnClickListener() {			
					public void onClick(View v) {
						switchTab(0);
					}
				});
				findViewById(R.id.profile_tab_photos).setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						switchTab(1);
					}
				});
			}
		}else{
			// Inside a parent activity on API 11 or later, a menu button opens a PopupMenu filled
			// and handled by this activity's own options-menu methods.
			if(Integer.parseInt(Build.VERSION.SDK) >= 11){
				ImageView btnMenu=new ImageView(this);
				btnMenu.setImageResource(R.drawable.ic_btn_menu);
				LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
				bparams.gravity=Gravity.CENTER_VERTICAL;
				bparams.leftMargin=Global.scale(3);
				bparams.bottomMargin=Global.scale(1);
				btnMenu.setLayoutParams(bparams);
				btnMenu.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						PopupMenu pm=new PopupMenu(WallActivity.this, v);
						onCreateOptionsMenu(pm.getMenu());
						pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
							public boolean onMenuItemClick(MenuItem item) {
								return onOptionsItemSelected(item);
							}
						});
						pm.show();
					}
				});
				addViewAtLeft(btnMenu);
			}
		}
		
		// The info button is added in every case and toggles the profile panel.
		infoBtn=new ImageView(this);
		infoBtn.setImageResource(R.drawable.ic_profile_more);
		LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		bparams.gravity=Gravity.CENTER_VERTICAL;
		infoBtn.setLayoutParams(bparams);
		addViewAtRight(infoBtn);
		infoBtn.setScaleType(ImageView.ScaleType.CENTER);
		View.OnClickListener listener=new View.OnClickListener(){
			public void onClick(View v){
				toggleInfo();
			}
		};
		infoBtn.setOnClickListener(listener);		
	}
	
	/**
	 * Ignored before the first load, or when the current tab is chosen again while the panel is
	 * closed; choosing the current tab with the panel open goes on and closes it. The hidden view
	 * is paused and the shown one resumed.
	 */
	private void switchTab(int t){
		if(!loaded || (t==currentTab && !showProfile))
			return;
		findViewById(R.id.profile_tab_info).setSelected(t==0);
		findViewById(R.id.profile_tab_photos).setSelected(t==1);
		infoBtn.setSelected(false);
		showProfile=false;
		if(t==0){
			wallView.setVisibility(View.VISIBLE);
			wallView.onResume();
			wallView.showProfileInfo(false);
			photosView.setVisibility(View.GONE);
			photosView.onPause();
		}
		if(t==1){
			wallView.setVisibility(View.GONE);
			wallView.onPause();
			photosView.setVisibility(View.VISIBLE);
			photosView.onResume();
		}
		currentTab=t;
	}
	
	/**
	 * When opening, switchTab(0) runs while showProfile is still false, so it takes effect. For
	 * example, from the photos tab the wall is shown first and then showProfile becomes true.
	 */
	void toggleInfo(){
		if(loaded){
			if(!showProfile)
				switchTab(0);
			showProfile=!showProfile;
			infoBtn.setSelected(showProfile);
			wallView.showProfileInfo(showProfile);
			if(getParent()==null && wallID>0)
				findViewById(R.id.profile_tab_info).setSelected(!showProfile);
		}
	}
	
	public void onResume(){
		super.onResume();
		// Only the wall is forwarded here; the photos view's pause and resume come from switchTab.
		wallView.onResume();
	}
	public void onPause(){
		super.onPause();
		wallView.onPause();
	}
	
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(tempPhotoURI!=null)
			outState.putParcelable("temp_photo_uri", tempPhotoURI);
	}

	/**
	 * owner_id is compared with Global.uid to update the cache and with wallID to update the shown
	 * wall, so both apply on the user's own wall; missing ids default to 0.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if(ACTION_NEW_POST_BROADCAST.equals(intent.getAction())){
				NewsEntry e=(NewsEntry) intent.getParcelableExtra("entry");
				if(e.ownerID==wallID)
					wallView.prepend(e);
			}
			if(ACTION_POST_DELETED_BROADCAST.equals(intent.getAction())){
				if(intent.getIntExtra("owner_id", 0)==Global.uid)
					UserWallCache.remove(intent.getIntExtra("post_id", 0), context);
				if(intent.getIntExtra("owner_id", 0)==wallID)
					wallView.remove(0, intent.getIntExtra("post_id", 0));
			}
			if(ACTION_POST_UPDATED_BROADCAST.equals(intent.getAction())){
				if(intent.getIntExtra("owner_id", 0)==Global.uid)
					UserWallCache.update(WallActivity.this, 0, intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
				if(intent.getIntExtra("owner_id", 0)==wallID)
					wallView.update(0, intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
			}
			// Applies when wallID is 0 or the current user, and also stores the URL in userPhoto
			// for later viewer intents.
			if(ACTION_USER_PHOTO_CHANGED.equals(intent.getAction()) && (wallID==0 || wallID==Global.uid)){
				wallView.setUserPhoto(userPhoto=intent.getStringExtra("photo"));
			}
		}
	};
	/**
	 * i is a photo id, not a position. If photosView has no list yet and ph[0] has a full URL, ph
	 * becomes the full list; with no list, the first 100 photos are fetched behind a progress
	 * indicator; otherwise the cached list is used.
	 */
	public void onOpenPhoto(int i, Photo[] ph, int total) {
		Vector<Photo> photos=photosView.getAllPhotosList();
		if(photos.size()==0 && ph[0].fullURL!=null){
			Vector<Photo> ph1=new Vector<Photo>();
			for(Photo p:ph)
				ph1.add(p);
			photosView.setAllPhotosList(ph1, total);
			openPhoto(i, ph1, total);
			return;
		}
		if(photos.size()==0){
			(new PhotosGetAll(wallID, 0, 100))
				.setCallback(new PhotosGetAll.Callback(){
					public void success(int total, Vector<Photo> ph) {
						// Storing the fetched list in photosView makes later taps take the cached
						// branch.
						openPhoto(i, ph, total);
						photosView.setAllPhotosList(ph, total);
					}
					public void fail(int ecode, String emsg) {
						Toast.makeText(WallActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				})
				.wrapProgress(this)
				.exec(this);
		}else{
			openPhoto(i, photos, photosView.getAllPhotosTotal());
		}
		
	}
	/**
	 * Finds the position whose id matches, falling back to 0 when none does. For example, ids [5,
	 * 9, 12] with id 9 give index 1.
	 */
	private void openPhoto(int id, Vector<Photo> ph, int total){
		Photo[] photos=new Photo[ph.size()];
		int idx=0;
		for(int i=0;i<ph.size();i++){
			if(ph.elementAt(i).id==id)
				idx=i;
			photos[i]=ph.elementAt(i);
		}
		Intent intent=new Intent(this, PhotoViewerActivity.class);
		intent.putExtra("photo_list", photos);
		intent.putExtra("photo_index", idx);
		intent.putExtra("list_type", PhotoListView.TYPE_ALL);
		intent.putExtra("list_uid", wallID);
		intent.putExtra("list_total", total);
		intent.putExtra("username", userName);
		intent.putExtra("userphoto", userPhoto);
		startActivity(intent);
	}
	
	public void openPhotoPage(int p){
		photosView.setPage(p);
		switchTab(1);
	}
	
	public void showProfilePhotoBox(){
		PackageManager pm=getPackageManager();
		// The camera check runs only on SDK 5 or later; below that the choice dialog always
		// appears, and without a camera the gallery opens directly.
		if(Integer.parseInt(Build.VERSION.SDK) >= 5 && !Global.hasSysFeature(pm, "android.hardware.camera")){
			startGallery();
			return;
		}
		(new AlertDialog.Builder(this))
				.setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item) {
						// Item 0 is the camera and item 1 the gallery, following the order of the
						// photo_menu array.
						switch(item){
						case 0:
							startCamera();
							break;
						case 1:
							startGallery();
							break;
						}
					}
				}).setTitle(R.string.change_profile_photo).show();
	}
	
	public void startCamera(){
		try{
			ContentValues values = new ContentValues();  
		    values.put(MediaStore.Images.Media.TITLE, "tmp");  
		    // An empty MediaStore row gives a URI for the camera app to write into; any exception
		    // here shows an error toast and launches nothing.
		    tempPhotoURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent=new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoURI);
			startActivityForResult(intent, CAMERA_RESULT);
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onActivityResult(int rc, int res, Intent data){
		// Only RESULT_OK results are handled; code 200 is a status edit whose text comes in the
		// "status" extra.
		if(res==RESULT_OK){
			if(rc==GALLERY_RESULT){
				Uri uri=data.getData();
				uploadProfilePhoto(uri);
			}
			if(rc==CAMERA_RESULT){
				uploadProfilePhoto(tempPhotoURI);
			}
			// status edit result
			if(rc==200)
				wallView.setStatus(data.getStringExtra("status"));
		}
	}
	
	public void uploadProfilePhoto(Uri uri){
		Intent upload=new Intent(WallActivity.this, UploaderService.class);
		upload.putExtra("type", UploaderService.TYPE_PROFILE_PHOTO);
		// The URI is passed to UploaderService as a string, so uri must not be null.
		upload.putExtra("file", uri.toString());
		startService(upload);
	}
	
	public void startGallery(){
		LegacyPhotoPicker.pick(this, GALLERY_RESULT);
	}
}
