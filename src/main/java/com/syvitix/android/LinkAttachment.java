/*
 * A link attachment that shows its title and URL in a small inflated row and opens the URL when
 * tapped. The list and full views are the same view, and serialize writes it as a tagged record.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A link. url includes the scheme and host.
 */
public class LinkAttachment extends Attachment{
	public String url, title;

	public LinkAttachment(String _url, String _title){
		url=_url;
		title=_title;
	}

	/**
	 * A tap opens the link.
	 */
	@Override
	public View getViewForList(final Context c){
		View v=View.inflate(c, R.layout.attach_link, null);
		((TextView)v.findViewById(R.id.att_link_title)).setText(title);
		((TextView)v.findViewById(R.id.att_link_link)).setText(url);
		// Uri.parse does not validate the URL, so a link that no installed app can handle makes
		// startActivity throw ActivityNotFoundException.
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		return v;
	}

	@Override
	public View getFullView(Context c){
		return getViewForList(c);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// 7 is this type's tag, written before the fields, and url must come before title for a
		// reader to get them back in order.
		os.writeInt(7);
		writeString(os, url);
		writeString(os, title);
	}
}
