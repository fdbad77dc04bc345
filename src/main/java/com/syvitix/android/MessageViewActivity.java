/*
 * Shows one message on a post-style screen. The text, time, sender name and photo come either from
 * a Message passed in the intent or, when none is passed, from a server fetch by message id. When
 * loadFull is set, or the passed message has attachments, loadInfo shows a spinner and requests
 * the full message. Its callback moves to the UI thread, where displayMessageData builds the
 * attachment views, the viewer photo lists and the nested forwarded messages. The photos field
 * keeps one list per message level so that click handlers can index into it later.
 */
package com.syvitix.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.MessagesGetFull;

import java.util.Vector;

import org.json.JSONObject;

public class MessageViewActivity extends CustomTitleActivity{
	/**
	 * Whether the message is outgoing; it picks the name source and the wall the profile button
	 * opens.
	 */
	boolean isOut;
	int senderID;
	/**
	 * Stays null when loadFull is set, because then only an id arrives in the intent.
	 */
	Message msg;
	int msgID;
	/**
	 * Result code that resend hands back to the calling activity.
	 */
	public static final int RESULT_RESEND=11;
	
	private ProgressBar progress;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.wall_view);
		findViewById(R.id.wall_view_nlikesw).setVisibility(View.GONE);
		findViewById(R.id.wall_view_comment_box).setVisibility(View.GONE);
		// Without a "msg" extra the message must be fetched by the "msg_id" extra, so loadFull
		// must be set before any code below reads it.
		loadFull=!getIntent().hasExtra("msg");
		if(!loadFull){
			msg=(Message)getIntent().getParcelableExtra("msg");
			((TextView)findViewById(R.id.wall_view_post)).setText(Html.fromHtml(Global.replaceMentions(msg.text).replace("\n", "<br/>")));
			((TextView)findViewById(R.id.wall_view_post)).setMovementMethod(new LinkMovementMethod());
			((TextView)findViewById(R.id.wall_view_time)).setText(Global.langDate(getResources(), msg.time));
			// The cast can fail; failure is swallowed and only leaves the link underlines in
			// place.
			try{
				stripUnderlines((Spannable)((TextView)findViewById(R.id.wall_view_post)).getText());
			}catch(Exception x){}
			// With no text the post view is hidden and the attachments get a 7 dp top gap, e.g.
			// 7*1.5 density = 10 px after truncation.
			if(msg.text.length()==0){
				findViewById(R.id.wall_view_post).setVisibility(View.GONE);
				findViewById(R.id.wall_view_attach).setPadding(0, (int)(7*Global.displayDensity), 0, 0);
			}
	    	isOut=msg.out;
	    	msgID=msg.id;
		}else{
			// Hidden until displayMessageData shows it again once the fetched data arrives.
			findViewById(R.id.wall_view_profile_btn).setVisibility(View.GONE);
			isOut=getIntent().getBooleanExtra("is_out", false);
			msgID=getIntent().getIntExtra("msg_id", 0);
		}
		// Outgoing messages show the stored username, with "DELETED" if none is saved; loadPhoto
		// picks the matching photo URL.
		if(isOut){
			SharedPreferences prefs=LegacyDeviceCompat.preferences(this, null, MODE_PRIVATE);
			((TextView)findViewById(R.id.wall_view_poster_name)).setText(prefs.getString("username", "DELETED"));
	    	loadPhoto();
		}else{
			((TextView)findViewById(R.id.wall_view_poster_name)).setText(getIntent().getStringExtra("sender_name"));
			loadPhoto();
		}
		findViewById(R.id.wall_view_profile_btn).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Global.setViewSel(v);
				Intent intent=new Intent(MessageViewActivity.this, WallActivity.class);
				// Outgoing opens the current user's wall via Global.uid, otherwise the "sender"
				// extra, defaulting to 0.
				intent.putExtra("wall_id", isOut ? Global.uid : getIntent().getIntExtra("sender", 0));
				startActivity(intent);
			}
		});
		
		// Sums the per-type attachment counts, e.g. {2,1} gives 3, which triggers a full fetch.
		int attcount=0;
		if(msg!=null){
			for(int i:msg.attachCount)
				attcount+=i;
		}
		// loadFull is tested first so that the null msg in that mode is never dereferenced.
		if(loadFull || attcount>0 || (msg.params!=null && msg.params.containsKey("attach1_type"))){
	    	loadInfo();
	    }
		
		// Zero-size views with ids 5 and 6 are placed at the start and end of the comments
		// container before the scroll view's init runs.
		View v=new View(this); v.setId(5); v.setLayoutParams(new LinearLayout.LayoutParams(0, 0)); v.setBackgroundColor(0xffebebeb);
	    ((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(v, 0);
	    v=new View(this); v.setId(6); v.setLayoutParams(new LinearLayout.LayoutParams(0, 0)); ((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(v);
	    ((OverScrollView)findViewById(R.id.wall_comments_scrollview)).init();
		
	    // Only a passed-in message can carry sendFailed, so the error text and resend button never
	    // appear in full-load mode.
	    if(!loadFull && msg.sendFailed){
	    	TextView ev=new TextView(this);
	    	ev.setText(R.string.msg_error);
	    	ev.setGravity(Gravity.CENTER);
	    	ev.setTextColor(0xff777777);
	    	ev.setPadding(0, 0, 0, (int)(10*Global.displayDensity));
	    	((LinearLayout)findViewById(R.id.wall_view_scroll)).setOrientation(LinearLayout.VERTICAL);
	    	((ViewGroup)findViewById(R.id.wall_view_scroll)).addView(ev);
	    	Button btnResend=(Button)View.inflate(this, R.layout.blue_button, null);
	    	btnResend.setText(R.string.msg_resend);
	    	btnResend.setOnClickListener(new OnClickListener(){
	    		public void onClick(View v){
	    			resend();
	    		}
	    	});
	    	((ViewGroup)findViewById(R.id.wall_view_scroll)).addView(btnResend);
	    }
	    // On API 11 and up, a title-bar button opens a PopupMenu filled by this activity's own
	    // options-menu callbacks, so a choice there reaches onOptionsItemSelected as it would from
	    // the options menu.
	    if(Integer.parseInt(Build.VERSION.SDK)>=11){
			ImageView btnMenu=new ImageView(this);
			btnMenu.setImageResource(R.drawable.ic_btn_menu);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			bparams.leftMargin=Global.scale(3);
			bparams.bottomMargin=Global.scale(1);
			btnMenu.setLayoutParams(bparams);
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					final PopupMenu pm = new PopupMenu(MessageViewActivity.this, v);
	                onCreateOptionsMenu(pm.getMenu());
	                onPrepareOptionsMenu(pm.getMenu());
	                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelected(item);
						}
					});
	                pm.show();
				}
			});
			addViewAtRight(btnMenu);
		}
	}
	
	boolean loadFull=false;
	/**
	 * Adds a spinner, kept in progress so that either callback can remove it, then fetches the
	 * full message by id: the intent's "msg_id" in full-load mode, or the passed message's id
	 * otherwise.
	 */
	public void loadInfo(){
		findViewById(R.id.wall_view_attach).setVisibility(View.VISIBLE);
		ProgressBar pb=new ProgressBar(this);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER_HORIZONTAL;
		pb.setLayoutParams(lp);
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(pb);
		progress=pb;
		new MessagesGetFull(loadFull ? getIntent().getIntExtra("msg_id", 0) : msg.id).setCallback(new MessagesGetFull.Callback(){
		public void success(final Message msg){
			// The views are touched only inside runOnUiThread, so displayMessageData and the
			// failure toast run on the UI thread.
			MessageViewActivity.this.runOnUiThread(new Runnable(){
					public void run(){
						displayMessageData(msg);
					}
				});
			}
			public void fail(int ecode, String emsg) {
				MessageViewActivity.this.runOnUiThread(new Runnable(){
					public void run(){
						((ViewGroup)findViewById(R.id.wall_comments_inner)).removeView(progress);
						Toast.makeText(MessageViewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
		}).exec();
	}
	/**
	 * The msg parameter shadows the field; in full-load mode the field stays null and only this
	 * fetched copy is used.
	 */
	private void displayMessageData(final Message msg){
	    ((ViewGroup)findViewById(R.id.wall_view_attach)).removeAllViews();
	    ((ViewGroup)findViewById(R.id.wall_comments_inner)).removeView(progress);
	    ImageLoader imgLoader=new ImageLoader();
	    
	    // In full-load mode onCreate had no text or time to show, so they are filled in here.
	    if(loadFull){
			((TextView)findViewById(R.id.wall_view_post)).setText(Html.fromHtml(Global.replaceMentions(msg.text).replace("\n", "<br/>")));
			((TextView)findViewById(R.id.wall_view_post)).setMovementMethod(new LinkMovementMethod());
			((TextView)findViewById(R.id.wall_view_time)).setText(Global.langDate(getResources(), msg.time));
			findViewById(R.id.wall_view_profile_btn).setVisibility(View.VISIBLE);
	    }
	    
	    int nPhotos=0;
	    if(msg.attachments!=null){
	    	for(Attachment att:msg.attachments){
	    		if(att instanceof PhotoAttachment){
	    			nPhotos++;
	    		}
	    	}
	    	// Each message level appends its own photo list; list is that list's index in photos,
	    	// e.g. 0 for the first list added, and is captured by the click handlers.
	    	final Vector<Photo> ph=new Vector<Photo>();
	    	final int list=photos.size();
	    	photos.add(ph);
		    int nphoto=0;
		    // When the post text is visible, the 7 dp gap from onCreate is not used.
		    if(findViewById(R.id.wall_view_post).getVisibility()!=View.GONE)
		    	findViewById(R.id.wall_view_attach).setPadding(0, 0, 0, 0);
		    for(final Attachment att:msg.attachments){
		    	View aview=att.getFullView(this);
		    	((ViewGroup)findViewById(R.id.wall_view_attach)).addView(aview);
		    	// The map image's URL is set as the view's tag before the view is queued with
		    	// imgLoader.
		    	if(att instanceof GeoAttachment){
		    		((ImageView)aview.findViewById(1)).setTag(Global.getStaticMapURL(((GeoAttachment)att).lat, ((GeoAttachment)att).lon, 300, 180));
		    		imgLoader.add((ImageView)aview.findViewById(1), false, 0);
		    	}
		    	if(att instanceof VideoAttachment){
		    		aview.findViewById(R.id.video_preview).setTag(((VideoAttachment)att).image);
		    		imgLoader.add((ImageView)aview.findViewById(R.id.video_preview), false, 0);
		    	}
		    	if(att instanceof PhotoAttachment){
		    		aview.setTag(((PhotoAttachment)att).srcThumb);
					imgLoader.add((ImageView)aview, false, 0);
					Photo photo=new Photo();
					photo.fullURL=((PhotoAttachment)att).srcBig;
					photo.thumbURL=((PhotoAttachment)att).srcThumb;
					photo.albumID=((PhotoAttachment)att).aid;
					photo.id=((PhotoAttachment)att).pid;
					photo.ownerID=((PhotoAttachment)att).oid;
					photo.date=msg.time;
					photo.descr="";
					ph.add(photo);
		    		// _i counts photos only, so for attachments [video, photo, photo] the two
		    		// photos get indices 0 and 1.
		    		final int _i=nphoto;
		    		aview.setOnClickListener(new OnClickListener(){
		    			public void onClick(View v){
		    				openPhotos(_i, list);
		    			}
		    		});
		    		nphoto++;
		    	}
		    }
	    }
	    
	    if(msg.fwdMessages!=null){
	    	addFwdMessages(msg.fwdMessages, (ViewGroup)findViewById(R.id.wall_view_attach), imgLoader);
		}
	    
	    // Starts loading only after every view, including those of forwarded messages, has been
	    // queued.
	    imgLoader.start();
	}
	private Vector<Vector<Photo>> photos=new Vector<Vector<Photo>>();
	
	/**
	 * Copies the chosen photo list into an array and opens the viewer at index, also passing that
	 * photo's full-size URL.
	 */
	private void openPhotos(int index, int list){
		Photo[] ph=new Photo[photos.elementAt(list).size()];
		for(int i=0;i<photos.elementAt(list).size();i++){
			ph[i]=photos.elementAt(list).elementAt(i);
		}
		Intent intent=new Intent(this, PhotoViewerActivity.class);
		intent.putExtra("photo_list", ph);
		intent.putExtra("photo_index", index);
		intent.putExtra("photo", ph[index].fullURL);
		intent.putExtra("hide_bottombar", true);
		startActivity(intent);
	}
	
	/**
	 * Inflates one view per forwarded message into view, recursing into nested forwards so that
	 * each level nests inside its parent's attachment area.
	 */
	private void addFwdMessages(Message.FwdMessage[] fwd, ViewGroup view, ImageLoader imgLoader){
		for(final Message.FwdMessage fm:fwd){
			View av=View.inflate(this, R.layout.fwd_message, null);
			((TextView)av.findViewById(R.id.fmsg_username)).setText(fm.username);
			((TextView)av.findViewById(R.id.fmsg_text)).setText(stripUnderlines((Spannable)Html.fromHtml(Global.replaceMentions(fm.text).replace("\n", "<br/>"))));
			((TextView)av.findViewById(R.id.fmsg_text)).setLinkTextColor(getResources().getColorStateList(R.color.link));
			try{
				stripUnderlines((Spannable)((TextView)av.findViewById(R.id.fmsg_text)).getText());
			}catch(Exception x){}
			((TextView)av.findViewById(R.id.fmsg_time)).setText(Global.langDate(getResources(), fm.time));
			av.findViewById(R.id.fmsg_userphoto).setTag(fm.userphoto);
			imgLoader.add((ImageView)av.findViewById(R.id.fmsg_userphoto), false, 0);
			if(fm.text.length()==0){
				av.findViewById(R.id.fmsg_text).setVisibility(View.GONE);
			}
			Global.setFontOnAll(av);
			view.addView(av);
			// The sender id is copied to a final local so the listener shared by the name and the
			// photo can use it.
			final int uid=fm.sender;
			OnClickListener listener=new OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent(MessageViewActivity.this,WallActivity.class);
					intent.putExtra("wall_id", uid);
					startActivity(intent);
				}
			};
			av.findViewById(R.id.fmsg_username).setOnClickListener(listener);
			av.findViewById(R.id.fmsg_userphoto).setOnClickListener(listener);
			
			int nPhotos=0;
			if(fm.attachments!=null){
				for(Attachment att:fm.attachments){
					if(att instanceof PhotoAttachment)
						nPhotos++;
				}
				// A list is registered in photos even when it stays empty, so the indices stay in
				// step with registration order.
				int nphoto=0;
				final Vector<Photo> ph=new Vector<Photo>();
				final int list=photos.size();
				photos.add(ph);
				for(final Attachment att:fm.attachments){
			    	View aview=att.getFullView(this);
			    	((ViewGroup)av.findViewById(R.id.fmsg_attachments)).addView(aview);
			    	if(att instanceof PhotoAttachment){
			    		aview.setTag(((PhotoAttachment)att).srcThumb);
						imgLoader.add((ImageView)aview, false, 0);
						// A forwarded message with only one photo gets neither a viewer entry nor
						// a click handler.
						if(nPhotos>1){
							Photo photo=new Photo();
							photo.fullURL=((PhotoAttachment)att).srcBig;
							photo.thumbURL=((PhotoAttachment)att).srcThumb;
							photo.albumID=((PhotoAttachment)att).aid;
							photo.id=((PhotoAttachment)att).pid;
							photo.ownerID=((PhotoAttachment)att).oid;
							photo.date=fm.time;
							photo.descr="";
							ph.add(photo);
				    		final int _i=nphoto;
				    		aview.setOnClickListener(new OnClickListener(){
				    			public void onClick(View v){
				    				openPhotos(_i, list);
				    			}
				    		});
				    		nphoto++;
			    		}
			    	}
			    }
			}
			if(fm.fwdMessages!=null)
				addFwdMessages(fm.fwdMessages, (ViewGroup)av.findViewById(R.id.fmsg_attachments), imgLoader);
		}
	}
	
	/**
	 * Returns the message id under "mid" with RESULT_RESEND and closes; the caller does the
	 * resending.
	 */
	public void resend(){
		Intent intent=new Intent();
		intent.putExtra("mid", msgID);
		setResult(RESULT_RESEND, intent);
		finish();
	}
	
	/**
	 * A non-cancelable dialog blocks input while messages.delete runs; on success the deletion is
	 * broadcast with the id and the screen closes, and on failure only a toast appears.
	 */
	public void deleteMessage(){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.setCancelable(false);
		pdlg.show();
		new APIRequest("messages.delete")
		.param("mid", msgID)
		.handler(new APIRequest.APIHandler(){
		public void success(JSONObject resp){
			pdlg.dismiss();
			Intent intent=new Intent("com.syvitix.android.MESSAGE_DELETED");
			intent.putExtra("msg_id", msgID);
			sendBroadcast(intent);
			finish();
		}
		public void fail(int ecode, String emsg){
			pdlg.dismiss();
			Toast.makeText(MessageViewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			
		}
	    })
	    .exec(this);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.wallview, menu);
		return true;
	}
	
	/**
	 * Every item, whatever its id, triggers deletion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		deleteMessage();
		return true;
	}
	
	/**
	 * Fetches the bitmap on a background thread from the "sender_photo" extra when present,
	 * otherwise from the stored "userphoto" preference, then sets it on the UI thread.
	 */
	public void loadPhoto(){
		new Thread(new Runnable(){
			public void run(){
				final Bitmap bmp=ImageCache.get(getIntent().hasExtra("sender_photo") ? getIntent().getStringExtra("sender_photo") : LegacyDeviceCompat.preferences(MessageViewActivity.this, null, MODE_PRIVATE).getString("userphoto", ""));
				runOnUiThread(new Runnable(){
					public void run(){
						((ImageView)findViewById(R.id.wall_user_photo)).setImageBitmap(bmp);
					}
				});
			}
		}).start();
	}
	
	  /**
	   * Keeps URLSpan's usual link drawing but clears the underline afterwards.
	   */
	  private class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }
	    @Override public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	}
	
	/**
	 * Swaps each URLSpan for an underline-free one over the same range, changing s in place and
	 * returning it.
	 */
	private Spannable stripUnderlines(Spannable s) {
	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

	    for(URLSpan span:spans) {
	      int start = s.getSpanStart(span);
	      int end = s.getSpanEnd(span);
	      s.removeSpan(span);
	      span = new URLSpanNoUnderline(span.getURL());
	      s.setSpan(span, start, end, 0);
	    }
	    return s;
	  }
}
