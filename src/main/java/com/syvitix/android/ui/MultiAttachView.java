/*
 * Shows a horizontally scrolling strip of attachment thumbnails followed by an add button, and
 * keeps lists of attachment strings and thumbnails whose positions match the child views of the
 * inner row. add and addAlreadyUploaded record the attachment first, then build a thumbnail, on a
 * background thread when it is decoded or downloaded, and post it to addBitmap or addTextThumb on
 * the UI thread. Those methods insert the view and renumber every child's tag to its position.
 * remove animates an item away and then drops it from the row and the lists at the tagged index. A
 * location thumbnail sits after the attachments and is tracked separately through hasLocation and
 * geo, while getNext and getCurrent walk the attachments with a cursor that reset and resetIndex
 * rewind.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.MethodAnimation;
import com.syvitix.android.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

public class MultiAttachView extends HorizontalScrollView {
	
	/**
	 * Row holding one child per attachment, then an optional location thumbnail, then addBtn as
	 * the last child.
	 */
	LinearLayout layout;
	private float density=0F;
	/**
	 * Attachment strings in display order, so index i matches child i of layout; strings from
	 * addAlreadyUploaded keep a leading "A".
	 */
	private Vector<String> attachments=new Vector<String>();
	/**
	 * Thumbnails in the same order as attachments, with null for text thumbnails; an entry is
	 * added only when its thumbnail arrives, so this can be shorter than attachments while one is
	 * still loading.
	 */
	private Vector<Bitmap> thumbs=new Vector<Bitmap>();
	private AttachActionListener listener=null;
	/**
	 * Cursor for getNext; getCurrent reads the element that getNext returned last.
	 */
	private int currentIndex=0;
	/**
	 * Set while a removal animates, so a second remove is ignored until the first has finished
	 * shifting indices.
	 */
	private boolean animating=false;
	private ImageView addBtn;
	/**
	 * When false, onMeasure gives the view zero height.
	 */
	public boolean show=true;
	private boolean hasLocation=false;
	private GeoAttachment geo=null;
	/**
	 * True only while addBitmap runs for the location thumbnail, so it skips thumbs and places the
	 * view directly before the add button.
	 */
	private boolean addingLocation=false;
	/**
	 * Set when add starts decoding and cleared once addBitmap or addTextThumb has placed a
	 * thumbnail view.
	 */
	public boolean busy=false;

	public MultiAttachView(Context context) {
		super(context);
		init();
	}

	public MultiAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiAttachView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@SuppressWarnings("deprecation")
	public void init() {
		setBackgroundResource(R.drawable.bg_multiattach);
		density=getResources().getDisplayMetrics().density;
		
		layout=new LinearLayout(getContext());
		layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, Global.scale(110)));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(Global.scale(3), 0, Global.scale(3), 0);
		
		addView(layout);
		
		setHorizontalFadingEdgeEnabled(false);
		
		addBtn=new ImageView(getContext());
		addBtn.setImageResource(R.drawable.multiattach_add);
		LinearLayout.LayoutParams iiparams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iiparams.gravity=Gravity.CENTER;
		iiparams.leftMargin=iiparams.rightMargin=Global.scale(10);
		addBtn.setLayoutParams(iiparams);
		layout.addView(addBtn);
		addBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.onShowAddAttach();
			}
		});
	}
	
	public void setOnAttachActionListener(AttachActionListener listener){
		this.listener=listener;
	}
	
	public int getNumAttachments(){
		return attachments.size();
	}
	
	/**
	 * Returns the attachment at the cursor, then advances it; once the cursor passes the last
	 * attachment, Vector.elementAt throws.
	 */
	public String getNext(){
		return attachments.elementAt(currentIndex++);
	}
	
	/**
	 * Works only after at least one getNext since the cursor was rewound; with the cursor at 0 it
	 * asks for index -1.
	 */
	public String getCurrent(){
		return attachments.elementAt(currentIndex-1);
	}
	
	public String getUriAt(int i){
		return attachments.elementAt(i);
	}
	
	/**
	 * Returns null for an index whose thumbnail has not arrived yet.
	 */
	public Bitmap getThumbnailAt(int i){
		return (thumbs.size()>i ? thumbs.elementAt(i) : null);
	}
	
	/**
	 * Clears attachments, thumbnails and any location, leaves addBtn as the only child, and then
	 * tells the listener that nothing remains.
	 */
	public void reset(){
		currentIndex=0;
		layout.removeAllViews();
		layout.addView(addBtn);
		addBtn.setVisibility(View.VISIBLE);
		attachments.clear();
		thumbs.clear();
		geo=null;
		hasLocation=false;
		if(listener!=null)
			listener.onAllAttachmentsRemoved();
	}
	
	public void resetIndex(){
		currentIndex=0;
	}
	
	/**
	 * A string starting with "A" goes to addAlreadyUploaded without the "A"; any other string is
	 * parsed as a URI, and its thumbnail is decoded off the UI thread.
	 */
	public void add(final String uri){
		if(uri.startsWith("A")){
			addAlreadyUploaded(uri.substring(1));
			return;
		}
		attachments.add(uri);
		// At 10 attachments the add button is hidden; remove shows it again once the count drops
		// below 10.
		if(attachments.size()>=10)
			addBtn.setVisibility(View.GONE);
		busy=true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				InputStream is=null;
				try{
					// The first decode pass only reads the image size.
					BitmapFactory.Options opts=new BitmapFactory.Options();
					opts.inJustDecodeBounds=true;
					is=getContext().getContentResolver().openInputStream(Uri.parse(uri));
					BitmapFactory.decodeStream(is, null, opts);
					((FileInputStream)is).getChannel().position(0);
					// Sample factor from the shorter side: a 3000x2000 image with scale(90)=270
					// gives 2000/270 ≈ 7.4, cast to 7, which BitmapFactory may round down to a
					// power of two.
					int size=Math.min(opts.outHeight, opts.outWidth);
					float sample=(float)size/(float)Global.scale(90);
					opts.inJustDecodeBounds=false;
					opts.inSampleSize=(int)sample;
					Bitmap bmp1=BitmapFactory.decodeStream(is, null, opts);
					// Rescales so the shorter side is exactly scale(90): a 500x333 decode with
					// scale(90)=270 gives r ≈ 0.81 and about 405x270.
					float r=(float)Global.scale(90)/(float)Math.min(bmp1.getWidth(), bmp1.getHeight());
					final Bitmap bmp=Bitmap.createScaledBitmap(bmp1, (int)(bmp1.getWidth()*r), (int)(bmp1.getHeight()*r), true);
					// Hands the bitmap to the UI thread, because addBitmap changes views.
					post(new Runnable(){
						@Override
						public void run() {
							addBitmap(bmp);
						}
					});
				}catch(Exception x){
					post(new Runnable(){
						@Override
						public void run() {
							// An unreadable thumbnail keeps the attachment behind a blank square.
							addBitmap(Bitmap.createBitmap(Global.scale(90), Global.scale(90), Bitmap.Config.ARGB_8888));
						}
					});
				}finally{
					if(is!=null)
						try{ is.close(); }catch(Exception e){}
				}
			}
		}).start();
	}
	
	/**
	 * id may be "<id>|<thumb>". The thumb is either an http(s) URL or two text parts separated by
	 * another "|".
	 */
	public void addAlreadyUploaded(final String id){
		// Everything after the first "|" becomes the thumb; without a "|" the thumb stays null and
		// a blank square is shown.
		String thumb0=null;
		if(id.contains("|")){
			String[] s=id.split("\\|", 2);
			Log.d("vk", s[0]+" ===== "+s[1]);
			thumb0=s[1];
		}
		// The "A" prefix is put back, so getUriAt and the removal listener see the same form that
		// add received.
		attachments.add("A"+id);
		if(attachments.size()>=10)
			addBtn.setVisibility(View.GONE);
		final String thumb=thumb0;
		// URL thumbs are fetched through ImageCache off the UI thread.
		if(thumb!=null && (thumb.startsWith("http://") || thumb.startsWith("https://"))){
			new Thread(new Runnable(){
				@Override
				public void run() {
					final Bitmap bmp=ImageCache.get(thumb);
					// For ids starting with "video", the frame is cropped to a centered square,
					// scaled to scale(90) and overlaid with a centered play icon. The uncropped
					// frame goes to thumbs through addBitmap's second argument.
					if(id.startsWith("video")){
						final Bitmap bmp2=Bitmap.createBitmap(Global.scale(90), Global.scale(90), Bitmap.Config.ARGB_8888);
						Canvas c=new Canvas(bmp2);
						// The source is the middle height-by-height slice: a 160x120 frame gives
						// left 80-60=20 and right 140.
						Rect src=new Rect(bmp.getWidth()/2-bmp.getHeight()/2, 0, bmp.getWidth()/2-bmp.getHeight()/2+bmp.getHeight(), bmp.getHeight());
						Rect dst=new Rect(0, 0, Global.scale(90), Global.scale(90));
						Paint paint=new Paint();
						paint.setFilterBitmap(true);
						c.drawBitmap(bmp, src, dst, paint);
						Bitmap ov=Global.getResBitmap(getResources(), R.drawable.ic_video_ov_play);
						c.drawBitmap(ov, Global.scale(90)/2-ov.getWidth()/2, Global.scale(90)/2-ov.getHeight()/2, paint);
						post(new Runnable(){public void run(){addBitmap(bmp2, bmp);}});
					}else{
						post(new Runnable(){public void run(){addBitmap(bmp);}});
					}
				}
			}).start();
		}else if(thumb!=null){
			// A non-URL thumb holds two text parts; the first is drawn regular and the second
			// bold.
			String[] t=thumb.split("\\|");
			addTextThumb(t[0], t[1]);
		}else{
			// With no thumb, a blank scale(90) square is added at once on the calling thread.
			addBitmap(Bitmap.createBitmap(Global.scale(90), Global.scale(90), Bitmap.Config.ARGB_8888));
		}
	}
	
	private void addBitmap(Bitmap bmp){
		addBitmap(bmp, null);
	}
	
	@SuppressWarnings("deprecation")
	private void addBitmap(Bitmap bmp, Bitmap tbmp){
		if(!addingLocation)
			thumbs.add(tbmp==null ? bmp : tbmp);
		if(listener!=null && listener instanceof AttachActionListener2)
			((AttachActionListener2)listener).onUpdateBitmaps();
		
		// The new attachment is already counted but its view is not yet added, so size-1 places it
		// after the existing attachments, before any location thumbnail and the add button. A
		// location thumbnail goes directly before the add button.
		final int idx=addingLocation ? layout.getChildCount()-1 : Math.max(0, attachments.size()-1);
		
		final FrameLayout item=new FrameLayout(getContext());
		item.setTag(idx);
		
		ImageView iv=new ImageView(getContext());
		iv.setImageBitmap(bmp);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		// An 85-unit image centered in a 100-unit cell, with the remove button pinned to the top
		// right.
		LayoutParams iparams=new LayoutParams(Global.scale(85), Global.scale(85));
		iparams.gravity=Gravity.CENTER;
		iv.setLayoutParams(iparams);
		item.addView(iv); 
		
		final ImageView removeBtn=new ImageView(getContext());
		removeBtn.setImageResource(R.drawable.ic_attach_remove);
		FrameLayout.LayoutParams rbparams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rbparams.gravity=Gravity.RIGHT | Gravity.TOP;
		removeBtn.setLayoutParams(rbparams);
		item.addView(removeBtn);
		
		LinearLayout.LayoutParams iiparams=new LinearLayout.LayoutParams(Global.scale(100), Global.scale(100));
		iiparams.gravity=Gravity.CENTER;
		iiparams.leftMargin=Global.scale(3);
		item.setLayoutParams(iiparams);
		
		item.setForeground(getResources().getDrawable(R.drawable.multiattach_overlay));
		
		layout.addView(item, idx);
		
		// Grows the cell from its center, since scale(50) is half of scale(100).
		ScaleAnimation anim=new ScaleAnimation(0.01f, 1, 0.01f, 1, Global.scale(50), Global.scale(50));
		anim.setDuration(200);
		item.startAnimation(anim);
		
		removeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the tag at click time, because later insertions and removals renumber the
				// tags.
				remove((Integer) item.getTag());
			}
		});
		
		// Renumbers every child, including addBtn, so each tag equals the child's current
		// position.
		for(int i=0;i<layout.getChildCount();i++)
			layout.getChildAt(i).setTag(i);
		
		// After the grow animation, scrolls as far right as it can so the new item is visible.
		postDelayed(new Runnable(){public void run(){
			smoothScrollTo(999999, 0);
		}}, 200);
		busy=false;
	}
	
	@SuppressWarnings("deprecation")
	private void addTextThumb(String regularText, String boldText) {
		thumbs.add(null);
		if(listener!=null && listener instanceof AttachActionListener2)
			((AttachActionListener2)listener).onUpdateBitmaps();
		
		final int idx=Math.max(0, attachments.size()-1);
		
		final FrameLayout item=new FrameLayout(getContext());
		item.setTag(idx);
		
		TextView t1=new TextView(getContext());
		t1.setTypeface(Global.regFont);
		t1.setText(regularText);
		t1.setTextSize(13);
		t1.setTextColor(0xffffffff);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin=Global.scale(3);
		t1.setLayoutParams(lp);
		t1.setGravity(Gravity.CENTER);
		t1.setPadding(Global.scale(10), 0, Global.scale(10), 0);
		t1.setSingleLine();
		t1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		t1.setHorizontalFadingEdgeEnabled(true);
		
		TextView t2=new TextView(getContext());
		t2.setTypeface(Global.boldFont);
		t2.setText(boldText);
		t2.setTextSize(13);
		t2.setTextColor(0xffffffff);
		t2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		t2.setGravity(Gravity.CENTER);
		t2.setPadding(Global.scale(10), 0, Global.scale(10), 0);
		t2.setSingleLine();
		t2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		t2.setHorizontalFadingEdgeEnabled(true);
		
		LinearLayout ll=new LinearLayout(getContext());
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);
		// The bold line is added first, so it sits above the regular line.
		ll.addView(t2);
		ll.addView(t1);
		ll.setBackgroundColor(0xff000000);
		
		item.addView(ll);
		
		final ImageView removeBtn=new ImageView(getContext());
		removeBtn.setImageResource(R.drawable.ic_attach_remove);
		FrameLayout.LayoutParams rbparams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rbparams.gravity=Gravity.RIGHT | Gravity.TOP;
		removeBtn.setLayoutParams(rbparams);
		item.addView(removeBtn);
		
		LinearLayout.LayoutParams iiparams=new LinearLayout.LayoutParams(Global.scale(100), Global.scale(100));
		iiparams.gravity=Gravity.CENTER;
		iiparams.leftMargin=Global.scale(3);
		item.setLayoutParams(iiparams);
		
		item.setForeground(getResources().getDrawable(R.drawable.multiattach_overlay));
		
		layout.addView(item, idx);
		
		ScaleAnimation anim=new ScaleAnimation(0.01f, 1, 0.01f, 1, Global.scale(50), Global.scale(50));
		anim.setDuration(200);
		item.startAnimation(anim);
		
		removeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remove((Integer) item.getTag());
			}
		});
		
		for(int i=0;i<layout.getChildCount();i++)
			layout.getChildAt(i).setTag(i);
		
		postDelayed(new Runnable(){public void run(){
			smoothScrollTo(999999, 0);
		}}, 200);
		busy=false;
	}
	
	/**
	 * Removes child i in three timed steps: its contents shrink for 200 ms, its width then
	 * collapses to zero over 150 ms, and at 350 ms it is dropped from the row and the lists.
	 */
	public void remove(final int i){
		// A call made while another removal is running is dropped, because the pending index would
		// shift.
		if(animating)
			return;
		animating=true;
		ScaleAnimation anim=new ScaleAnimation(1, 0.01f, 1, 0.01f, Global.scale(50), Global.scale(50));
		anim.setDuration(200);
		final View view=layout.getChildAt(i);
		view.startAnimation(anim);
		postDelayed(new Runnable(){
			// called by name through MethodAnimation
			public void animate(float t){
				// t runs from 0 to 1, so the cell width goes from scale(100) to 0 and its
				// neighbours slide in.
				view.setLayoutParams(new LinearLayout.LayoutParams((int)(Global.scale(100)*(1-t)), Global.scale(100)));
			}
			@Override
			public void run(){
				// The children are removed after the shrink, so only the empty cell collapses.
				view.setVisibility(View.INVISIBLE);
				((ViewGroup)view).removeAllViews();
				MethodAnimation manim=new MethodAnimation(this, "animate", null);
				manim.setDuration(150);
				manim.setInterpolator(new DecelerateInterpolator(1.2f));
				// The method animation runs on the scroll view itself, not on the item.
				startAnimation(manim);
			}
		}, 200);
		postDelayed(new Runnable(){
			public void run(){
				// Runs at 200+150 ms, after the collapse has ended.
				layout.removeViewAt(i);
				// otherwise the removed item is the location thumbnail
				if(i<attachments.size()){
					// Attachments and thumbs are removed at the same index; thumbs is size-checked
					// because a thumbnail may still be loading.
					final String uri=attachments.remove(i);
					if(i<thumbs.size())
						thumbs.removeElementAt(i);
					if(listener!=null && listener instanceof AttachActionListener2){
						((AttachActionListener2)listener).onUpdateBitmaps();
						((AttachActionListener2)listener).onAttachmentRemoved(uri);
					}
				}else{
					geo=null;
					hasLocation=false;
				}
				if(attachments.size()<10)
					addBtn.setVisibility(View.VISIBLE);
				// The listener hears this only when neither attachments nor a location remain.
				if(attachments.size()==0 && !hasLocation && listener!=null)
					listener.onAllAttachmentsRemoved();
				// Renumbers the tags so later remove clicks point at the right positions.
				for(int i=0;i<layout.getChildCount();i++)
					layout.getChildAt(i).setTag(i);
				animating=false;
			}
		}, 200+150);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), (show ? Global.scale(110) : 0));
	}
	
	/**
	 * onShowAddAttach fires on an add-button click; onAllAttachmentsRemoved fires after reset, or
	 * when the last attachment and the location are gone.
	 */
	public interface AttachActionListener{
		public void onShowAddAttach();
		public void onAllAttachmentsRemoved();
	}
	
	/**
	 * onUpdateBitmaps fires whenever addBitmap, addTextThumb or remove changes thumbs;
	 * onAttachmentRemoved receives the removed string.
	 */
	public interface AttachActionListener2 extends AttachActionListener{
		public void onAttachmentRemoved(String id);
		public void onUpdateBitmaps();
	}
	
	private class ItemView extends RelativeLayout{
		ImageView itemImg;
		public ItemView(Context context) {
			super(context);
			itemImg=new ImageView(context);
			itemImg.setImageResource(R.drawable.icon);
			addView(itemImg);
		}
		
	}
	
	public boolean hasLocation(){
		return hasLocation;
	}
	
	@SuppressWarnings("deprecation")
	public void addLocation(GeoAttachment ga){
		hasLocation=true;
		geo=ga;
		new Thread(new Runnable(){
			public void run(){
				Bitmap map=ImageCache.get(Global.getStaticMapURL(geo.lat, geo.lon, Global.scale(85), Global.scale(85)));
				Bitmap bmp=Bitmap.createBitmap(Global.scale(85), Global.scale(85), Bitmap.Config.ARGB_8888);
				Canvas c=new Canvas(bmp);
				Paint paint=new Paint();
				paint.setFilterBitmap(true);
				c.drawBitmap(map, null, new Rect(0, 0, Global.scale(85), Global.scale(85)), paint);
				Drawable marker=getResources().getDrawable(R.drawable.map_marker);
				// The marker is centered horizontally with its bottom edge at the image center, so
				// its tip marks the point.
				marker.setBounds(Global.scale(85)/2-marker.getIntrinsicWidth()/2, Global.scale(85)/2-marker.getIntrinsicHeight(), Global.scale(85)/2+marker.getIntrinsicWidth()/2, Global.scale(85)/2);
				marker.draw(c);
				final Bitmap fmp=bmp;
				// addingLocation is set and cleared around one synchronous addBitmap call on the
				// UI thread.
				post(new Runnable(){public void run(){addingLocation=true; addBitmap(fmp); addingLocation=false;}});
			}
		}).start();
	}
	
	public GeoAttachment getLocation(){
		return geo;
	}

}
