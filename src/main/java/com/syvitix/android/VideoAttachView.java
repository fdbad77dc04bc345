/*
 * Shows a video attachment as an inflated layout that opens the player when tapped. A caller sets
 * file and the preview bitmap, and the click handler passes that file to the playback activity.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitix.android.api.VideoFile;

public class VideoAttachView extends LinearLayout implements View.OnClickListener{
	public VideoFile file;
	
	public VideoAttachView(Context context) {
		super(context);
	}
	
	public VideoAttachView(Context c, AttributeSet as){
		super(c, as);
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		// The click handler is fixed to the inner view when inflation finishes, so no separate
		// setup call is needed.
		findViewById(R.id.video_att_view).setOnClickListener(this);
		findViewById(R.id.video_att_view).setFocusable(false);
		findViewById(R.id.video_att_view).setFocusableInTouchMode(false);
	}

	/**
	 * Passes whatever file holds when tapped, so file should be set before the view can be
	 * clicked.
	 */
	public void onClick(View view) {
		Intent intent = new Intent(getContext(), LegacyVideoPlayback.class);
		intent.putExtra("file", file);
		getContext().startActivity(intent);
	}
	
	public void setImageBitmap(Bitmap bmp){
		((ImageView)findViewById(R.id.video_preview)).setImageBitmap(bmp);
	}
}
