package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Dialog offering the release described by info, with the download intent launched on confirm.
 */
class LegacyUpdates$1$1 implements Runnable {

	final LegacyUpdates$1 retry;
	final JSONObject info;
	final Intent download;

	LegacyUpdates$1$1(final LegacyUpdates$1 retry, JSONObject info, Intent download) {
		this.retry = retry;
		this.info = info;
		this.download = download;
	}

	public void run() {
		// A finishing activity cannot host a dialog, so nothing is shown.
		if(retry.activity.isFinishing()) return;
		new AlertDialog.Builder(retry.activity)
		.setTitle("VK Legacy "+info.optString("version_name"))
		.setMessage(info.optString("notes", "Доступно обновление"))
		.setPositiveButton("Скачать", new LegacyUpdates$1$1$1(this))
		.setNegativeButton("Позже", null)
		.show();
	}
}
