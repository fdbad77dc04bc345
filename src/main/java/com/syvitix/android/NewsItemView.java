/*
 * Binds one NewsEntry to a feed row and keeps the row current afterwards. setData fills the poster
 * and retweet rows, the text, the attachment views and an optional last-comment row, then draws
 * the info line. updateDate, updateLikes, addToLoader and removeImages refresh the row later and
 * use the entry stored by setData, so setData must run first. The imgRemoved flag alternates
 * addToLoader and removeImages. Taps on photos open PhotoViewerActivity using the photos list that
 * setData built.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.ui.HighlightDrawable;

import java.util.ArrayList;

public class NewsItemView extends RelativeLayout {
	
	/**
	 * Bound once by setData; reset must clear it before the view is bound to another entry, or
	 * setData throws IllegalStateException.
	 */
	NewsEntry entry=null;
	/**
	 * Chooses between the relative date from Global.langDateRelative and the entry's own time
	 * string; updateInfoLine and updateDate both read it.
	 */
	public boolean showDateAgo=true;
	/**
	 * The last info text written; updateDate compares against it so the TextView is only rewritten
	 * when the label changes.
	 */
	String lastInfoText="";
	int nlikes=0;
	/**
	 * Starts true so the first addToLoader queues images; addToLoader sets it false and
	 * removeImages sets it true, so repeated calls of either one do nothing.
	 */
	boolean imgRemoved=true;
	
	public NewsItemView(Context context) {
		super(context);
	}
	
	public NewsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only drops the entry reference; the child views keep their old content until the next
	 * setData overwrites it.
	 */
	public void reset(){
		entry=null;
	}
	
	/**
	 * Rebuilt by setData in attachment order; the index captured by each photo click listener
	 * points into this list.
	 */
	private ArrayList<Photo> photos=new ArrayList<Photo>();
	private ArrayList<AudioFile> audios=new ArrayList<AudioFile>();
	private long lastUpdateTime;
	
	public void setData(NewsEntry e){
		System.currentTimeMillis();
		
		if(this.entry!=null)
			throw new IllegalStateException();
		else
			this.entry=e;
		// The placeholder is written back into the shared entry, not only into the view.
		if(entry.userName==null)
			entry.userName="DELETED";
		((TextView)findViewById(R.id.poster_name_view)).setText(entry.userName);
		findViewById(R.id.user_photo).setTag(entry.userPhotoURL);
		// Flag 32 shows the retweet name and icon; the retweet text row appears only when
		// retweetText is non-empty.
		if(entry.flag(32)){
			findViewById(R.id.post_retweet_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.post_retweet_name).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.post_retweet_name)).setText(entry.retweetUserName);
			if(entry.retweetText!=null && entry.retweetText.length()>0){
				findViewById(R.id.post_retweet_text).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.post_retweet_text)).setText(entry.displayableRetweetText);
			}else{
				findViewById(R.id.post_retweet_text).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.post_retweet_icon).setVisibility(View.GONE);
			findViewById(R.id.post_retweet_name).setVisibility(View.GONE);
			findViewById(R.id.post_retweet_text).setVisibility(View.GONE);
		}
		if(entry.flag(16)){
			((TextView)findViewById(R.id.post_view)).setTextColor(getResources().getColorStateList(R.color.hint));
		}else{
			((TextView)findViewById(R.id.post_view)).setTextColor(getResources().getColorStateList(R.color.main_text));
		}
		((TextView)findViewById(R.id.post_view)).setText(entry.displayablePreviewText);
		nlikes=e.numLikes;
		// With no text, a scaled bottom padding of 3 goes on whichever name row is last in the
		// header; otherwise both paddings are reset to 0, because a reused row may still carry the
		// earlier padding.
		findViewById(R.id.post_view).setVisibility(entry.text.length()==0 ? View.GONE : View.VISIBLE);
		if(entry.text.length()==0){
			if(!entry.flag(32))
				findViewById(R.id.poster_name_view).setPadding(0, 0, 0, Global.scale(3));
			else
				findViewById(R.id.post_retweet_name).setPadding(0, 0, 0, Global.scale(3));
		}else{
			findViewById(R.id.poster_name_view).setPadding(0, 0, 0, 0);
			findViewById(R.id.post_retweet_name).setPadding(0, 0, 0, 0);
		}
		((ViewGroup)findViewById(R.id.post_attach_container)).removeAllViews();
		if(entry.attachments.size()>0){
			int pi=0, ai=0;
			
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
			photos.clear();
			audios.clear();
			int nPhotos=0;
			// The first pass counts photos and collects audio, so the second pass can share one
			// playlist array. For attachments [audio, photo, audio] the playlist holds 2 items,
			// the audio views get positions 0 and 1, and the photo gets index 0.
			for(Attachment a: entry.attachments){
				if(a instanceof PhotoAttachment)
					nPhotos++;
				if(a instanceof AudioAttachment)
					audios.add(new AudioFile(((AudioAttachment)a).aid, ((AudioAttachment)a).oid, ((AudioAttachment)a).artist, ((AudioAttachment)a).title, ((AudioAttachment)a).duration, null));
			}
			AudioFile[] audioPlaylist=null;
			if(audios.size()>0)
				audioPlaylist=audios.toArray(new AudioFile[0]);
			for(Attachment att:entry.attachments){
				if(att==null) continue;
				final View v=att.getViewForList(getContext());
				if(nPhotos>0 && att instanceof PhotoAttachment){
					Photo photo=new Photo();
					photo.fullURL=((PhotoAttachment)att).srcBig;
					photo.thumbURL=((PhotoAttachment)att).getThumbURL();
					photo.albumID=((PhotoAttachment)att).aid;
					photo.id=((PhotoAttachment)att).pid;
					photo.ownerID=((PhotoAttachment)att).oid;
					photo.date=entry.time_l;
					photo.descr="";
					photos.add(photo);
					final int idx=pi;
					v.setOnClickListener(new OnClickListener() { 
						public void onClick(View v) { openPhotoList(idx); } 
					});
					pi++;
					// A lone photo is aligned to the start instead of using its default scale
					// type.
					if(nPhotos==1){
						((ImageView)v).setScaleType(ImageView.ScaleType.FIT_START);
					}
				}
				
				if(att instanceof AudioAttachment){
					// Assumes an audio attachment's list view is an AudioAttachView.
					AudioAttachView aav=(AudioAttachView)v;
					aav.playlist=audioPlaylist;
					aav.playlistPos=ai;					
					ai++;
				}
				((ViewGroup)findViewById(R.id.post_attach_container)).addView(v);
			}
		}else{
			findViewById(R.id.post_attach_container).setVisibility(View.GONE);
		}
		updateInfoLine();
		
		// The last comment is appended after any attachments and makes the container visible even
		// when there are no attachments.
		if(entry.lastComment!=null){
			View lcv=View.inflate(getContext(), R.layout.ncomment, null);
			lcv.setBackgroundDrawable(null);
			lcv.setClickable(false);
			lcv.setFocusable(false);
			((TextView)lcv.findViewById(R.id.ncomm_comment)).setText(Global.replaceHTML(entry.lastComment).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2"));;
			((TextView)lcv.findViewById(R.id.ncomm_user)).setText(entry.lastCommentUserName);
			lcv.findViewById(R.id.ncomm_photo).setTag(entry.lastCommentUserPhoto);
			// Zeroes only the left padding and keeps the inflated top, right and bottom padding.
			lcv.setPadding(0, lcv.getPaddingTop(), lcv.getPaddingRight(), lcv.getPaddingBottom());
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(lcv);
			Global.setFontOnAll(lcv);
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.ncomm_ntext)).setText(Global.langPlural(R.array.ncomments_last, entry.numComments, getResources()));
		}
		
		Global.setFontOnAll(this);
	}
	
	/**
	 * Zero comment or like counts show empty text and hide their icons; non-zero counts show the
	 * number and the icon.
	 */
	private void updateInfoLine(){
		String infoHtml;
		if(showDateAgo){
			infoHtml=Global.langDateRelative(entry.time_l, getResources());
			lastInfoText=infoHtml;
		}else{
			infoHtml=entry.time;
		}
		
		if(entry.numComments>0){
			((TextView)findViewById(R.id.post_comments)).setText(entry.numComments+"");
			findViewById(R.id.post_comments_icon).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.post_comments)).setText("");
			findViewById(R.id.post_comments_icon).setVisibility(View.GONE);
		}
		if(entry.numLikes>0){
			((TextView)findViewById(R.id.post_likes)).setText(entry.numLikes+"");
			findViewById(R.id.post_likes_icon).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.post_likes)).setText("");
			findViewById(R.id.post_likes_icon).setVisibility(View.GONE);
		}
		((TextView)findViewById(R.id.post_info_view)).setText(entry.viewLabel(infoHtml));
	}
	
	/**
	 * Does nothing in absolute-time mode; otherwise it rebuilds the label and sets it only when it
	 * differs from lastInfoText.
	 */
	public void updateDate(){
		if(!showDateAgo)
			return;
		String relativeDate = Global.langDateRelative(entry.time_l, getResources());
		String label = entry.viewLabel(relativeDate);
		
		if (!lastInfoText.equals(label)){
			TextView posInfo = (TextView)findViewById(R.id.post_info_view);
			posInfo.setText(label);
			lastInfoText = label;
		}
	}
	
	/**
	 * Redraws the whole info line from entry.numLikes and entry.numComments.
	 */
	public void updateLikes(){
		updateInfoLine();

	}
	
	public void addToLoader(ImageLoader loader){
		if(imgRemoved){
			loader.add((ImageView)findViewById(R.id.user_photo), false, 0);
			if(findViewById(1)!=null)
				loader.add((ImageView)findViewById(1), true, 0);
			if(findViewById(R.id.video_preview)!=null)
				loader.add((ImageView)findViewById(R.id.video_preview), false, 0);
			if(findViewById(R.id.ncomm_photo)!=null)
				loader.add((ImageView)findViewById(R.id.ncomm_photo), false, 0);
			imgRemoved=false;
		}
	}
	
	/**
	 * Swaps the photos back to placeholders or empty bitmaps so the images can be reloaded by the
	 * next addToLoader.
	 */
	public void removeImages(){
		if(!imgRemoved){
			imgRemoved=true;
			((ImageView)findViewById(R.id.user_photo)).setImageResource(R.drawable.photo_loading);
			if(findViewById(1)!=null){
				View v=findViewById(1);
				// Fixes the view at its current width and height before the bitmap is cleared, so
				// the row keeps its height while empty.
				v.setLayoutParams(new LinearLayout.LayoutParams(v.getWidth(), v.getHeight()));
				((ImageView)v).setImageBitmap(null);
			}
			if(findViewById(R.id.video_preview)!=null)
				((ImageView)findViewById(R.id.video_preview)).setImageBitmap(null);
			if(findViewById(R.id.ncomm_photo)!=null)
				((ImageView)findViewById(R.id.ncomm_photo)).setImageResource(R.drawable.photo_loading);
		}
	}
	
	private void openPhotoList(int index){
		Intent intent;
		// When the entry type is neither 6 nor 7, or postID is at most 5, the whole photo array is
		// sent; otherwise the viewer gets the entry itself. In both branches an index out of range
		// falls back to 0, so index 3 with 2 photos opens photo 0.
		if(entry.type!=6 && entry.type!=7 || entry.postID<=5){
			Photo[] ph=new Photo[photos.size()];
			for(int i=0;i<photos.size();i++)
				ph[i]=photos.get(i);
			intent=new Intent(getContext(), PhotoViewerActivity.class);
			intent.putExtra("photo_list", ph);
			intent.putExtra("photo_index", (index<ph.length) ? index : 0);
			intent.putExtra("photo", ph[index>=ph.length ? 0 : index].fullURL);
			getContext().startActivity(intent);
		}else{
			intent=new Intent(getContext(), PhotoViewerActivity.class);
			intent.putExtra("photo_index", (index<photos.size()) ? index : 0);
			intent.putExtra("photo", photos.get(index>=photos.size() ? 0 : index).fullURL);
			intent.putExtra("feed_entry", entry);
			getContext().startActivity(intent);
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		// a highlighted item stays selected until deselect() is called
		if(((HighlightDrawable)getBackground()).isSel() && !selected) return;
		super.setSelected(selected);
	}
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		
		// Forces a redraw so the pressed state shows at once.
		invalidate();
		
	}
	
	/**
	 * Calls the superclass directly to get past the guard in setSelected, which would otherwise
	 * keep a highlighted row selected.
	 */
	public void deselect() {
		super.setSelected(false);
		super.setPressed(false);
	}
}
