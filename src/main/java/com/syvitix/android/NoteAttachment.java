/*
 * Attaches a note, kept as owner id, note id and title, and shows the title in a row that fetches
 * the note and shows its text each time it is tapped. getFullView reuses the list row, and
 * serialize writes the same three fields.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.NotesGetById;

import java.io.DataOutputStream;
import java.io.IOException;

public class NoteAttachment extends Attachment{
	public int oid, nid;
	public String title;

	public NoteAttachment(int _oid, int _nid, String _title){
		oid=_oid;
		nid=_nid;
		title=_title;
	}

	/**
	 * A tap loads the note with notes.getById, showing att_note_progress meanwhile, and shows its
	 * text in a dialog.
	 */
	@Override
	public View getViewForList(final Context c){
		final View v=View.inflate(c, R.layout.attach_note, null);
		((TextView)v.findViewById(R.id.att_note_title)).setText(title);
		// The progress indicator starts hidden and is shown only while a request runs.
		v.findViewById(R.id.att_note_progress).setVisibility(View.GONE);
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// Each tap sends a new request; success and failure both hide the indicator again
				// before showing the note dialog or an error toast.
				v.findViewById(R.id.att_note_progress).setVisibility(View.VISIBLE);
				new NotesGetById(oid, nid).setCallback(new NotesGetById.Callback(){
					public void success(String html){
						v.findViewById(R.id.att_note_progress).setVisibility(View.GONE);
						new AlertDialog.Builder(c).setTitle(title).setMessage(Html.fromHtml(html)).setPositiveButton(R.string.close, null).show();
					}
					public void fail(int ecode, String emsg){
						v.findViewById(R.id.att_note_progress).setVisibility(View.GONE);
						Toast.makeText(c, R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}).exec(v);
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
		// 8 marks this kind of attachment in the stream; oid, nid and title follow in this order.
		os.writeInt(8);
		os.writeInt(oid);
		os.writeInt(nid);
		writeString(os, title);
	}
}
