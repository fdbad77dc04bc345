/*
 * Shows the intent's message as an HTML-formatted dialog, with a link button if a link is given,
 * and records in private preferences whether the user has dealt with it, keyed by the message's
 * md5.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

public class NotificationActivity extends CustomTitleActivity {
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		Intent i=getIntent();

		// The title falls back to the generic notification string when no title extra is given.
		AlertDialog.Builder alert=new AlertDialog.Builder(this)
			.setTitle(i.hasExtra("title") ? i.getStringExtra("title") : getResources().getString(R.string.notification))
			.setMessage(Html.fromHtml(i.getStringExtra("message")))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					canceled();
					finish();
				}
			});
		// With a link, View opens it and counts as opened, while Close counts as a cancel. Without
		// a link, the single Close button counts as opened.
		if(i.hasExtra("link")){
			alert.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("link")));
					startActivity(intent);
					opened();
					finish();
				}
			})
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					canceled();
					finish();
				}
			});
		}else{
			alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					opened();
					finish();
				}
			});
		}
		alert.show();
	}
	
	/**
	 * Removes the cancel counter and sets the shown flag for this message.
	 */
	private void opened(){
		String id=APIRequest.md5(getIntent().getStringExtra("message"));
		LegacyDeviceCompat.preferences(this, null, Context.MODE_PRIVATE).edit()
			.remove("notify_"+id+"_vcount")
			.putBoolean("notify_"+id+"_shown", true)
			.commit();
	}
	
	/**
	 * Each cancel raises the counter: 0 to 1, then 1 to 2. A third cancel, with the counter at 2,
	 * records the message as opened instead.
	 */
	private void canceled(){
		String id=APIRequest.md5(getIntent().getStringExtra("message"));
		int c=LegacyDeviceCompat.preferences(this, null, Context.MODE_PRIVATE).getInt("notify_"+id+"_vcount", 0);
		if(c<2)
			LegacyDeviceCompat.preferences(this, null, Context.MODE_PRIVATE).edit()
				.putInt("notify_"+id+"_vcount", c+1)
				.commit();
		else
			opened();
	}
}
