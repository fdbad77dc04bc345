/*
 * Dialog click listener that starts LegacyDownloadActivity in a new task with val$url, using the
 * context reached through its prompt's this$0.
 */
package com.syvitix.android;

import android.content.DialogInterface;
import android.content.Intent;

class LegacyUpdates$2$2$1 implements DialogInterface.OnClickListener {

	final LegacyUpdates$2$2 prompt;

	LegacyUpdates$2$2$1(final LegacyUpdates$2$2 prompt) {
		this.prompt = prompt;
	}

	public void onClick(DialogInterface d, int w) {
		prompt.this$0.val$context.startActivity(new Intent(prompt.this$0.val$context, LegacyDownloadActivity.class).putExtra("url", prompt.val$url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
