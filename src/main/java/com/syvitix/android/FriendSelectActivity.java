/*
 * Builds a scrolling vertical list with one inflated row per entry in Global.friends, showing each
 * friend's name and queuing each photo view in one ImageLoader, which is started only after every
 * row exists. Tapping a row returns that row's UserProfile to the caller under the "profile" extra
 * with RESULT_OK and closes the screen.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FriendSelectActivity extends CustomTitleActivity implements View.OnClickListener {
	LinearLayout layout;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sv=new ScrollView(this);
		sv.setBackgroundColor(0xFFFFFFFF);
		layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(layout);
		setContentView(sv);
		ImageLoader ldr=new ImageLoader();
		for(int i=0;i<Global.friends.size();i++){
			View item=View.inflate(this, R.layout.friend_list_item, null);
			// Only the first row gets the highlight_first background; every later row uses
			// highlight.
			item.setBackgroundResource(i==0 ? R.drawable.highlight_first : R.drawable.highlight);
			ImageView iv=(ImageView) item.findViewById(R.id.flist_item_photo);
			// The photo value goes into the ImageView's tag before ldr.add queues that view.
			iv.setTag(Global.friends.elementAt(i).photo);
			TextView tv=(TextView) item.findViewById(R.id.flist_item_text);
			tv.setText(Global.friends.elementAt(i).fullName);
			ldr.add(iv, false, 0L);
			// The row's tag holds its UserProfile, which onClick casts back, so each clickable row
			// must carry this tag.
			item.setTag(Global.friends.elementAt(i));
			item.setOnClickListener(this);
			layout.addView(item);
		}
		ldr.start();
	}

	public void onClick(View v) {
		Intent res=new Intent();
		res.putExtra("profile", (UserProfile)v.getTag());
		setResult(RESULT_OK, res);
		finish();
	}
}
