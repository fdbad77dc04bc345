/*
 * The constructor builds the whole dialog. The title is reply_to with the name, or new_reply_title
 * when the name is null. The photo is fetched on a new thread and set on the ImageView through
 * post. Both buttons dismiss the dialog; only send passes the text to the listener.
 */
package com.syvitix.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.ImageCache;
import com.syvitix.android.R;

/**
 * Small dialog to write a reply: the addressee's photo and name, a text field filled with the
 * given text, a send button that hands the text to the listener.
 */
public class ReplyDialog extends Dialog implements View.OnClickListener {
	public interface Listener{
		public void send(String text);
	}
	
	private Listener listener;
	private EditText edit;

	public ReplyDialog(Context context, String text, String nameDat, final String photoURL) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply_dialog);
		// The soft keyboard is shown when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		((TextView)findViewById(R.id.reply_title)).setText(nameDat!=null ? context.getString(R.string.reply_to, nameDat) : context.getString(R.string.new_reply_title));
		edit=(EditText)findViewById(android.R.id.edit);
		edit.setText(text);
		// Puts the cursor after the prefilled text.
		edit.setSelection(edit.length());
		findViewById(R.id.reply_send_btn).setOnClickListener(this);
		findViewById(R.id.reply_close).setOnClickListener(this);
		final ImageView photo=(ImageView)findViewById(R.id.reply_photo);
		new Thread(new Runnable(){
			public void run(){
				final Bitmap bmp=ImageCache.get(photoURL);
				// A null bitmap leaves whatever the layout shows.
				if(bmp!=null)
					photo.post(new Runnable(){
						public void run(){
							photo.setImageBitmap(bmp);
						}
					});
			}
		}).start();
	}
	
	public ReplyDialog setListener(Listener l){
		listener=l;
		return this;
	}
	
	public void onClick(View v){
		// The close button skips the listener but still dismisses.
		if(v.getId()==R.id.reply_send_btn && listener!=null)
			listener.send(edit.getText().toString());
		dismiss();
	}
}
