/*
 * Shows the status passed in and lets the user change it when allowed. The options button sends
 * the text with status.set, and only a successful request closes the screen and hands the text
 * back.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Edits the own status, given in "status". With "can_edit" false the text is only shown. On
 * success the new text goes back to the caller as "status" with RESULT_OK.
 */
public class StatusActivity extends CustomTitleActivity {
	private EditText edit;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setTitle(R.string.new_status);
		setContentView(R.layout.update_status);
		edit=(EditText)findViewById(R.id.status_text_edit);
		String status=getIntent().getStringExtra("status");
		// A missing extra shows an empty field.
		edit.setText(status==null ? "" : status);
		edit.setSelection(edit.getText().length());
		boolean canEdit=getIntent().getBooleanExtra("can_edit", false);
		edit.setEnabled(canEdit);
		// Hiding the button when editing is not allowed leaves no way to call save.
		findViewById(R.id.status_options_btn).setVisibility(canEdit ? View.VISIBLE : View.GONE);
		findViewById(R.id.status_options_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				save();
			}
		});
	}

	private void save(){
		// Captured once, so the result carries exactly the text that was sent.
		final String text=edit.getText().toString();
		new APIRequest("status.set").param("text", text).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				Toast.makeText(StatusActivity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
				Intent result=new Intent();
				result.putExtra("status", text);
				setResult(RESULT_OK, result);
				finish();
			}
			// On failure only a toast appears, and the screen stays open for another try.
			public void fail(int ecode, String emsg){
				Toast.makeText(StatusActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
