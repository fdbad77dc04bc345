/*
 * Holds a document attachment's ids, title, extension, URL, preview and byte size, shows it as a
 * row with the title and a human-readable size, and writes it to a stream; the full view is the
 * same row.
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
 * A document. thumb is null for documents without a preview.
 */
public class DocumentAttachment extends Attachment{
	public int did, oid, size;
	public String title, ext, url, thumb;

	public DocumentAttachment(int _did, int _oid, String _title, String _ext, String _url, String _thumb, int _size){
		did=_did;
		oid=_oid;
		title=_title;
		ext=_ext;
		url=_url;
		thumb=_thumb;
		size=_size;
	}

	/**
	 * A tap opens the document's URL.
	 */
	@Override
	public View getViewForList(final Context c){
		View v=View.inflate(c, R.layout.attach_doc, null);
		((TextView)v.findViewById(R.id.att_doc_title)).setText(title);
		((TextView)v.findViewById(R.id.att_doc_size)).setText(Global.langFileSize(size, c.getResources()));
		// The listener keeps the Context passed in, since it starts the viewing activity from
		// there.
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		return v;
	}

	@Override
	public View getFullView(Context c){
		// The full view is a fresh list row, so a tap on it also opens the URL.
		return getViewForList(c);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// The leading 3 comes before the fields, which follow in the constructor's argument order;
		// changing this order changes the stream layout.
		os.writeInt(3);
		os.writeInt(did);
		os.writeInt(oid);
		writeString(os, title);
		writeString(os, ext);
		writeString(os, url);
		writeString(os, thumb);
		os.writeInt(size);
	}
}
