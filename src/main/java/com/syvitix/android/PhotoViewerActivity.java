/*
 * Full-screen photo viewer that shows either one photo from the "photo" extra or a browsable list,
 * taken from the "photo_list" extra or fetched for a "feed_entry" with GetFullPhotoList. loadImage
 * fetches a bitmap through ImageCache on a background thread and hands it to displayImage on the
 * UI thread, which in list mode starts loadPhotoInfo to fill tag, comment and like counts. Swipes
 * reach onNavNext and onNavPrev, which reuse neighbour bitmaps held in prevImage and
 * preloadedNextImage instead of reloading. A list longer than the pages received is filled 100
 * entries at a time by loadNextPage, sharing numLoaded and dataLoading with the navigation and
 * preload code. Saving, deleting and liking the current photo work on the entry at curPhoto.
 */
package com.syvitix.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.GetFullPhotoList;
import com.syvitix.android.api.GetUserNameAndPhoto;
import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.api.PhotosGetUserPhotos;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the zoomable view's navigation listener only when the list has more than one
 * photo, so swipes call onNavNext and onNavPrev.
 */
public class PhotoViewerActivity extends Activity implements ZoomableImageView.OnNavListener{
	public static final int RESULT_PHOTO_DELETED=4;
	/**
	 * Bitmap of the photo before the current one, taken from the view on each forward step so a
	 * backward step can show it without loading.
	 */
	Bitmap prevImage;
	
	/**
	 * cancel is set in onDestroy so loader threads stop before posting; loaded turns true once any
	 * image or error placeholder is shown and gates the menu and the info load in the feed
	 * callback.
	 */
	boolean cancel=false, loaded=false;
	boolean isList=false;
	/**
	 * Sized to the full list total, so slots from numLoaded onward stay null until loadNextPage
	 * fills them.
	 */
	Photo[] list=null;
	/**
	 * Index into list; stays -1 when a single photo is shown.
	 */
	int curPhoto=-1;
	
	/**
	 * Bitmap for the slot after curPhoto (wrapping to 0), consumed by onNavNext.
	 */
	Bitmap preloadedNextImage=null;
	/**
	 * Pending info request; a new loadPhotoInfo cancels it, and displayImage cancels it when the
	 * photo already has its info.
	 */
	private APIRequest infoRequest=null;
	/**
	 * Tags of the photo on screen; reset in displayImage so showTags never lists a previous
	 * photo's tags.
	 */
	private PhotoTag[] currentPhotoTags=null;
	/**
	 * True while a loadNextPage request is pending; onNavNext retries and preloadNextImage waits
	 * until it clears.
	 */
	private boolean dataLoading=false;
	/**
	 * Count of filled leading slots in list, also the offset the next page is requested from.
	 */
	private int numLoaded=0;
	private APIRequest likeReq=null;
	/**
	 * Holds the in-flight preload request so a newer preload can abort it.
	 */
	private ImageCache.RequestWrapper nextImgWrapper=new ImageCache.RequestWrapper();
	
	/**
	 * When set, the next system UI visibility callback is swallowed instead of bringing the
	 * controls back.
	 */
	private boolean ignoreNextVisibilityChange=false;
	/**
	 * Set in onPause; if onResume clears it within 300 ms, the delayed bitmap release in onPause
	 * does nothing.
	 */
	private boolean wasPaused=false;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		String url=getIntent().getStringExtra("photo");
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		       // Must run before setContentView, which follows.
		       requestWindowFeature(Window.FEATURE_NO_TITLE);
		       
