package com.syvitix.android;

import android.app.Activity;
import android.content.Context;

// Retries the update check while a previous one is still running.
class LegacyUpdates$1 implements Runnable {

	final Activity activity;
	final Context context;

	LegacyUpdates$1(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	/**
	 * Skips the retry once the activity is finishing, so no check is tied to a closed screen.
	 */
	public void run() {
		if (!activity.isFinishing()) LegacyUpdates.check(context, activity);
	}
}
