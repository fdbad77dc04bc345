/*
 * Lists the photo albums of the user whose id comes from the intent, and adds a create button only
 * when that id is the current user's. A single dialog builder serves both create and edit: it
 * writes the entered fields into a Bundle and then calls a listener. Create, edit and delete each
 * run an API request wrapped in a progress indicator. Each updates the albums view only on success
 * and shows an error toast on failure.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosCreateAlbum;
import com.syvitix.android.api.PhotosDeleteAlbum;
import com.syvitix.android.api.PhotosEditAlbum;

public class PhotoAlbumListActivity extends CustomTitleActivity {
	/**
	 * The privacy index for the open dialog. It is reset to the initial value whenever a dialog
	 * opens, changed when an option is picked, and read on Save.
	 */
	private int createAlbumPrivacy;
	private PhotoAlbumsView view;
	
	public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setTitle(getIntent().getStringExtra("title"));
        view=new PhotoAlbumsView(this, getIntent().getIntExtra("uid", 0));
        setContentView(view);
        view.onActivate();
        if(getIntent().getIntExtra("uid", 0)==Global.uid){
	        ImageView btn1=new ImageView(this);
	        btn1.setImageResource(R.drawable.ic_btn_plus);
	        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        lp.gravity=Gravity.CENTER_VERTICAL;
	        lp.rightMargin=Global.scale(3);
	        btn1.setLayoutParams(lp);
	        btn1.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					showCreateAlbumDialog();
				}
	        });
		    addViewAtRight(btn1);
        }
	}
	
	/**
	 * On Save, resp receives the title, descr and privacy keys before the listener is called;
	 * Cancel does nothing. privacy must be a valid index into album_privacy_options.
	 */
	public AlertDialog showEditAlbumDialog(final Context _context, String _title, String _descr, int privacy, final Bundle resp, int title, final DialogInterface.OnClickListener listener){
		createAlbumPrivacy=privacy;
		
		ScrollView scroll=new ScrollView(_context);
		LinearLayout ll=new LinearLayout(_context);
		ll.setOrientation(LinearLayout.VERTICAL);
		int pad=(int)(7*Global.displayDensity);
		ll.setPadding(pad, 0, pad, 0);
		final EditText _title_edit=new EditText(_context);
		_title_edit.setHint(R.string.create_album_title);
		_title_edit.setText(_title);
		ll.addView(_title_edit);
		LinearLayout prl=new LinearLayout(_context);
		prl.setOrientation(LinearLayout.HORIZONTAL);
		TextView pt=new TextView(_context);
		pt.setText(R.string.create_album_privacy);
		prl.addView(pt);
		final Button pb=new Button(_context);
		pb.setText(_context.getResources().getStringArray(R.array.album_privacy_options)[privacy]);
		pb.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		pb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		prl.addView(pb);
		ll.addView(prl);
		final EditText _descr_edit=new EditText(_context);
		_descr_edit.setHint(R.string.create_album_description);
		_descr_edit.setText(_descr);
		ll.addView(_descr_edit);
		scroll.addView(ll);
		pb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(_context)
					.setItems(R.array.album_displayable_privacy_options, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							pb.setText(_context.getResources().getStringArray(R.array.album_privacy_options)[which]);
							createAlbumPrivacy=which;
						}
					})
					.setTitle(R.string.create_album_privacy_title)
					.show();
			}
		});
		
		return new AlertDialog.Builder(_context)
			.setView(scroll)
			.setTitle(title)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					resp.putString("title", _title_edit.getText().toString());
					resp.putString("descr", _descr_edit.getText().toString());
					resp.putInt("privacy", createAlbumPrivacy);
					listener.onClick(dialog, which);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
	
	private void showCreateAlbumDialog(){
		final Bundle resp=new Bundle();
		
		// A new album starts with empty fields and privacy 0.
		showEditAlbumDialog(this, "", "", 0, resp, R.string.create_album, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				createAlbum(resp.getString("title"), resp.getString("descr"), resp.getInt("privacy"));
			}
		});
	}
	
	private void createAlbum(String title, String descr, int privacy){
		new PhotosCreateAlbum(title, descr, privacy).setCallback(new PhotosCreateAlbum.Callback(){
			public void success(PhotoAlbum album) {
				view.addOrReplace(album);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(PhotoAlbumListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
	
	public void editAlbum(final PhotoAlbum album){
		final Bundle resp=new Bundle();
		showEditAlbumDialog(this, album.title, album.descr, album.privacy, resp, R.string.edit_album, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				doEditAlbum(album, resp.getString("title"), resp.getString("descr"), resp.getInt("privacy"));
			}
		});
	}
	
	/**
	 * The local album object is changed only after the server confirms, and then it is put back
	 * into the view.
	 */
	private void doEditAlbum(final PhotoAlbum album, final String title, final String descr, final int privacy){
		new PhotosEditAlbum(album.id, title, descr, privacy).setCallback(new PhotosEditAlbum.Callback(){
			public void success() {
				album.title=title;
				album.descr=descr;
				album.privacy=privacy;
				view.addOrReplace(album);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(PhotoAlbumListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
	
	public void confirmDeleteAlbum(final PhotoAlbum album){
		new AlertDialog.Builder(this)
			.setTitle(R.string.delete_album)
			.setMessage(R.string.delete_album_confirm)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					deleteAlbum(album);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}
	
	private void deleteAlbum(final PhotoAlbum album){
		new PhotosDeleteAlbum(album.id).setCallback(new PhotosDeleteAlbum.Callback(){
			public void success() {
				// Removes the album from the list by id, only after a successful delete.
				view.remove(album.id);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(PhotoAlbumListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
