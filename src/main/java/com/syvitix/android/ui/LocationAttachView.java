/*
 * Shows a location attachment as an address line plus a cropped static map and a marker inside a
 * padded frame. init() inflates the child layout and starts in a loading state. setData() either
 * returns to that state for null or fills in the address and loads the map bitmap on a background
 * thread, posting it back to the UI thread. The public show flag lets callers collapse the view to
 * zero height without changing its visibility.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.R;

public class LocationAttachView extends FrameLayout{

	public boolean show=true;
	private String currentMapURL;
	
	public LocationAttachView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LocationAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocationAttachView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		setBackgroundResource(R.drawable.bg_multiattach);
		int pad=Global.scale(7f);
		setPadding(pad, pad, pad, pad);
		View geoView=inflate(getContext(), R.layout.attach_geo_view, null);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(305f), ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		geoView.setLayoutParams(lp);
		addView(geoView);
		((TextView)findViewById(R.id.attach_geo_addr)).setText(R.string.location_loading);
		((ProgressBar)findViewById(R.id.attach_geo_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		findViewById(R.id.attach_geo_map).setVisibility(View.INVISIBLE);
		findViewById(R.id.attach_geo_marker).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// When show is false only the height is reported as 0; the width stays as measured.
		setMeasuredDimension(getMeasuredWidth(), show ? getMeasuredHeight() : 0);
	}
	
	public void setData(final GeoAttachment geo){
		if(geo==null){
			findViewById(R.id.attach_geo_map).setVisibility(View.INVISIBLE);
			findViewById(R.id.attach_geo_marker).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.attach_geo_addr)).setText(R.string.location_loading);
			findViewById(R.id.attach_geo_progress).setVisibility(View.VISIBLE);
			currentMapURL=null;
		}else{
			((TextView) findViewById(R.id.attach_geo_addr)).setText(geo.address==null ? (geo.lat+","+geo.lon) : geo.address);
			findViewById(R.id.attach_geo_addr).setSelected(true);
			final String url=Global.getStaticMapURL(geo.lat, geo.lon, 300, 180);
			// Recorded so that a result arriving late for an earlier location can be recognised
			// and dropped.
			currentMapURL=url;
			new Thread(new Runnable(){
				public void run(){
					final Bitmap bmp=ImageCache.get(url);
					if(bmp!=null){
						post(new Runnable() {
							public void run() {
								// Drops the bitmap if setData() has since been called with another
								// location, or with null, which clears currentMapURL.
								if(!url.equals(currentMapURL)) return;
								int dm=Global.displayDensity>1 ? 2 : 1;
								// Crops a 300x130 strip starting 25 rows down, doubled when
								// density is above 1; at density 1.5, dm is 2 and the crop is
								// 600x260 starting at y=50.
								Bitmap bitmap=Bitmap.createBitmap(bmp, 0, 25*dm, 300*dm, 130*dm);
								((ImageView)findViewById(R.id.attach_geo_map)).setImageBitmap(bitmap);
							}
						});
					}
				}
			}).start();
			// The map view is shown before the bitmap arrives; if ImageCache.get returns null,
			// nothing is set and the image view keeps its previous content.
			findViewById(R.id.attach_geo_progress).setVisibility(View.INVISIBLE);
			findViewById(R.id.attach_geo_map).setVisibility(View.VISIBLE);
			findViewById(R.id.attach_geo_marker).setVisibility(View.VISIBLE);
		}
	}
}
