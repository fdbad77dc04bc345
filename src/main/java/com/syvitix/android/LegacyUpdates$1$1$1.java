package com.syvitix.android;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Download button handler for the LegacyUpdates$1$1 prompt.
 */
class LegacyUpdates$1$1$1 implements DialogInterface.OnClickListener {

	final LegacyUpdates$1$1 prompt;

	LegacyUpdates$1$1$1(final LegacyUpdates$1$1 prompt) {
		this.prompt = prompt;
	}

	public void onClick(DialogInterface d, int w) {
		// Launch failures are reported to the user with a short message.
		try {prompt.retry.context.startActivity(prompt.download);} catch(Exception x) {Toast.makeText(prompt.retry.context, "Не удалось начать загрузку", Toast.LENGTH_LONG).show();}
	}
}
