/*
 * Shows a poll as a plain text row holding its question, the same view in lists and in the full
 * view; serialize stores only the question.
 */
package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A poll, shown by its question only.
 */
public class PollAttachment extends Attachment{
	public String question;

	public PollAttachment(String _question){
		question=_question;
	}

	@Override
	public View getViewForList(Context c){
		TextView v=new TextView(c);
		v.setText(question);
		return v;
	}

	@Override
	public View getFullView(Context c){
		return getViewForList(c);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// 9 marks a poll in the attachment stream, followed by the question.
		os.writeInt(9);
		writeString(os, question);
	}
}
