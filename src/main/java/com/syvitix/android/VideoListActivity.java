/*
 * Shows a user's or another source's video list inside a custom-title screen, with uid and type
 * taken from the launching Intent. For user lists it adds a right-hand button that switches to
 * albums. Activity results go to the picker helper, which also wrapped the list view.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class VideoListActivity extends CustomTitleActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras, uid falls back to the current Global.uid and type to 0.
		VideoListView view = new VideoListView(this, getIntent().getIntExtra("uid", Global.uid), getIntent().getIntExtra("type", 0));
		setContentView(LegacyVideoPicker.decorate(this, view, getIntent().getIntExtra("uid", Global.uid), getIntent().getIntExtra("type", 0)));
		// Select mode turns on whenever the "select" extra is present, whatever its value.
		view.selectMode = getIntent().hasExtra("select");
		// The playlist button is added only when the type is TYPE_USER.
		if(getIntent().getIntExtra("type", 0)==VideoListView.TYPE_USER){
			ImageView playlistBtn=new ImageView(this);
			playlistBtn.setImageResource(R.drawable.ic_btn_list);
			LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp2.gravity=Gravity.CENTER_VERTICAL;
			// Right padding of 3 units, scaled by Global.scale, keeps the icon off the title bar's
			// edge.
			playlistBtn.setPadding(0, 0, Global.scale(3), 0);
			playlistBtn.setLayoutParams(lp2);
			playlistBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					view.showAlbums();
				}
			});
			
			addViewAtRight(playlistBtn);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result also reaches the picker helper after the normal handling.
		LegacyVideoPicker.result(this, requestCode, resultCode, data);
	}
}