		setContentView(R.layout.photo_viewer);
		((ProgressBar)findViewById(R.id.photo_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		// The description is optional.
		if(getIntent().hasExtra("descr"))
			((TextView)findViewById(R.id.photo_descr_text)).setText(getIntent().getStringExtra("descr"));
		// Taps toggle the controls only in list mode; a single photo has no controls to show.
		findViewById(R.id.photo_imgview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isList)
					toggleControls();
			}
		});
		if(getIntent().hasExtra("photo_list")){
			Parcelable[] ar=getIntent().getParcelableArrayExtra("photo_list");
			// Sized to list_total, defaulting to the received count: with 20 received of 57 total
			// the array has 57 slots, numLoaded is 20 and slots 20 to 56 are null.
			list=new Photo[getIntent().getIntExtra("list_total", ar.length)];
			numLoaded=ar.length;
			// Copies no more than the array holds when list_total is smaller than the received
			// array.
			System.arraycopy(ar, 0, list, 0, ar.length>list.length ? list.length : ar.length);
			ar=null;
			curPhoto=getIntent().getIntExtra("photo_index", 0);
			ZoomableImageView zv=(ZoomableImageView) findViewById(R.id.photo_imgview);
			// Swipe navigation is enabled only when there is somewhere to go.
			if(list.length>1){
				zv.setIsList(true);
				zv.setNavListener(this);
			}
			isList=true;
			
			((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, curPhoto+1, list.length));
			// Clamps the start index into the list before it is used to pick the URL.
			if(curPhoto<0){curPhoto=0;}
			if(curPhoto>=list.length){curPhoto=list.length-1;}
			url=list[curPhoto].fullURL;
			// Starting on the last loaded photo, such as index 19 with 20 loaded, fetches the next
			// page right away.
			if(curPhoto==numLoaded-1)
				loadNextPage();
			// Preloading is limited to Wi-Fi.
			if(isWifi() && list.length>1)
				preloadNextImage();
		}
		
		// The list arrives asynchronously; meanwhile the image from the "photo" extra loads in
		// single-photo mode.
		if(getIntent().hasExtra("feed_entry")){
			NewsEntry e=getIntent().getParcelableExtra("feed_entry");
			new GetFullPhotoList(e)
				.setCallback(new GetFullPhotoList.Callback(){
					public void success(Photo[] _list) {
						list=_list;
						ZoomableImageView zv=(ZoomableImageView) findViewById(R.id.photo_imgview);
						if(list.length>1){
							zv.setIsList(true);
							zv.setNavListener(PhotoViewerActivity.this);
						}
						isList=true;
						// curPhoto is taken from the extra without clamping.
						curPhoto=getIntent().getIntExtra("photo_index", 0);
						((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, curPhoto+1, list.length));
						if(isWifi() && list.length>1)
							preloadNextImage();
						findViewById(R.id.photo_controls).setVisibility(View.VISIBLE);
						updateInfoPanel();
						// If the image was displayed before the list arrived, displayImage skipped
						// the info load because isList was false, so it is started here.
						if(loaded && !list[curPhoto].infoLoaded)
							loadPhotoInfo();
					}
					public void fail(int ecode, String emsg) {
						Toast.makeText(PhotoViewerActivity.this, R.string.err_text, 0).show();
					}
				})
				.exec(this);
		}
		
		// In list mode url is the clamped list entry; otherwise it is the "photo" extra.
		loadImage(url);
		
		findViewById(R.id.photo_tags).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showTags();
			}
		});
		findViewById(R.id.photo_comments).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showComments();
			}
		});
		findViewById(R.id.photo_likes).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				like(curPhoto);
			}
		});
		// For a feed entry the controls stay hidden here and are shown by the list callback.
		findViewById(R.id.photo_controls).setVisibility(isList ? View.VISIBLE : View.GONE);
		((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(isList);
		if(isList){
			updateInfoPanel();
		}
		if(getIntent().hasExtra("hide_bottombar")){
			findViewById(R.id.photo_bottom_panel).setVisibility(View.GONE);
		}
		findViewById(R.id.photo_title).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		// API level 11 and up; registration is posted to the view's queue, and system bars
		// reappearing bring the controls back.
		if(Integer.parseInt(Build.VERSION.SDK)>=11){
			findViewById(R.id.photoviewer).post(new Runnable(){
				public void run(){
					findViewById(R.id.photoviewer).setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener(){
						public void onSystemUiVisibilityChange(int visibility) {
							if(ignoreNextVisibilityChange)
								ignoreNextVisibilityChange=false;
							else
								if(visibility==View.SYSTEM_UI_FLAG_VISIBLE) showControls();
						}
					});
				}
			});
		}
		// On API 11 and up, adds a menu button that opens a popup built through the same options
		// menu callbacks; onCreateOptionsMenu returns false until an image is loaded, so nothing
		// is added before then.
		if(Integer.parseInt(Build.VERSION.SDK)>=11){
			ImageView btnMenu=new ImageView(this);
			btnMenu.setImageResource(R.drawable.ic_btn_menu);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			bparams.leftMargin=Global.scale(3);
			bparams.bottomMargin=Global.scale(1);
			btnMenu.setLayoutParams(bparams);
			btnMenu.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					PopupMenu pm=new PopupMenu(PhotoViewerActivity.this, v);
					if(PhotoViewerActivity.this.onCreateOptionsMenu(pm.getMenu()))
						PhotoViewerActivity.this.onPrepareOptionsMenu(pm.getMenu());
					pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
						public boolean onMenuItemClick(MenuItem item) {
							return PhotoViewerActivity.this.onOptionsItemSelected(item);
						}
					});
					pm.show();
				}
			});
			((ViewGroup)findViewById(R.id.photo_viewer_right)).addView(btnMenu);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops pending loadImage threads from posting results, and drops the view's bitmap.
		cancel=true;
		((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(null);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		wasPaused=true;
		// Bitmaps are released 300 ms after pausing unless the activity resumed in between.
		findViewById(R.id.photo_imgview).postDelayed(new Runnable(){
			public void run(){
				if(!wasPaused) return;
				((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(null);
				((ZoomableImageView)findViewById(R.id.photo_imgview)).setNextImage(null);
			}
		},300);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// onResume also runs right after onCreate, when wasPaused is false, so the image is
		// reloaded only after a pause.
		if(wasPaused){
			wasPaused=false;
			if(list!=null){
				loadImage(list[curPhoto].fullURL);
				// Off Wi-Fi the preloaded bitmap kept in the field is handed back to the view,
				// since onPause only cleared the view's copy.
				if(isWifi())
					preloadNextImage();
				else
					((ZoomableImageView)findViewById(R.id.photo_imgview)).setNextImage(preloadedNextImage);
			}else{
				loadImage(getIntent().getStringExtra("photo"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false until an image is shown keeps the menu empty.
		if(!loaded) return false;
		getMenuInflater().inflate(R.menu.photo, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Delete is enabled only in list mode and only for photos owned by the current user.
		menu.findItem(R.id.photo_delete).setEnabled(list!=null && list[curPhoto].ownerID==Global.uid);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.photo_save:
			savePhoto();
			break;
		case R.id.photo_delete:
			deletePhoto();
			break;
		}
		return true;
	}
	
	/**
	 * Deletion runs only after a yes in the confirmation dialog.
	 */
	private void deletePhoto(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.delete_photo)
			.setMessage(R.string.delete_photo_confirm)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					doDeletePhoto();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}
	
	private void doDeletePhoto(){
		// Non-cancelable so nothing else can be done on this screen until the request finishes.
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.delete").param("oid", list[curPhoto].ownerID).param("pid", list[curPhoto].id).handler(new APIRequest.APIHandler(){
			public void success(JSONObject o) {
				pdlg.dismiss();
				// The same intent is used as the activity result and as a broadcast, carrying the
				// list index and the "aid" extra (-1 when absent) so listeners can drop the entry.
				Intent intent=new Intent("com.syvitix.android.PHOTO_DELETED");
				intent.putExtra("index", curPhoto);
				intent.putExtra("aid", getIntent().getIntExtra("aid", -1));
				setResult(RESULT_PHOTO_DELETED, intent);
				sendBroadcast(intent);
				finish();
			}
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
				Toast.makeText(PhotoViewerActivity.this, R.string.error, 0).show();
			}
		}).exec(this);
	}
	
	/**
	 * Runs on a background thread because it writes a file and busy-waits for the media scanner.
	 */
	private void savePhoto(){
		new Thread(new Runnable(){
			public void run(){
				String url;
				if(list!=null)
					url=list[curPhoto].fullURL;
				else
					url=getIntent().getStringExtra("photo");
				String path=Environment.getExternalStorageDirectory().getAbsolutePath();
				if(!path.endsWith("/"))
					path+="/";
				// Saves into a fixed subfolder of external storage, created when missing.
				path+="VK/";
				File dirFile=new File(path);
				if(!dirFile.exists())
					dirFile.mkdirs();
				// The file name is the URL's last path segment.
				path+=url.substring(url.lastIndexOf('/')+1);
				final boolean result=ImageCache.save(url, path);
				if(result){
					// Polls every 10 ms until connected, then scans the file as image/jpeg so it
					// appears in media listings.
					MediaScannerConnection con=new MediaScannerConnection(PhotoViewerActivity.this, null);
					con.connect();
					while(!con.isConnected()){
						try{Thread.sleep(10);}catch(Exception x){}
					}
					con.scanFile(path, "image/jpeg");
					con.disconnect();
				}
				// The toast has to be shown on the UI thread.
				runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(getApplicationContext(), result ? R.string.photo_save_ok : R.string.error, 0).show();
					}
				});
			}
		}).start();
	}
	
	private void toggleControls(){
		if(findViewById(R.id.photo_controls).getVisibility()==View.VISIBLE)
			hideControls();
		else
			showControls();
	}
	
	/**
	 * Fades the controls in over 100 ms and, through reflection, clears system UI flags so the
	 * bars return; reflection failures are ignored.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showControls(){
		if(findViewById(R.id.photo_controls).getVisibility()!=View.VISIBLE){
			AlphaAnimation aa=new AlphaAnimation(0.0f, 1.0f);
			aa.setDuration(100);
			findViewById(R.id.photo_controls).startAnimation(aa);
			findViewById(R.id.photo_controls).setVisibility(View.VISIBLE);
			((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(true);
			if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=false;
				try{
					Method meth=View.class.getMethod("setSystemUiVisibility", int.class);
					meth.invoke(findViewById(R.id.photoviewer), 0);
				}catch(Exception ignored){}
			}
		}
	}
	
	/**
	 * Fades out over 350 ms and sets GONE only after the same delay, so the animation plays on a
	 * visible view; the bars switch to low-profile mode.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideControls(){
		if(findViewById(R.id.photo_controls).getVisibility()!=View.GONE){
			AlphaAnimation aa=new AlphaAnimation(1.0f, 0.0f);
			aa.setDuration(350);
			findViewById(R.id.photo_controls).startAnimation(aa);
			findViewById(R.id.photo_controls).postDelayed(new Runnable(){
				public void run(){
					findViewById(R.id.photo_controls).setVisibility(View.GONE);
				}
			}, 350);
			((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(false);
			if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=false;
				try{
					Method meth=View.class.getMethod("setSystemUiVisibility", int.class);
					meth.invoke(findViewById(R.id.photoviewer), View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}catch(Exception ignored){}
			}
		}
	}
	
	/**
	 * Hides the view and shows the spinner until displayImage runs on the UI thread.
	 */
	private void loadImage(final String url){
		findViewById(R.id.photo_imgview).setVisibility(View.INVISIBLE);
		findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
		new Thread(new Runnable(){
			public void run(){
				Log.d("vk", "Load start "+url);
				final Bitmap bmp=ImageCache.get(url);
				Log.d("vk", "Load ok");
				// The bitmap is removed from the cache once fetched, so later loads of the same
				// URL fetch it again.
				ImageCache.remove(url);
				// Set by onDestroy; a result arriving after destruction is dropped.
				if(cancel)
					return;
				runOnUiThread(new Runnable(){
					public void run(){
						displayImage(bmp, true);
					}
				});
			}
		}).start();
	}
	
	private void displayImage(Bitmap bmp, boolean animate){
		currentPhotoTags=null;
		// A failed load becomes the system alert icon drawn into a bitmap of its intrinsic size,
		// plus an error toast.
		if(bmp==null){
			Drawable d=getResources().getDrawable(android.R.drawable.ic_dialog_alert);
			bmp=Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas c=new Canvas(bmp);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.draw(c);
			Toast.makeText(this, R.string.photo_error, 0).show();
		}
		((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(bmp);
		findViewById(R.id.photo_progress).setVisibility(View.GONE);
		loaded=true;
		if(animate){
			AlphaAnimation aa=new AlphaAnimation(0.0f, 1.0f);
			aa.setDuration(200);
			findViewById(R.id.photo_imgview).startAnimation(aa);
		}
		if(isList){
			// Clamps the index before it is used, in case the list changed while the image loaded.
			if(curPhoto>=list.length) curPhoto=list.length-1;
			if(!list[curPhoto].infoLoaded){
				loadPhotoInfo();
			}else{
				// Info is already known, so a pending info request is cancelled and the stored
				// tags are shown directly.
				if(infoRequest!=null){
					infoRequest.cancel();
					infoRequest=null;
				}
				((ZoomableImageView)findViewById(R.id.photo_imgview)).setTags(currentPhotoTags=list[curPhoto].tags);
			}
			updateInfoPanel();
		}
		findViewById(R.id.photo_imgview).setVisibility(View.VISIBLE);
	}
	
	public void onNavNext(){
		// Moving forward past the last slot, or onto an unloaded one, wraps to 0 below.
		if(curPhoto==numLoaded-1 && numLoaded<list.length && dataLoading){
			// the next page is still loading, retry shortly
			findViewById(R.id.photo_imgview).postDelayed(new Runnable(){
				public void run(){
					onNavNext();
				}
			}, 100);
			return;
		}
		// Keeps the view's previous image so stepping back needs no reload.
		prevImage=((ZoomableImageView)findViewById(R.id.photo_imgview)).getPrevImage();
		curPhoto++;
		// With 57 total and 40 loaded, stepping forward from 39 lands on null slot 40 and goes to
		// 0.
		if(curPhoto>=list.length || list[curPhoto]==null) curPhoto=0;
		if(preloadedNextImage==null)
			loadImage(list[curPhoto].fullURL);
		else{
			displayImage(preloadedNextImage, false);
			preloadedNextImage=null;
		}
		((TextView)findViewById(R.id.photo_descr_text)).setText(list[curPhoto].descr);
		((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, curPhoto+1, list.length));
		// Arriving on the last loaded slot while more exist, for example index 39 with 40 of 57
		// loaded, fetches the next page.
		if(curPhoto==numLoaded-1 && numLoaded<list.length)
			loadNextPage();
		if(isWifi())
			preloadNextImage();
	}
	
	public void onNavPrev(){
		// The photo being left becomes the next image, so stepping forward again is instant.
		preloadedNextImage=((ZoomableImageView)findViewById(R.id.photo_imgview)).getNextImage();
		curPhoto--;
		// Backward from 0 goes to the last slot; if that slot is not loaded yet, as with 20 of 57
		// loaded, it stays on 0.
		if(curPhoto<0) curPhoto=list.length-1;
		if(list[curPhoto]==null)
			curPhoto=0;
		if(prevImage==null)
			loadImage(list[curPhoto].fullURL);
		else{
			displayImage(prevImage, false);
			prevImage=null;
		}
		((TextView)findViewById(R.id.photo_descr_text)).setText(list[curPhoto].descr);
		((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, curPhoto+1, list.length));
		// Index of the new previous photo, wrapping -1 to the last slot.
		int prevIndex, _prevIndex=curPhoto-1;
		if(_prevIndex==-1) _prevIndex=list.length-1;
		prevIndex=_prevIndex;
		// The previous photo is fetched only if already cached.
		if(list[prevIndex]!=null && ImageCache.isInCache(list[prevIndex].fullURL)){
			final int from=curPhoto;
			new Thread(new Runnable(){
				public void run(){
					final Bitmap bmp=ImageCache.get(list[prevIndex].fullURL);
					runOnUiThread(new Runnable(){
						public void run(){
							// A result for an earlier position is dropped.
							if(curPhoto!=from) return;
							prevImage=bmp;
							((ZoomableImageView)findViewById(R.id.photo_imgview)).setPrevImage(bmp);
						}
					});
				}
			}).start();
		}
	}
	
	private void loadNextPage(){
		int type=getIntent().getIntExtra("list_type", 0);
		int uid=getIntent().getIntExtra("list_uid", 0);
		// Requests 100 entries starting at numLoaded; if list_type matches neither type, no
		// request is made and dataLoading is left as it was.
		if(type==PhotoListView.TYPE_ALL){
			dataLoading=true;
			new PhotosGetAll(uid, numLoaded, 100)
				.setCallback(new PhotosGetAll.Callback(){
					public void success(int total, Vector<Photo> photos) {
						// Fills slots numLoaded onward; numLoaded is raised only at the end
						// because the loop uses it as the offset.
						for(int i=numLoaded;i<numLoaded+photos.size();i++)
							list[i]=photos.elementAt(i-numLoaded);
						dataLoading=false;
						// Broadcasts the new page so the list screen can add the same photos.
						Intent intent=new Intent(ProfilePhotosView.ACTION_ADD_PHOTOS);
						intent.putExtra("list_type", PhotoListView.TYPE_ALL);
						Photo[] pa=new Photo[photos.size()];
						photos.toArray(pa);
						intent.putExtra("photos", pa);
						intent.putExtra("uid", uid);
						sendBroadcast(intent);
						numLoaded+=photos.size();
					}
					public void fail(int ecode, String emsg) {
						dataLoading=false;
					}
				})
				.exec(this);
		}
		if(type==PhotoListView.TYPE_USER){
			// Same paging as above, for a single user's photos.
			dataLoading=true;
			(new PhotosGetUserPhotos(uid, numLoaded, 100))
				.setCallback(new PhotosGetUserPhotos.Callback(){
					public void success(int total, Vector<Photo> photos){
						for(int i=numLoaded;i<numLoaded+photos.size();i++)
							list[i]=photos.elementAt(i-numLoaded);
						dataLoading=false;
						Intent intent=new Intent(ProfilePhotosView.ACTION_ADD_PHOTOS);
						intent.putExtra("list_type", PhotoListView.TYPE_USER);
						Photo[] pa=new Photo[photos.size()];
						photos.toArray(pa);
						intent.putExtra("photos", pa);
						intent.putExtra("uid", uid);
						sendBroadcast(intent);
						numLoaded+=photos.size();
					}
					public void fail(int ecode, String emsg){
						dataLoading=false;
					}
				})
				.exec(this);
		}
	}
	
	private void preloadNextImage(){
		new Thread(new Runnable(){
			public void run(){
				// Polls every 50 ms until a page load finishes, so the next slot may be filled
				// before it is checked.
				while(dataLoading){
					try{Thread.sleep(50);}catch(Exception x){}
				}
				// Aborts an earlier preload still running.
				if(nextImgWrapper.request!=null){
					nextImgWrapper.request.abort();
					nextImgWrapper.request=null;
				}
				final int from=curPhoto;
				// Next index wraps to 0; an unloaded slot means nothing is preloaded.
				int j=from+1;
				if(j>=list.length) j=0;
				if(list[j]==null) return;
				final Bitmap bmp=ImageCache.get(list[j].fullURL, nextImgWrapper);
				if(bmp!=null){
					// Removed from the cache after fetching, as in loadImage; the bitmap itself is
					// kept in preloadedNextImage.
					ImageCache.remove(list[j].fullURL);
					runOnUiThread(new Runnable(){
						public void run(){
							// A result for an earlier position is dropped.
							if(curPhoto!=from) return;
							preloadedNextImage=bmp;
							((ZoomableImageView)findViewById(R.id.photo_imgview)).setNextImage(bmp);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * False when there is no active network.
	 */
	private boolean isWifi(){
		ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		if(info!=null){
			if(info.getType()==ConnectivityManager.TYPE_WIFI) return true;
			return false;
		}else
			return false;
	}
	
	private void updateInfoPanel(){
		((TextView)findViewById(R.id.photo_comments_n)).setText(""+list[curPhoto].nComments);
		((TextView)findViewById(R.id.photo_likes_n)).setText(""+list[curPhoto].nLikes);
		((TextView)findViewById(R.id.photo_tags_n)).setText(""+list[curPhoto].nTags);
		((TextView)findViewById(R.id.photo_descr_text)).setText(list[curPhoto].descr==null ? "" : list[curPhoto].descr);
		// Each count is shown only when above zero.
		findViewById(R.id.photo_comments_n).setVisibility(list[curPhoto].nComments>0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.photo_likes_n).setVisibility(list[curPhoto].nLikes>0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.photo_tags_n).setVisibility(list[curPhoto].nTags>0 ? View.VISIBLE : View.GONE);
	}
	
	private void loadPhotoInfo(){
		// Only one info request is kept; an earlier one is cancelled.
		if(infoRequest!=null)
			infoRequest.cancel();
		final int idx=curPhoto;
		// Bundles three calls into one "execute" request whose script returns the tags as t, the
		// first element of the comments reply as c, and the photo's likes and text as l and d.
		infoRequest=new APIRequest("execute").param("code", "var t=API.photos.getTags({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+"});"
				+ "var c=API.photos.getComments({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+"});"
				+ "var l=API.photos.getById({photos: \""+list[curPhoto].ownerID+"_"+list[curPhoto].id+"\", extended: 1});"
				+ "return {t: t, c: c[0], l:l[0].likes, d:l[0].text};").handler(new APIRequest.APIHandler(){
					public void success(JSONObject r) {
						Log.d("vk", infoRequest.params.get("code"));
						infoRequest=null;
						// A reply for a photo no longer shown is dropped; it is asked again when shown.
						if(idx!=curPhoto) return;
						try{
							JSONObject resp=r.getJSONObject("response");
							// Counts start from zero, so a reply without tags shows none.
							list[curPhoto].nTags=0;
							JSONArray a=resp.optJSONArray("t");
							if(a!=null){
								list[curPhoto].nTags=a.length();
								PhotoTag[] tags=new PhotoTag[a.length()];
								for(int i=0;i<a.length();i++){
									JSONObject tag=a.getJSONObject(i);
									PhotoTag t=new PhotoTag();
									t.id=tag.getInt("tag_id");
									t.userID=tag.getInt("uid");
									t.userName=tag.getString("tagged_name");
									// Tag corners are read as doubles and stored as floats.
									t.x1=(float)tag.getDouble("x");
									t.y1=(float)tag.getDouble("y");
									t.x2=(float)tag.getDouble("x2");
									t.y2=(float)tag.getDouble("y2");
									tags[i]=t;
								}
								ZoomableImageView v=(ZoomableImageView)findViewById(R.id.photo_imgview);
								list[curPhoto].tags=tags;
								v.setTags(currentPhotoTags=tags);
							}
							list[curPhoto].nComments=resp.optInt("c", 0);
							JSONObject lk=resp.optJSONObject("l");
							if(lk!=null){
								list[curPhoto].nLikes=lk.optInt("count");
								list[curPhoto].isLiked=lk.optInt("user_likes")==1;
							}
							// The description is replaced only when the reply has one, and a null
							// description becomes empty.
							if(!resp.isNull("d"))
								list[curPhoto].descr=resp.optString("d", "");
							if(list[curPhoto].descr==null) list[curPhoto].descr="";
							// Set last, so a parse exception (swallowed below) leaves the photo to
							// be fetched again the next time it is displayed.
							list[curPhoto].infoLoaded=true;
							
							updateInfoPanel();
							
						}catch(Exception x){}
					}
					public void fail(int ecode, String emsg) {
						infoRequest=null;
					}
				}).exec(this);
	}

	private void showTags(){
		// A null or empty tag array only shows a toast.
		if(currentPhotoTags==null || currentPhotoTags.length<=0){
			Toast.makeText(this, R.string.photo_no_tags, 0).show();
			return;
		}
		String[] usernames=new String[currentPhotoTags.length];
		for(int i=0;i<currentPhotoTags.length;i++)
			usernames[i]=currentPhotoTags[i].userName;
		new AlertDialog.Builder(this)
		.setItems(usernames, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				int uid=currentPhotoTags[which].userID;
				// Tags with a user id of zero or less open nothing.
				if(uid>0){
					Intent intent=new Intent(PhotoViewerActivity.this, WallActivity.class);
					intent.putExtra("wall_id", uid);
					startActivity(intent);
				}
			}
		})
		.setTitle(R.string.tags)
		.show();
	}
	
	private void showComments(){
		// Owner name and photo are fetched for a user's own list or when no "username" extra was
		// passed; otherwise the extras are used. A failed fetch opens nothing.
		if(getIntent().getIntExtra("list_type", -1)==PhotoListView.TYPE_USER || !getIntent().hasExtra("username")){
			new GetUserNameAndPhoto(list[curPhoto].ownerID)
				.setCallback(new GetUserNameAndPhoto.Callback(){
					public void success(String name, String photo) {
						openComments(name, photo);
					}
					public void fail(int ecode, String emsg) {
					}
				})
				.wrapProgress(this)
				.exec(this);
		}else{
			openComments(getIntent().getStringExtra("username"), getIntent().getStringExtra("userphoto"));
		}
	}
	
	private void openComments(String username, String userphoto){
		Photo p=list[curPhoto];
		Intent intent=new Intent(this, PostViewActivity.class);
		NewsEntry pe=new NewsEntry();
		pe.type=1;
		// Mentions are converted and newlines become HTML line breaks.
		pe.text=Global.replaceMentions(p.descr).replace("\n", "<br/>");
		pe.attachments.add(new PhotoAttachment(p.thumbURL, null, p.ownerID, p.id, p.albumID));
		pe.ownerID=pe.userID=p.ownerID;
		pe.postID=p.id;
		pe.time_l=p.date;
		pe.time=Global.langDate(getResources(), p.date);
		pe.userName=username;
		pe.userPhotoURL=userphoto;
		pe.numLikes=p.nLikes;
		// Flag bit 8 mirrors isLiked; bit 2 is always set.
		if(p.isLiked)
			pe.flags|=8;
		pe.flags|=2;
		intent.putExtra("entry", pe);
		startActivity(intent);
	}
	
	/**
	 * Likes are updated optimistically: the state flips locally first and the request is then
	 * sent. A tap while a request is pending cancels it and toggles from the shown state, so the
	 * opposite request is sent. For
	 * example, isLiked false with nLikes 5 becomes true with 6, and likes.add is sent.
	 */
	private void like(final int p){
		// A pending request is cancelled so only the newest toggle reaches the server.
		if(likeReq!=null){
			likeReq.cancel();
			Log.d("vk", "like req cancel");
			likeReq=null;
		}
		Log.d("vk", "isLiked="+list[p].isLiked);
		if(list[p].isLiked) list[p].nLikes--; else list[p].nLikes++;
		list[p].isLiked=!list[p].isLiked;
		updateInfoPanel();
		likeReq=new APIRequest(list[p].isLiked ? "likes.add" : "likes.delete")
			.param("type", "photo")
			.param("owner_id", list[p].ownerID)
			.param("item_id", list[p].id)
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject r) {
					try{
						likeReq=null;
						// The server's count replaces the locally adjusted one.
						list[p].nLikes=r.getJSONObject("response").getInt("likes");
						updateInfoPanel();
					}catch(Exception x){}
				}
				public void fail(int ecode, String emsg) {
					// Undoes the optimistic flip; the failed method decides the count direction,
					// so a failed likes.add that had raised 5 to 6 lowers it back to 5.
					list[p].isLiked=!list[p].isLiked;
					if(likeReq.params.get("method").equals("likes.add"))
						list[p].nLikes--;
					else
						list[p].nLikes++;
					likeReq=null;
					// For error codes 230 and 231 the toggle is repeated, flipping the restored
					// state again and sending the same method anew.
					if(ecode==230 || ecode==231)
						like(p);
				}
			}).exec(this);
	}
}
