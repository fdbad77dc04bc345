/*
 * Collects a wall post's text, mentions, place and attachments, then sends it. The pickers
 * (camera, gallery, place, audio, video, document, friend) all report back through
 * onActivityResult, which adds each result to attachView either as a local URI to upload or as an
 * already-uploaded id string. send() chooses between UploaderService and a direct wall.post
 * depending on whether attachView holds any attachment. The camera's target URI is kept across
 * recreation because the result may reach a new instance.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.Document;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.cache.UserWallCache;
import com.syvitix.android.ui.MultiAttachView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Writes a post on the wall of "uid" (the own wall when absent). Photos go through
 * UploaderService as one "multiattach" task that ends in wall.post; a post without photos is sent
 * with wall.post directly. "qp" 1 or 2 opens the camera or the gallery at once, and
 * "is_group_admin" offers posting on behalf of the group ("group_title", "group_photo").
 */
public class NewPostActivity extends CustomTitleActivity implements MultiAttachView.AttachActionListener {
	/**
	 * Request codes for onActivityResult; they must stay distinct from each other and from 100,
	 * which that method treats as the login.
	 */
	private static final int GALLERY_RESULT=1, CAMERA_RESULT=2, LOCATION_RESULT=3, AUDIO_RESULT=4, VIDEO_RESULT=5, DOCUMENT_RESULT=6, MENTION_RESULT=7;
	private EditText edit;
	private MultiAttachView attachView;
	private CheckBox fromGroup, signed;
	/**
	 * The MediaStore row the camera writes into; the result intent carries no URI, so this is what
	 * CAMERA_RESULT attaches.
	 */
	private Uri tempPhotoURI;
	/**
	 * Attachments picked from the user's lists, keyed by their MultiAttachView entry, so the
	 * uploader can show them in the new post.
	 */
	private HashMap<String, Attachment> attachments=new HashMap<String, Attachment>();

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		if(b!=null)
			tempPhotoURI=b.getParcelable("tempPhotoURI");
		setTitle(R.string.post_to_wall);
		setContentView(R.layout.send_photo);
		// Started from the widget, the app may not be initialised yet.
		impl.initGlobal();
		edit=(EditText)findViewById(R.id.new_status_edit);
		attachView=(MultiAttachView)findViewById(R.id.newpost_att_view);
		attachView.setOnAttachActionListener(this);
		// The attachment strip stays hidden until onActivityResult adds something, and it hides
		// again when the last entry is removed.
		attachView.setVisibility(View.GONE);
		fromGroup=(CheckBox)findViewById(R.id.newpost_share_text);
		signed=(CheckBox)findViewById(R.id.newpost_share_subtext);
		if(getIntent().getBooleanExtra("is_group_admin", false)){
			findViewById(R.id.newpost_share_panel).setVisibility(View.VISIBLE);
			// Signing only applies to a post made as the group, so "signed" is enabled only while
			// "from group" is checked.
			signed.setEnabled(false);
			fromGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton v, boolean checked){
					signed.setEnabled(checked);
				}
			});
		}
		findViewById(R.id.newpost_att_add).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onShowAddAttach();
			}
		});
		findViewById(R.id.update_btn_add_mention).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				startActivityForResult(new Intent(NewPostActivity.this, FriendSelectActivity.class), MENTION_RESULT);
			}
		});
		TextView send=new TextView(this);
		send.setText(R.string.send);
		send.setTextColor(0xffffffff);
		send.setTextSize(16);
		send.setGravity(Gravity.CENTER);
		send.setPadding(Global.scale(10), 0, Global.scale(10), 0);
		send.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
		send.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				send();
			}
		});
		addViewAtRight(send);
		int qp=getIntent().getIntExtra("qp", 0);
		// A restored screen is already waiting for the camera's or the gallery's result.
		if(b==null && qp==1)
			startCamera();
		// Both pickers are skipped when state is restored (b != null), so rotating the screen does
		// not open them again.
		if(b==null && qp==2)
			LegacyPhotoPicker.pick(this, GALLERY_RESULT);
	}

	/**
	 * "Add" in the attachment strip or the bottom panel: the choices of R.array.wall_attach_options,
	 * or wall_attach_options2 without the place once one is attached.
	 */
	public void onShowAddAttach(){
		// hasLocation is read again inside onClick, which sees the state at tap time; the two
		// checks can only disagree if a place is added while the dialog is open.
		new AlertDialog.Builder(this).setTitle(R.string.attach).setItems(attachView.hasLocation() ? R.array.wall_attach_options2 : R.array.wall_attach_options, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// Without the place item, the choices after photo move up by one.
				if(attachView.hasLocation() && which>0)
					which++;
				Intent intent;
				switch(which){
				case 0:
					new AlertDialog.Builder(NewPostActivity.this).setTitle(R.string.add_photo_title).setItems(R.array.photo_menu, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							if(which==0)
								startCamera();
							else
								LegacyPhotoPicker.pick(NewPostActivity.this, GALLERY_RESULT);
						}
					}).show();
					break;
				case 1:
					startActivityForResult(new Intent(NewPostActivity.this, SelectGeoPointActivity.class), LOCATION_RESULT);
					break;
				case 2:
					intent=new Intent(NewPostActivity.this, AudioListActivity.class);
					intent.putExtra("select", 1);
					intent.putExtra("oid", Global.uid);
					startActivityForResult(intent, AUDIO_RESULT);
					break;
				case 3:
					intent=new Intent(NewPostActivity.this, VideoListActivity.class);
					intent.putExtra("select", 1);
					startActivityForResult(intent, VIDEO_RESULT);
					break;
				case 4:
					intent=new Intent(NewPostActivity.this, DocumentsActivity.class);
					intent.putExtra("select", 1);
					startActivityForResult(intent, DOCUMENT_RESULT);
					break;
				}
			}
		}).show();
	}

	public void onAllAttachmentsRemoved(){
		attachView.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle out){
		super.onSaveInstanceState(out);
		out.putParcelable("tempPhotoURI", tempPhotoURI);
	}

	/**
	 * The camera app saves into an empty MediaStore row created here. Failure to create it, or the
	 * lack of a camera app to start, ends in the error toast.
	 */
	private void startCamera(){
		try{
			ContentValues values=new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "tmp");
			tempPhotoURI=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoURI);
			startActivityForResult(intent, CAMERA_RESULT);
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int req, int res, Intent data){
		// Request 100 is the login that initGlobal starts when there is no session.
		if(req==100 && res!=RESULT_OK){
			finish();
			return;
		}
		// A cancelled picker changes nothing.
		if(res!=RESULT_OK)
			return;
		String id=null;
		switch(req){
		case GALLERY_RESULT:
			attachView.add(data.getData().toString());
			break;
		case CAMERA_RESULT:
			attachView.add(tempPhotoURI.toString());
			break;
		case LOCATION_RESULT:
			attachView.addLocation((GeoAttachment)data.getParcelableExtra("point"));
			break;
		case AUDIO_RESULT:
			AudioFile af=data.getParcelableExtra("audio");
			// Audio is referenced as "audio{oid}_{aid}|title|artist" and gets no entry in
			// attachments, so the uploader receives no Attachment object for it.
			id="audio"+af.oid+"_"+af.aid+"|"+af.title+"|"+af.artist;
			break;
		case VIDEO_RESULT:
			VideoFile vf=data.getParcelableExtra("video");
			id="video"+vf.oid+"_"+vf.vid+"|"+vf.urlThumb;
			// Stored under "A" plus the id; send() copies it only when getUriAt returns that same
			// string.
			attachments.put("A"+id, new VideoAttachment(vf));
			break;
		case DOCUMENT_RESULT:
			Document doc=data.getParcelableExtra("document");
			// "|" separates the fields, so it is stripped from the title to keep the field count
			// fixed.
			id="doc"+doc.oid+"_"+doc.did+"|"+doc.title.replace("|", "")+"|"+doc.ext+"|"+doc.thumb;
			break;
		case MENTION_RESULT:
			UserProfile p=data.getParcelableExtra("profile");
			// getSelectionStart is -1 when the field has no cursor, so the mention then goes at
			// the start. Example: uid 5 and "Ann Lee" insert "[id5|Ann Lee] ".
			int pos=Math.max(0, edit.getSelectionStart());
			edit.getText().insert(pos, "[id"+p.uid+"|"+p.fullName+"] ");
			// A mention is text, not an attachment, so it returns before the strip is shown.
			return;
		}
		if(id!=null)
			attachView.addAlreadyUploaded(id);
		attachView.setVisibility(View.VISIBLE);
	}

	private void send(){
		final String text=edit.getText().toString();
		// An empty post is refused.
		if(text.trim().length()==0 && attachView.getNumAttachments()==0 && !attachView.hasLocation())
			return;
		// A missing or 0 "uid" means the own wall.
		int oid=getIntent().getIntExtra("uid", 0);
		final int ownerID=oid==0 ? Global.uid : oid;
		// The panel is shown only for group admins, so a checkbox state left over from a hidden
		// panel cannot post as the group.
		final boolean asGroup=fromGroup.isChecked() && findViewById(R.id.newpost_share_panel).getVisibility()==View.VISIBLE;
		final HashMap<String, String> params=new HashMap<String, String>();
		params.put("owner_id", ownerID+"");
		params.put("message", text);
		if(asGroup){
			params.put("from_group", "1");
			// "_" keys are read by UploaderService for the new post only and are not sent.
			params.put("_group_title", getIntent().getStringExtra("group_title"));
			params.put("_group_photo", getIntent().getStringExtra("group_photo"));
			if(signed.isChecked())
				params.put("signed", "1");
		}
		final GeoAttachment geo=attachView.getLocation();
		if(geo!=null){
			params.put("lat", geo.lat+"");
			params.put("long", geo.lon+"");
		}
		int n=attachView.getNumAttachments();
		// Any attachment sends the whole post through UploaderService, which posts after the
		// uploads. Every entry is marked TYPE_WALL_PHOTO, and the params travel with the "_" keys
		// still included.
		if(n>0){
			String[] files=new String[n];
			int[] types=new int[n];
			HashMap<String, Attachment> atts=new HashMap<String, Attachment>();
			for(int i=0;i<n;i++){
				files[i]=attachView.getUriAt(i);
				types[i]=UploaderService.TYPE_WALL_PHOTO;
				if(attachments.containsKey(files[i]))
					atts.put(files[i], attachments.get(files[i]));
			}
			Intent intent=new Intent(this, UploaderService.class);
			intent.putExtra("multiattach", true);
			intent.putExtra("files", files);
			intent.putExtra("types", types);
			intent.putExtra("req_params", params);
			intent.putExtra("attachments", atts);
			startService(intent);
			Toast.makeText(this, R.string.upload_started, Toast.LENGTH_SHORT).show();
			// The screen closes as soon as the task is handed over; progress and the final post
			// are left to the service.
			finish();
			return;
		}
		APIRequest req=new APIRequest("wall.post");
		// "_" keys only describe the author locally, so they are dropped from the direct request.
		for(String k:params.keySet())
			if(!k.startsWith("_"))
				req.param(k, params.get(k));
		req.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					SharedPreferences prefs=LegacyDeviceCompat.preferences(NewPostActivity.this, null, MODE_PRIVATE);
					// A local copy of the new post is built and broadcast, so open walls and feeds
					// can show it without reloading.
					NewsEntry e=new NewsEntry();
					e.postID=r.getJSONObject("response").getInt("post_id");
					e.text=Global.replaceMentions(text);
					e.time_l=(int)(System.currentTimeMillis()/1000);
					e.time=Global.langDate(getResources(), e.time_l);
					e.ownerID=ownerID;
					// A group post carries the wall owner's id and the group's title and photo as
					// author; otherwise the cached own name and photo are used, with "DELETED" if
					// no name has been saved.
					e.userID=asGroup ? ownerID : Global.uid;
					e.userName=asGroup ? params.get("_group_title") : prefs.getString("username", "DELETED");
					e.userPhotoURL=asGroup ? params.get("_group_photo") : prefs.getString("userphoto", null);
					// 2: comments allowed, 64: the author may delete it, as UploaderService sets.
					e.flags=66;
					if(geo!=null)
						e.attachments.add(geo);
					Intent intent=new Intent("com.syvitix.android.NEW_POST_ADDED");
					intent.putExtra("entry", e);
					sendBroadcast(intent);
					// Only the own wall's cache takes the post; posts on other walls are just
					// broadcast.
					if(ownerID==Global.uid)
						UserWallCache.add(e, NewPostActivity.this);
				}catch(Exception x){}
				// The success toast and finish still run when building the local entry throws,
				// because the post itself was accepted.
				Toast.makeText(NewPostActivity.this, R.string.wall_ok, Toast.LENGTH_SHORT).show();
				finish();
			}
			public void fail(int ecode, String emsg){
				// On failure the screen stays open with the text intact, so the user can try
				// again.
				Toast.makeText(NewPostActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
