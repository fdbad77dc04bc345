/*
 * Shows the photos of one album, or all of a user's photos when aid is 0, as a thumbnail grid, and
 * lets the owner add photos and edit or delete the album. onCreate builds the views and calls
 * loadList, whose API response fills list. loadPhotos then downloads thumbnails on a background
 * thread into bitmapsCache, which PhotoGalleryView reads back through getThumbnail. Scroll
 * callbacks move firstVisiblePhoto, trim the cache to a window around it and start a new load,
 * while loadGeneration and needCancelLoad stop earlier loaders. finish returns the edited or
 * deleted state and the photo count to the calling activity.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosListActivity extends CustomTitleActivity implements PhotoGalleryView.PhotoGalleryHost{
	/**
	 * Both request codes go through onActivityResult, which tells a picked gallery image apart
	 * from a photo deleted in the viewer.
	 */
	private static final int REQUEST_GALLERY=132, REQUEST_VIEWER=133;
	/**
	 * Each change builds a new array and assigns it here, so a loader thread keeps iterating the
	 * array it captured.
	 */
	Photo list[]=new Photo[0];
	PhotoGalleryView photosView;
	ProgressBar progress;
	/**
	 * Keyed by thumbnail URL and used from both the loader thread and the UI thread, so every
	 * access locks on the map itself; a key that is present counts as loaded, whatever bitmap it
	 * holds.
	 */
	HashMap<String, Bitmap> bitmapsCache=new HashMap<String, Bitmap>();
	int firstVisiblePhoto=0;
	boolean needCancelLoad=false;
	/**
	 * Incremented by each loadPhotos call; a loader whose captured value no longer matches stops
	 * after its current download.
	 */
	private volatile int loadGeneration=0;
	int oid, aid;
	TextView noPhotosText;
	/**
	 * These flags decide which result finish sets: edited wins, deleted leaves the result set by
	 * doDeleteAlbum, and otherwise RESULT_OK is returned.
	 */
	private boolean edited=false, deleted=false;
	private String albumTitle="";
	
	public static final int RESULT_ALBUM_DELETED=3, RESULT_ALBUM_EDITED=4;  

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setTitle(getIntent().getStringExtra("album_title"));
		aid=getIntent().getIntExtra("aid", 0);
		oid=getIntent().getIntExtra("oid", 0);

		// A second activity for the album already on screen closes at once; lastInstance is static
		// and is cleared in finish.
		if (lastInstance!=null && lastInstance.aid==aid && lastInstance.oid==oid){
			finish();
			return;
		}
		lastInstance=this;
		customTitleResID=R.layout.window_black_title;
		FrameLayout content=new FrameLayout(this);
		content.setBackgroundColor(0xff000000);
		photosView=new PhotoGalleryView(this);
		content.addView(photosView);
		progress=new ProgressBar(this);
		FrameLayout.LayoutParams _lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		_lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(_lp);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		content.addView(progress);
		noPhotosText=new TextView(this);
		noPhotosText.setText(R.string.no_photos);
		noPhotosText.setTextColor(0xffffffff);
		noPhotosText.setVisibility(View.GONE);
		noPhotosText.setLayoutParams(_lp);
		content.addView(noPhotosText);
		setContentView(content);
		impl.initGlobal();
		((TextView)findViewById(R.id.title_text_view)).setShadowLayer(0f, 0, 0, 0);
		loadList();
		photosView.setHost(this);
		// The add button appears only for a real album (aid not 0) owned by the current user.
		if(oid==Global.uid && aid!=0){
			TitleBarButton btn=new TitleBarButton(this, null, R.drawable.ic_add_black);
			btn.setBackgroundResource(R.drawable.btn_title_black);
			btn.setPadding((int)(12*Global.displayDensity), 0, (int)(12*Global.displayDensity), 0);
			addViewAtRight(btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddPhoto();
				}
			});
		}
	}
	
	private void loadList(){
		// With aid 0 every photo of the user is requested, capped by count 300.
		APIRequest req=new APIRequest(aid==0 ? "photos.getUserPhotos" : "photos.get").param("uid", oid).param("aid", aid).param("extended", 1);
		if(aid==0)
			req.param("count", 300).param("sort", 0);
		req.handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject r) {
				progress.setVisibility(View.GONE);
				try{
					JSONArray a=r.optJSONArray("response");
					// A missing or empty response array shows the no-photos text.
					if(a==null || a.length()<=(aid==0 ? 1 : 0)){
						noPhotosText.setVisibility(View.VISIBLE);
						return;
					}
					int start=0;
					// For the user-photos request the first array element is skipped, which is why
					// the emptiness check above needs more than one element in that case.
					if(aid==0){
						start=1;
					}
					// n counts only entries that parse; a bad entry is logged and skipped and list
					// is trimmed to n, e.g. 10 elements with aid 0 give a 9-slot array, and 2
					// failures leave a list of 7.
					Photo[] _list=new Photo[a.length()-start];
					int n=0;
					for(int i=start;i<a.length();i++){
						try{
						JSONObject p=a.getJSONObject(i);
						Photo ph=new Photo();
						ph.id=p.getInt("pid");
						ph.albumID=p.getInt("aid");
						ph.ownerID=p.getInt("owner_id");
						ph.thumbURL=p.getString("src");
						ph.descr=p.has("text") ? p.getString("text") : "";
						ph.fullURL=p.getString("src_big");
						ph.date=p.getInt("created");
						if(p.has("likes")){
							ph.nLikes=p.getJSONObject("likes").getInt("count");
							ph.isLiked=p.getJSONObject("likes").getInt("user_likes")==1;
						}
						_list[n++]=ph;
						}catch(Exception x){Log.w("vk", x);}
					}
					list=new Photo[n];
					System.arraycopy(_list, 0, list, 0, n);
				}catch(Exception x){Log.w("vk", x);}
				// Runs even if parsing threw, in which case the previous list is shown.
				photosView.update();
				loadPhotos();
			}
			@Override
			public void fail(int ecode, String emsg) {
				progress.setVisibility(View.GONE);
				Toast.makeText(PhotosListActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
			}
		}).exec(this);
	}
	
	private void loadPhotos(){
		final int gen=++loadGeneration;
		final Photo[] l=list;
		final int first=firstVisiblePhoto;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Clearing the flag when the thread starts keeps a scroll that began before this
				// load from stopping it.
				needCancelLoad=false;
				// Loads from the first visible photo through twice a screenful, e.g. first 20 with
				// 12 on screen gives indices 20 to 43, clipped to the list length.
				for(int i=first;i<Math.min(first+photosView.nPhotosOnScreen*2, l.length);i++){
					boolean cached;
					synchronized(bitmapsCache){
						cached=bitmapsCache.containsKey(l[i].thumbURL);
					}
					if(!cached){
						Bitmap bmp=ImageCache.get(l[i].thumbURL);
						synchronized(bitmapsCache){
							bitmapsCache.put(l[i].thumbURL, bmp);
						}
						photosView.postInvalidate();
						// Both checks come after a download, so a superseded or cancelled loader
						// still finishes the fetch in progress before returning.
						if(gen!=loadGeneration)
							return;
						if(needCancelLoad){
							needCancelLoad=false;
							return;
						}
					}
				}
			}
		}).start();
	}

	@Override
	public Bitmap getThumbnail(int index) {
		synchronized(bitmapsCache){
			// The index is range-checked because the list can shrink while the view still asks for
			// old positions.
			return index<list.length && index>=0 ? bitmapsCache.get(list[index].thumbURL) : null;
		}
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public void onClick(int index) {
		if(index<list.length){
			Photo p=list[index];
			Intent intent=new Intent(this, PhotoViewerActivity.class);
			intent.putExtra("photo", p.fullURL);
			if(p.descr!=null)
				intent.putExtra("descr", p.descr);
			// The whole list goes to the viewer along with the tapped index.
			intent.putExtra("photo_list", list);
			intent.putExtra("photo_index", index);
			startActivityForResult(intent, REQUEST_VIEWER);
		}
	}

	@Override
	public void onScrollStarted() {
		// The running loader sees this after its next download and returns; onScrollEnded starts a
		// new one.
		needCancelLoad=true;
	}

	@Override
	public void onScrollEnded(int firstVisibleIndex) {
		// If the view did not move, the cache and the running loader are left as they are.
		if(firstVisiblePhoto==firstVisibleIndex)
			return;
		firstVisiblePhoto=firstVisibleIndex;
		Vector<String> keysToSave=new Vector<String>();
		Vector<String> keysToRemove=new Vector<String>();
		synchronized(bitmapsCache){
		// Keeps bitmaps from one screen before to two screens after the first visible photo, e.g.
		// first 20 with 12 on screen keeps indices 8 to 43.
		for(int i=Math.max(firstVisiblePhoto-photosView.nPhotosOnScreen, 0);i<Math.min(firstVisiblePhoto+photosView.nPhotosOnScreen*2, list.length);i++){
			if(bitmapsCache.containsKey(list[i].thumbURL))
				keysToSave.add(list[i].thumbURL);
		}
		Set<String> ks=bitmapsCache.keySet();
		// Keys are gathered first and removed afterwards, because removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		for(String k:ks){
			if(!keysToSave.contains(k))
				keysToRemove.add(k);
		}
		for(String k:keysToRemove){
			bitmapsCache.remove(k);
		}
		}
		loadPhotos();
	}

	public void addPhoto(Photo p){
		// Photos for other albums are ignored; the new photo is appended by copying into a longer
		// array.
		if(p.albumID!=aid)
			return;
		Photo[] _list=new Photo[list.length+1];
		System.arraycopy(list, 0, _list, 0, list.length);
		_list[list.length]=p;
		list=_list;
		// The view updates are posted to the UI thread, so addPhoto may be called from any thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				photosView.update();
				loadPhotos();
				if(noPhotosText.getVisibility()==View.VISIBLE){
					noPhotosText.setVisibility(View.GONE);
				}
			}
			});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// By precedence this reads (oid is another user and not 0) or aid is 0, so the menu
		// appears only for a specific album whose oid is the current user or 0.
		if(oid!=Global.uid && oid!=0 || aid==0)
			return false;
		getMenuInflater().inflate(R.menu.album, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.album_edit:
			editAlbum();
			break;
		case R.id.album_delete:
			deleteAlbum();
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}
	
	private void editAlbum(){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.getAlbums").param("aids", aid).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r) {
				pdlg.dismiss();
				try{
					// Uses the first album in the response; any parse error is swallowed and no
					// dialog appears.
					JSONObject o=r.getJSONArray("response").getJSONObject(0);
					showEditDialog(o.getString("title"), o.getString("description"), o.getInt("privacy"));
				}catch(Exception x){}
			}
			@Override
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
				Toast.makeText(PhotosListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	private void deleteAlbum(){
		new AlertDialog.Builder(this).setTitle(R.string.delete_album).setMessage(R.string.delete_album_confirm)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				doDeleteAlbum();
			}
		}).setNegativeButton(R.string.no, null).show();
	}
	
	private void showEditDialog(String title, String descr, int privacy){
		final Bundle result=new Bundle();
		// The dialog fills result before calling the listener, which then reads title, descr and
		// privacy from it.
		PhotoAlbumsActivity.showEditAlbumDialog(this, title, descr, privacy, result, R.string.edit_album, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				editAlbum(result.getString("title"), result.getString("descr"), result.getInt("privacy"));
			}
		});
	}
	
	private void editAlbum(String title, String descr, int privacy){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		final String _title=title;
		APIRequest r=new APIRequest("photos.editAlbum").param("aid", aid).param("title", title).param("description", descr);
		if(privacy!=4)
			r.param("privacy", privacy);
		r.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r) {
				pdlg.dismiss();
				((TextView)findViewById(R.id.title_text_view)).setText(albumTitle=_title);
				edited=true;
			}
			@Override
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
				Toast.makeText(PhotosListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	private void doDeleteAlbum(){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.deleteAlbum").param("aid", aid).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r) {
				pdlg.dismiss();
				Intent intent=new Intent();
				intent.putExtra("aid", aid);
				// The result is set before finish, and deleted stops finish from replacing it.
				setResult(RESULT_ALBUM_DELETED, intent);
				deleted=true;
				finish();
			}
			@Override
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
				Toast.makeText(PhotosListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	@Override
	public void finish(){
		if(edited){
			Intent intent=new Intent();
			intent.putExtra("title", albumTitle);
			intent.putExtra("aid", aid);
			intent.putExtra("nphotos", list.length);
			setResult(RESULT_ALBUM_EDITED, intent);
		}else if(!deleted){
			Intent intent=new Intent();
			intent.putExtra("aid", aid);
			intent.putExtra("nphotos", list.length);
			setResult(RESULT_OK, intent);
		}
		super.finish();
		// Cleared only after finishing, and only if no newer instance has replaced it.
		if(lastInstance==this)
			lastInstance=null;
		try{
			// Looked up by reflection, so where Activity has no such method the exception is
			// caught and the transition is skipped.
			Activity.class.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE).invoke(this, android.R.anim.fade_in, android.R.anim.fade_out);
		}catch(Exception x){}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent rIntent){
		if(requestCode==REQUEST_GALLERY && resultCode==RESULT_OK){
			// The picked image's URI and the album id go to UploaderService, which does the upload
			// outside this activity.
			String uri=rIntent.getData().toString();
			Intent intent=new Intent(this, UploaderService.class);
			intent.putExtra("file", uri);
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("aid", aid+"");
			intent.putExtra("req_params", params);
			intent.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
			startService(intent);
		}
		// result code 4: the viewer deleted a photo
		if(requestCode==REQUEST_VIEWER && resultCode==PhotoViewerActivity.RESULT_PHOTO_DELETED){
			// A missing index yields -1 and leaves the list untouched.
			int index=rIntent.getIntExtra("index", -1);
			if(index!=-1){
				Photo[] _list=new Photo[list.length-1];
				// Removing the last photo leaves an empty list, shows the no-photos text and
				// starts no loader.
				if(_list.length==0){
					list=_list;
					photosView.update();
					if(noPhotosText.getVisibility()==View.GONE){
						noPhotosText.setVisibility(View.VISIBLE);
					}
				}else{
					// Two copies skip the deleted slot, e.g. length 5 and index 2 copy elements 0
					// to 1, then elements 3 to 4 into slots 2 to 3.
					System.arraycopy(list, 0, _list, 0, index);
					System.arraycopy(list, index+1, _list, index, list.length-1-index);
					list=_list;
					photosView.update();
					loadPhotos();
				}
			}
		}
	}
	
	private void showAddPhoto(){
		LegacyPhotoPicker.pick(this, REQUEST_GALLERY);
	}

	public static PhotosListActivity lastInstance=null;
}
