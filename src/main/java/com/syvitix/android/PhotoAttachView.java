/*
 * Shows one photo attachment as a single ImageView whose tag holds the photo URL; when a large URL
 * is given, tapping it opens PhotoViewerActivity with that URL. The image is fetched only when
 * load() hands the child view to ImageLoader.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PhotoAttachView extends LinearLayout {
	public PhotoAttachView(final Context context, String photoURL, final String bigPhotoURL) {
		super(context);
		ImageView iv=new ImageView(context);
		iv.setTag(photoURL);
		if(bigPhotoURL!=null)
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent(context, PhotoViewerActivity.class);
					intent.putExtra("photo", bigPhotoURL);
					context.startActivity(intent);
				}
			});
		addView(iv);
	}

	public PhotoAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void load(){
		Log.d("vk", "PhotoAttachView load");
		// Uses the child added by the three-argument constructor; the attribute constructor adds
		// no child.
		new ImageLoader().add((ImageView)getChildAt(0), false, 0).start();
	}

}
