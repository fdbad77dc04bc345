package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A wall post attached to a message, shown as a label only.
 */
public class PostAttachment extends Attachment{

	@Override
	public View getViewForList(Context c){
		TextView v=new TextView(c);
		v.setText(R.string.attach_wall_post);
		return v;
	}

	@Override
	public View getFullView(Context c){
		return getViewForList(c);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		os.writeInt(6);
	}
}
