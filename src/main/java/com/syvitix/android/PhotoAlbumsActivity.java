/*
 * Shows a user's photo albums as a list, fetched with "photos.getAlbums", then resolves cover URLs
 * with "photos.getById" and downloads the bitmaps through ImageCache on a background thread. Data
 * flows from loadList to getThumbs to loadThumbs, and each stage calls update, which posts an
 * adapter refresh to the UI thread. The adapter and the download thread share visibleIDs, so only
 * albums with bound rows trigger a redraw. Tapping a row opens PhotosListActivity for a result,
 * and onActivityResult removes or patches that album. For the user's own albums, a title-bar
 * button opens the shared edit dialog to create a new album.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import com.syvitix.android.APIRequest.APIHandler;

public class PhotoAlbumsActivity extends CustomTitleActivity{
	ListView listview;
	ProgressBar progress;
	/**
	 * Albums in server order. Adapter positions and click positions index this Vector directly, so
	 * its order defines what each row shows.
	 */
	Vector<PhotoAlbum> list=new Vector<PhotoAlbum>();
	int uid=0;
	/**
	 * Album ids of the rows the adapter has currently bound. The background thread in loadThumbs
	 * also reads it.
	 */
	Vector<Integer> visibleIDs=new Vector<Integer>();
	private static final int REQUEST_PHOTO_LIST=389;
	
	public void onCreate(Bundle b){
		super.onCreate(b);
		// A missing extra gives 0, which is treated like the signed-in user's own id at the
		// add-button check below.
		uid=getIntent().getIntExtra("uid", 0);
		if(getIntent().hasExtra("username"))
			setTitle(getResources().getString(R.string.users_albums_title, getIntent().getStringExtra("username")));
		
		FrameLayout contentView = new FrameLayout(this);
		contentView.setBackgroundColor(0xffffffff);
		setContentView(contentView);
		
		listview=new ListView(this);
		listview.setAdapter(new AlbumAdapter());
		listview.setCacheColorHint(0xffffffff);
		listview.setDivider(null);
		listview.setVerticalFadingEdgeEnabled(false);
		contentView.addView(listview);
		
		progress=new ProgressBar(this);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		contentView.addView(progress);
		
		// The request is asynchronous. The spinner stays over the list until success or fail hides
		// it.
		loadList();
		
		listview.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
				// pos indexes list directly, because getItemId returns the position and getItem
				// returns null.
				PhotoAlbum a=list.elementAt(pos);
				Intent intent=new Intent(PhotoAlbumsActivity.this, PhotosListActivity.class);
				intent.putExtra("aid", a.id);
				intent.putExtra("oid", uid);
				intent.putExtra("album_title", a.title);
				startActivityForResult(intent, REQUEST_PHOTO_LIST);
				try{
					// The transition method is looked up by reflection. Any exception, such as the
					// method being absent, is swallowed, and the default animation stays.
					Activity.class.getMethod("overridePendingTransition", new Class[]{int.class, int.class}).invoke(PhotoAlbumsActivity.this, android.R.anim.fade_in, android.R.anim.fade_out);
				}catch(Exception x){}
			}
		});
		
		if(uid==0 || uid==Global.uid){
			TitleBarButton addAlbumBtn=new TitleBarButton(this,null,R.drawable.ic_add);
			addViewAtRight(addAlbumBtn);
			addAlbumBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showCreateAlbumDialog();
				}
			});
		}
	}
	


	private void loadList(){
		new APIRequest("photos.getAlbums").param("uid", uid).handler(new APIHandler(){
			@Override
			public void success(JSONObject r) {
				try{
					// Parsing stops at the first malformed entry, but albums already added are
					// kept and still shown. For example, if the third entry lacks "thumb_id", the
					// first two appear.
					JSONArray a=r.getJSONArray("response");
					for(int i=0; i<a.length(); i++){
						JSONObject o=a.getJSONObject(i);
						PhotoAlbum album=new PhotoAlbum();
						album.title=o.getString("title");
						album.id=o.getInt("aid");
						album.size=o.getInt("size");
						album.thumbID=o.getInt("thumb_id");
						list.add(album);
					}
				}catch(Exception x){}
				// Titles are shown at once, before any thumbnail lookup begins.
				update();
				getThumbs();
				progress.setVisibility(View.GONE);
			}

			@Override
			public void fail(int ecode, String emsg) {
				progress.setVisibility(View.GONE);
				Toast.makeText(PhotoAlbumsActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
			}
		}).exec(this);
	}
	
	public void finish(){
		Intent intent=new Intent();
		// Reports the album count as it stands now, including albums created or deleted on this
		// screen.
		intent.putExtra("numAlbums", list.size());
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	private void getThumbs(){
		if(list.size()==0)
			return;
		// Builds comma-joined "uid_thumbID" pairs, and the leading comma is cut at the substring
		// step. For uid 5 and covers 10 and 12, the result is "5_10,5_12". A thumbID of -1 means
		// no cover, so thumbURL stays null and loadThumbs skips the album.
		String ids="";
		for(PhotoAlbum a:list){
			if(a.thumbID==-1)
				a.thumbURL=null;
			else
				ids+=","+uid+"_"+a.thumbID;
		}
		if(ids.length()!=0){
			ids=ids.substring(1);
			new APIRequest("photos.getById").param("photos", ids).handler(new APIHandler(){
				@Override
				public void success(JSONObject r) {
					try{
						JSONArray a=r.getJSONArray("response");
						for(int i=0; i<a.length(); i++){
							for(PhotoAlbum album:list){
								// Matches the returned pid against each album's thumbID. The break
								// means only the first album with that cover id gets the URL.
								if(album.thumbID==a.getJSONObject(i).getInt("pid")){
									album.thumbURL=a.getJSONObject(i).getString("src");
									break;
								}
							}
						}
					}catch(Exception x){}
					// Runs even if parsing failed partway. Albums without a URL keep the
					// placeholder image.
					loadThumbs();
				}

				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(PhotoAlbumsActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
				}
			}).exec(this);
		}
	}
	
	private void loadThumbs(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Iterates a copy, so additions or removals made on the UI thread during the
				// downloads do not disturb this loop.
				for(PhotoAlbum a:new Vector<PhotoAlbum>(list)){
					if(a.thumbURL==null)
						continue;
					a.thumb=ImageCache.get(a.thumbURL);
					// Redraws only when the album's row is bound. An off-screen album still keeps
					// its bitmap and shows it once its row is bound.
					if(visibleIDs.contains(a.id))
						update();
				}
			}
		
		}).start();
	}
	
	public void update(){
		// update is called from the download thread as well, so the refresh is posted to the UI
		// thread.
		runOnUiThread(new Runnable(){
			public void run(){
				((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Both checks require REQUEST_PHOTO_LIST and read "aid" from the returned intent. Result code
	 * 3 removes the album, while 4 or RESULT_OK patches it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 3: album deleted
		if(resultCode==3 && requestCode==REQUEST_PHOTO_LIST){
			int aid=intent.getIntExtra("aid", 0);
			for(PhotoAlbum a:list){
				if(a.id==aid){
					list.remove(a);
					update();
					break;
				}
			}
		}
		// 4: album edited
		if((resultCode==4 || resultCode==RESULT_OK) && requestCode==REQUEST_PHOTO_LIST){
			int aid=intent.getIntExtra("aid", 0);
			String title=intent.getStringExtra("title");
			for(PhotoAlbum a:list){
				if(a.id==aid){
					if(resultCode==4)
						a.title=title;
					// If "nphotos" is absent, the current size is kept.
					a.size=intent.getIntExtra("nphotos", a.size);
					update();
					break;
				}
			}
		}
	}
	
	private class AlbumAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Nothing reads items through the adapter, because the click handler uses list itself.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row's tag still holds the album id it last showed, so that id leaves
			// visibleIDs before the row is rebound.
			if(v==null)
				v=View.inflate(PhotoAlbumsActivity.this, R.layout.photoalbums_item, null);
			else
				visibleIDs.remove(v.getTag());
			PhotoAlbum a=list.elementAt(position);
			v.setTag(Integer.valueOf(a.id));
			visibleIDs.add(a.id);
			((TextView)v.findViewById(R.id.album_title)).setText(a.title);
			// A size of 0 shows the no-photos text. Otherwise a plural form is chosen for the
			// count through Global.langPlural.
			if(a.size>0)
				((TextView)v.findViewById(R.id.album_qty)).setText(Global.langPlural(R.array.album_numphotos, a.size, getResources()));
			else
				((TextView)v.findViewById(R.id.album_qty)).setText(R.string.no_photos);
			// The placeholder stays until loadThumbs stores a bitmap and a later refresh rebinds
			// the row.
			if(a.thumb!=null)
				((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(a.thumb);
			else
				((ImageView)v.findViewById(R.id.album_thumb)).setImageResource(R.drawable.photo_loading);
			return v;
		}
		
	}
	
	private class PhotoAlbum{
		public String title;
		public int id;
		public int size;
		public int thumbID;
		public Bitmap thumb;
		public String thumbURL;
	}
	
	/**
	 * Static and shared by every edit dialog. It holds the latest privacy index between the picker
	 * and Save.
	 */
	static int createAlbumPrivacy=0;
	/**
	 * Builds and shows a dialog pre-filled with the given title, description and privacy index,
	 * which must be valid in album_privacy_options. On Save, it writes "title", "descr" and
	 * "privacy" into response before calling listener, so the listener reads its values from that
	 * Bundle. Cancel does nothing, and the shown dialog is returned.
	 */
	public static AlertDialog showEditAlbumDialog(final Context context, String _title, String _descr, int privacy, final Bundle response, int titleResource, final DialogInterface.OnClickListener listener){
		createAlbumPrivacy=privacy;
		ScrollView sv=new ScrollView(context);
		LinearLayout ll=new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		int padding=(int)(7*Global.displayDensity);
		ll.setPadding(padding, 0, padding, 0);
		final EditText title =new EditText(context);
		title.setHint(R.string.create_album_title);
		title.setText(_title);
		ll.addView(title);
		LinearLayout ll2=new LinearLayout(context);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		TextView tt=new TextView(context);
		tt.setText(R.string.create_album_privacy);
		ll2.addView(tt);
		final Button privacyBtn=new Button(context);
		privacyBtn.setText(context.getResources().getStringArray(R.array.album_privacy_options)[privacy]);
		privacyBtn.setEllipsize(TruncateAt.MARQUEE);
		privacyBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll2.addView(privacyBtn);
		ll.addView(ll2);
		final EditText descr=new EditText(context);
		descr.setHint(R.string.create_album_description);
		descr.setText(_descr);
		ll.addView(descr);
		sv.addView(ll);
		privacyBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View btn) {
				// The picker lists album_displayable_privacy_options, but the button text and
				// stored index use album_privacy_options at the same index, so the two arrays must
				// line up by position.
				new AlertDialog.Builder(context).setItems(R.array.album_displayable_privacy_options, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dlg, int which) {
						privacyBtn.setText(context.getResources().getStringArray(R.array.album_privacy_options)[which]);
						createAlbumPrivacy=which;
					}
				}).setTitle(R.string.create_album_privacy_title).show();
			}
		});
		return new AlertDialog.Builder(context)
			.setView(sv)
			.setTitle(titleResource)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					response.putString("title", title.getText().toString());
					response.putString("descr", descr.getText().toString());
					// Reads the static value at the moment Save is pressed.
					response.putInt("privacy", createAlbumPrivacy);
					listener.onClick(dialog, which);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
	private void showCreateAlbumDialog(){
		// Filled by the dialog's Save handler before the listener below runs.
		final Bundle result=new Bundle();
		showEditAlbumDialog(this, "", "", 0, result, R.string.create_album, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int which) {
				createAlbum(result.getString("title"), result.getString("descr"), result.getInt("privacy"));
			}
		});
		
	}
	
	private void createAlbum(String title, String descr, int privacy){
		final ProgressDialog pdlg=new ProgressDialog(this);
		// Cannot be dismissed by the user. Both success and fail dismiss it.
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.createAlbum").param("title", title).param("description", descr).param("privacy", privacy).handler(new APIHandler(){
			@Override
			public void success(JSONObject r) {
				try{
					JSONObject o=r.getJSONObject("response");
					PhotoAlbum album=new PhotoAlbum();
					album.title=o.getString("title");
					album.id=o.getInt("aid");
					album.size=o.getInt("size");
					album.thumbID=o.getInt("thumb_id");
					// The new album is appended without a thumbnail request, so its row shows the
					// placeholder image.
					list.add(album);
					update();
				}catch(Exception x){}
				pdlg.dismiss();
			}

			@Override
			public void fail(int ecode, String emsg) {
				// On failure, only the dialog is dismissed, and the list is left unchanged.
				pdlg.dismiss();
			}
		}).exec(this);
	}
}
