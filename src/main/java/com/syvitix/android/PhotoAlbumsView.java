/*
 * A screen of photo albums for one user: a list, a centered spinner and an empty-state text are
 * stacked in this FrameLayout. onActivate fetches the albums once through PhotosGetAlbums, appends
 * them to the shared albums vector, and updateList posts a refresh of the adapter and the empty
 * text. Each change of the visible range restarts a 300 ms timer, whose task asks the image loader
 * for covers; AlbumCoversAdapter then puts each loaded bitmap into its row if that row is still on
 * screen. A tap opens the album's photos, a long tap offers edit or delete, and addOrReplace and
 * remove let callers change the list afterwards.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosGetAlbums;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PhotoAlbumsView extends FrameLayout implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{
	private RefreshableListView list;
	private PhotoAlbumsAdapter adapter;
	private ListImageLoader imgLoader;
	private ProgressBar progress;
	private TextView noAlbumsView;
	/**
	 * Visible item count and first visible list position as last seen by onScroll; the timer task
	 * reads them when it fires.
	 */
	private int viCount, viStart;
	private Timer timer;
	private Vector<PhotoAlbum> albums = new Vector<PhotoAlbum>();
	/**
	 * Set before the request so another activation does not start a second one, and cleared on
	 * failure so the next activation retries.
	 */
	private boolean loaded=false;
	/**
	 * Only the (Context, int) constructor sets this; the attribute constructors leave it 0.
	 */
	private int uid;
	
	public PhotoAlbumsView(Context context, int uid) {
		super(context);
		this.uid=uid;
		init();
	}
	
	public PhotoAlbumsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PhotoAlbumsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		setBackgroundColor(0xffffffff);
		list=new RefreshableListView(getContext());
		list.setAdapter(adapter=new PhotoAlbumsAdapter());
		list.setRefreshEnabled(false);
		list.setDividerHeight(0);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		// Long taps are enabled only when the albums are the current user's and the host is a
		// PhotoAlbumListActivity, because editAlbum and deleteAlbum cast the context to that
		// activity.
		if(uid==Global.uid && getContext() instanceof PhotoAlbumListActivity)
			list.setOnItemLongClickListener(this);
		list.setOnScrollListener(this);
		addView(list);
		imgLoader=new ListImageLoader();
		imgLoader.setAdapter(new AlbumCoversAdapter());
		progress=new ProgressBar(getContext());
		LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		addView(progress);
		noAlbumsView=new TextView(getContext());
		noAlbumsView.setTextColor(0xff777777);
		noAlbumsView.setText(R.string.no_albums);
		noAlbumsView.setTextSize(17);
		noAlbumsView.setGravity(Gravity.CENTER);
		noAlbumsView.setVisibility(View.GONE);
		LayoutParams lparams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparams.gravity=Gravity.CENTER;
		noAlbumsView.setLayoutParams(lparams);
		Global.setFontOnAll(noAlbumsView);
		addView(noAlbumsView);
	}
	
	public void onActivate(){
		if(!loaded)
			loadData();
	}
	
	public void onDeactivate(){
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if(timer!=null)
			timer.cancel();
		timer=null;
		// Forces the next onScroll after reattaching to schedule the cover load again.
		viCount=-1;
	}
	
	/**
	 * Results are appended to albums, not swapped in.
	 */
	private void loadData(){
		loaded=true;
		new PhotosGetAlbums(uid).setCallback(new PhotosGetAlbums.Callback() {
			
			@Override
			public void success(Vector<PhotoAlbum> res) {
				albums.addAll(res);
				progress.setVisibility(View.GONE);
				updateList();
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				loaded=false;
				progress.setVisibility(View.GONE);
				// After a failure, the empty-state text shows the error message whenever the list
				// is empty.
				noAlbumsView.setText(R.string.error);
				updateList();
			}
		}).exec(this);
	}
	
	private void updateList(){
		post(new Runnable() {
			@Override
			public void run() {
				noAlbumsView.setVisibility(albums.size()==0 ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private class PhotoAlbumsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			if(v==null){
				// Fonts are applied only to newly inflated rows, since recycled rows already have
				// them.
				v=inflate(getContext(), R.layout.photoalbums_item, null);
				Global.setFontOnAll(v);
			}
			PhotoAlbum album=albums.get(pos);
			((TextView)v.findViewById(R.id.album_title)).setText(album.title);
			((TextView)v.findViewById(R.id.album_qty)).setText(album.numPhotos>0 ? Global.langPlural(R.array.album_numphotos, album.numPhotos, getResources()) : getResources().getString(R.string.no_photos));
			// A cached cover is shown at once; otherwise the placeholder stays until imageLoaded
			// replaces it.
			if(imgLoader.isAlreadyLoaded(album.thumbURL))
				((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(imgLoader.getImage(album.thumbURL));
			else
				((ImageView)v.findViewById(R.id.album_thumb)).setImageResource(R.drawable.photo_loading_black);
			return v;
		}
		
	}
	
	private class AlbumCoversAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount() {
			return albums.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return albums.get(item).thumbURL;
		}

		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// Loader indices are album indices, so the header count turns them into list
			// positions; rows outside the visible range are skipped, and getView checks the loader
			// again when such a row is bound.
			item+=list.getHeaderViewsCount();
			if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition())
				return;
			final int fitem=item;
			post(new Runnable(){
				public void run(){
					// The row is looked up again on the UI thread, and v is null if that position
					// has scrolled out in the meantime.
					View v=list.getChildAt(fitem-list.getFirstVisiblePosition());
					if(v!=null){
						((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(bitmap);
					}
				}
			});

		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a change of range restarts the timer, and cancelling the previous one means covers
		// load 300 ms after the last change.
		if(viCount!=visibleItemCount || viStart!=firstVisibleItem){
			if(timer!=null)
				timer.cancel();
			timer=new Timer();
			timer.schedule(new ScrollStopTimerTask(), 300);
			viCount=visibleItemCount;
			viStart=firstVisibleItem;
		}
	}
	
	// Loads covers for the visible range once scrolling has paused
	private class ScrollStopTimerTask extends TimerTask{

		@Override
		public void run() {
			// Runs on the Timer thread and reads the range current at firing time.
			// List positions also count header rows, loader indices are album indices.
			int h=list.getHeaderViewsCount();
			// Example with one header: viStart 3 and viCount 6 give start 2 and a count of
			// 3+6-1-2=6, which is albums 2 to 7. viStart 0 gives start 0 and a count of 5, so the
			// header row is not counted.
			int start=Math.max(0, viStart-h);
			imgLoader.load(start, viStart+viCount-h-start);
		}
		
	}

	/**
	 * Matches on id: an existing album keeps its position, and a new one goes at the end.
	 */
	public void addOrReplace(PhotoAlbum a){
		for(int i=0;i<albums.size();i++){
			if(albums.get(i).id==a.id){
				albums.set(i, a);
				updateList();
				return;
			}
		}
		albums.add(a);
		updateList();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, final int _pos, long arg3) {
		// The tap position becomes an album index here and is captured for the dialog callback.
		final int pos=_pos-list.getHeaderViewsCount();
		new AlertDialog.Builder(getContext())
			.setItems(new String[]{getResources().getString(R.string.edit), getResources().getString(R.string.delete)}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dlg, int item) {
					// The indices follow the order of the items array: 0 is edit and 1 is delete.
					switch(item){
					case 0:
						editAlbum(pos);
						break;
					case 1:
						deleteAlbum(pos);
						break;
					}
				}
			})
			.show();
		// Returning true consumes the long press.
		return true;
	}
	
	private void editAlbum(int pos){
		((PhotoAlbumListActivity)getContext()).editAlbum(albums.get(pos));
	}
	
	private void deleteAlbum(int pos){
		((PhotoAlbumListActivity)getContext()).confirmDeleteAlbum(albums.get(pos));
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int _pos, long arg3) {
		// Extras carry the album id, its title and the owner id.
		int pos=_pos-list.getHeaderViewsCount();
		Intent intent=new Intent(getContext(), PhotosListActivity.class);
		PhotoAlbum album=albums.get(pos);
		intent.putExtra("aid", album.id);
		intent.putExtra("album_title", album.title);
		intent.putExtra("oid", uid);
		// Owner name and photo come from WallActivity fields, or else from the hosting Activity's
		// own intent extras.
		if(getContext() instanceof WallActivity){
			intent.putExtra("username", ((WallActivity)getContext()).userName);
			intent.putExtra("userphoto", ((WallActivity)getContext()).userPhoto);
		}else{
			intent.putExtra("username", ((Activity)getContext()).getIntent().getStringExtra("username"));
			intent.putExtra("userphoto", ((Activity)getContext()).getIntent().getStringExtra("userphoto"));
		}
		getContext().startActivity(intent);
	}

	/**
	 * Only the first album with a matching id is removed; nothing changes if none matches.
	 */
	public void remove(int id){
		for(int i=0;i<albums.size();i++){
			if(albums.get(i).id==id){
				albums.remove(i);
				updateList();
				break;
			}
		}
	}
}
