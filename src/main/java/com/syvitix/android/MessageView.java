/*
 * Renders one chat message as a row: a bubble holding the text, then a grid of photo, video and
 * thumbnailed-document previews, then one icon-and-label row per other attachment kind and per
 * document without a thumbnail, plus an optional sender avatar and a failure icon. The constructor
 * fixes whether an avatar is shown. setData rebuilds every child on each call, and setPhoto and
 * setAttPhoto fill in bitmaps afterwards. Child ids are negative numbers counted down from
 * ID_TEXT, so each new row can be placed below the id handed out just before it.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.ui.FlowLayout;
import com.syvitix.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Vector;

public class MessageView extends RelativeLayout {
	/**
	 * Generated ids count down from ID_TEXT (-100), so they never reach ID_PHOTO (-99).
	 */
	private static final int ID_TEXT=-100, ID_PHOTO=-99;
	
	private TextView text;
	private RelativeLayout bubble;
	private FlowLayout thumbsWrap=null;
	private ImageView userphoto, photoMask;
	private boolean showPhoto=false;
	/**
	 * Preview views in grid order: photos, then videos, then documents with thumbnails.
	 * setAttPhoto indexes into this list.
	 */
	private Vector<ImageView> photos=new Vector<ImageView>();
	
	public MessageView(Context context, boolean _showPhoto){
		super(context);
		showPhoto=_showPhoto;
		init();
	}
	
	/**
	 * The avatar and its mask overlay exist only when showPhoto is set, and setPhoto relies on
	 * that.
	 */
	private void init(){
		if(showPhoto){
			userphoto=new ImageView(getContext());
			photoMask=new ImageView(getContext());
			photoMask.setImageResource(R.drawable.chat_photo_mask);
		}
		text=new TextView(getContext());
		bubble=new RelativeLayout(getContext());
		text.setTextColor(getResources().getColorStateList(R.color.main_text));
		text.setId(ID_TEXT);
		setPadding(0, Global.scale(3), 0, Global.scale(3));
		setGravity(Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * Maps an attachment-kind index, meaning a position in setData's att array, to its icon. Kinds
	 * 4 and 6 share one icon, and 3 or any unlisted index gets the document icon.
	 */
	private int getAttachIcon(int ti){
		switch(ti){
		case 0:
			return R.drawable.ic_msg_attach_photo;
		case 1:
			return R.drawable.ic_msg_attach_audio;
		case 2:
			return R.drawable.ic_msg_attach_video;
		case 5:
			return R.drawable.ic_msg_attach_geo;
		case 4:
		case 6:
			return R.drawable.ic_msg_attach_fwd;
		default:
			return R.drawable.ic_msg_attach_doc;
		}
	}
	
	/**
	 * Returns the plural label resource for a kind index. Kinds 5 and 6 never reach here, because
	 * setData gives them fixed strings.
	 */
	private int getAttachLabelID(int ti){
		switch(ti){
		case 0:
			return R.array.num_attach_photo;
		case 1:
			return R.array.num_attach_audio;
		case 2:
			return R.array.num_attach_video;
		case 4:
			return R.array.num_attach_fwd_message;
		default:
			return R.array.num_attach_document;
		}
	}
	
	/**
	 * att holds per-kind counts, indexed as in getAttachIcon, and needs at least three entries.
	 * msg.docNames and msg.docThumbs are read pairwise by index, so they must be the same length.
	 * A null text returns before anything changes, leaving the previous content.
	 */
	public void setData(boolean my, String _text, int[] att, boolean read, boolean failed, Message msg){
		if(_text==null)
			return;
		text.setText(_text);
		removeAllViews();
		// Unread messages get a tinted row; read ones stay transparent.
		setBackgroundColor(read ? 0x00000000 : 0xffd8e3ed);
		bubble.setBackgroundResource(my ? R.drawable.chat_bubble_2 : R.drawable.chat_bubble_1);
		int itemCount=0;
		for(int ic:att)itemCount+=ic;
		// Any attachment pins the bubble content to the top so the rows stack downward.
		bubble.setGravity(itemCount>0 ? Gravity.TOP : Gravity.CENTER_VERTICAL);
		bubble.setMinimumHeight(0);
		bubble.removeAllViews();
		photos.clear();
		if(_text.length()>0)
			bubble.addView(text);
		
		if(showPhoto){
			RelativeLayout.LayoutParams pparams=new RelativeLayout.LayoutParams(Global.scale(33), Global.scale(33));
			pparams.addRule(my ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
			pparams.addRule(ALIGN_PARENT_BOTTOM);
			if(my)
				pparams.rightMargin=Global.scale(3);
			else
				pparams.leftMargin=Global.scale(3);
			userphoto.setLayoutParams(pparams);
			userphoto.setId(ID_PHOTO);
			addView(userphoto);
			RelativeLayout.LayoutParams mparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mparams.addRule(ALIGN_LEFT, ID_PHOTO);
			mparams.addRule(ALIGN_PARENT_BOTTOM);
			photoMask.setLayoutParams(mparams);
			addView(photoMask);
		}
		
		int lastID=ID_TEXT;
		// The grid count is photos (att[0]) plus videos (att[2]) plus each document with a
		// non-empty thumbnail, whose name is kept in dtitles. For example, att[0]=2, att[2]=1 and
		// one thumbnailed document give 4.
		int numThumbs=att[0]+att[2];
		ArrayList<String> dtitles=new ArrayList<String>();
		int dn=0;
		for(String s:msg.docThumbs){
			if(s!=null && s.length()>0){
				numThumbs++;
				dtitles.add(msg.docNames.get(dn));
			}
			dn++;
		}
		
		if(numThumbs>0){
			if(thumbsWrap==null)
				thumbsWrap=new FlowLayout(getContext());
			thumbsWrap.removeAllViews();
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, lastID);
			// The grid takes id -101, so later rows anchor below it. Without a grid, lastID stays
			// at ID_TEXT and the first row anchors below the text.
			thumbsWrap.setId(--lastID);
			thumbsWrap.setLayoutParams(lp);
			bubble.addView(thumbsWrap);
		}
		
		for(int i=0;i<numThumbs;i++){
			RoundedImageView pv=new RoundedImageView(getContext());
			pv.setCornerRadius(Global.scale(3));
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(Global.scale(122), Global.scale(123));
			// Odd-index previews are placed right of the previous id and get a right gap unless
			// they are last. With 4 previews, only index 1 gets the gap.
			if(i!=numThumbs-1 && i%2==1)
				lp.rightMargin=Global.scale(5);
			lp.addRule(RelativeLayout.BELOW, lastID+i%2);
			if(i%2>0)
				lp.addRule(RelativeLayout.RIGHT_OF, lastID);
			pv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Index ranges follow grid order: [att[0], att[0]+att[2]) are videos and get a play
			// overlay, and later indices are documents titled from dtitles. With att[0]=2 and
			// att[2]=1, index 2 is the video and index 3 takes dtitles.get(0).
			if(i>=att[0] && i-att[0]<att[2]){
				pv.setOverlay(((BitmapDrawable)getResources().getDrawable(R.drawable.ic_video_ov_play)).getBitmap());
			}
			if(i-att[0]>=att[2]){
				pv.setTitle(dtitles.get(i-att[0]-att[2]));
			}
			photos.add(pv);
			pv.setBackgroundResource(R.drawable.bg_msg_photo);
			pv.setMinimumWidth(Global.scale(122));
			pv.setMinimumHeight(Global.scale(123));
			thumbsWrap.addView(pv);
		}
		
		// Kinds 0 and 2 already appear in the grid, and kind 3 (documents) is listed by name
		// further down, so only the other kinds get a summary row.
		for(int i=0;i<att.length;i++){
			if(i==0 || i==3 || i==2)
				continue;
			if(att[i]>0){
				ImageView attIcon=new ImageView(getContext());
				attIcon.setImageResource(getAttachIcon(i));
				RelativeLayout.LayoutParams iparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Each row uses two ids: the icon gets lastID-1 and its label gets lastID-2, which
				// is the id the icon aligns its top and bottom to, centring it on its own label.
				// Starting at -101, the icon is -102 and the label -103, and the next row goes
				// below -103.
				iparams.addRule(BELOW, lastID);
				iparams.addRule(ALIGN_BOTTOM, lastID-2);
				iparams.addRule(ALIGN_TOP, lastID-2);
				attIcon.setLayoutParams(iparams);
				attIcon.setId(--lastID);
				TextView attText=new TextView(getContext());
				// Place and wall post show a fixed label; every other kind shows a pluralised
				// count.
				if(i!=5 && i!=6)
					attText.setText(Global.langPlural(getAttachLabelID(i), att[i], getResources()));
				else{
					switch(i){
					case 5:
						attText.setText(R.string.place);
						break;
					case 6:
						attText.setText(R.string.attach_wall_post);
						break;
					}
				}
				RelativeLayout.LayoutParams tparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tparams.addRule(RIGHT_OF, lastID);
				// lastID+1 is the id just before this row's icon, so the label sits right of its
				// icon and below the previous row.
				tparams.addRule(BELOW, lastID+1);
				tparams.leftMargin=Global.scale(7);
				attText.setPadding(0, Global.scale(1), 0, 0);
				attText.setLayoutParams(tparams);
				attText.setTextColor(getResources().getColorStateList(R.color.link));
				attText.setId(--lastID);
				bubble.addView(attIcon);
				bubble.addView(attText);
			}
		}
		// Each document without a thumbnail gets a row with the document icon and its name, using
		// the same two-id scheme.
		for(int i=0;i<msg.docNames.size();i++){
			if(msg.docThumbs.get(i)!=null && msg.docThumbs.get(i).length()>0)
				continue;
			ImageView attIcon=new ImageView(getContext());
			attIcon.setImageResource(getAttachIcon(3));
			RelativeLayout.LayoutParams iparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iparams.addRule(BELOW, lastID);
			iparams.addRule(ALIGN_BOTTOM, lastID-2);
			iparams.addRule(ALIGN_TOP, lastID-2);
			attIcon.setLayoutParams(iparams);
			attIcon.setId(--lastID);
			TextView attText=new TextView(getContext());
			attText.setText(msg.docNames.get(i));
			RelativeLayout.LayoutParams tparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tparams.addRule(RIGHT_OF, lastID);
			tparams.addRule(BELOW, lastID+1);
			tparams.leftMargin=Global.scale(7);
			attText.setPadding(0, Global.scale(1), 0, 0);
			attText.setLayoutParams(tparams);
			attText.setTextColor(getResources().getColorStateList(R.color.link));
			attText.setId(--lastID);
			bubble.addView(attIcon);
			bubble.addView(attText);
		}
		
		// A 20-unit margin on the side away from the sender keeps the bubble off the far edge.
		// With an avatar, the bubble sits beside it; otherwise it sits against the sender's edge.
		RelativeLayout.LayoutParams bparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bparams.leftMargin=my ? Global.scale(20) : 0;
		bparams.rightMargin=my ? 0 : Global.scale(20);
		if(showPhoto)
			bparams.addRule(my ? LEFT_OF : RIGHT_OF, ID_PHOTO);
		else
			bparams.addRule(my ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
		setGravity(Gravity.BOTTOM | (my ? Gravity.RIGHT : Gravity.LEFT));
		bubble.setLayoutParams(bparams);
		bubble.setId(ID_TEXT);
		addView(bubble);
		
		// The error icon goes on the left edge of the row whichever side the sender is on.
		if(failed){
			ImageView eIcon=new ImageView(getContext());
			eIcon.setImageResource(R.drawable.ic_msg_error);
			RelativeLayout.LayoutParams eiparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			eiparams.addRule(ALIGN_PARENT_LEFT);
			eiparams.addRule(CENTER_VERTICAL, ID_TEXT);
			eiparams.leftMargin=Global.scale(3);
			eIcon.setLayoutParams(eiparams);
			addView(eIcon);
		}

		// This is called after every child is attached, so the labels created above are included.
		Global.setFontOnAll(this);
	}
	
	/**
	 * Needs a view built with showPhoto set, because userphoto exists only then. A null bitmap
	 * shows the loading placeholder.
	 */
	public void setPhoto(Bitmap bmp){
		if(bmp==null)
			userphoto.setImageResource(R.drawable.photo_loading);
		else
			userphoto.setImageBitmap(bmp);
	}
	
	/**
	 * i follows grid order: photos, then videos, then thumbnailed documents. Indices outside the
	 * current preview list are ignored, and a null bitmap shows the loading placeholder.
	 */
	public void setAttPhoto(int i, Bitmap bmp){
		Log.d("vk", "set att photo "+i);
		if(i<0 || i>=photos.size())
			return;
		if(photos.get(i)==null || !(photos.get(i) instanceof ImageView))
			return;
		ImageView iv=(ImageView)photos.get(i);
		if(bmp==null)
			iv.setImageResource(R.drawable.photo_loading);
		else
			iv.setImageBitmap(bmp);
	}

}
