/*
 * Starts an activity to pick one image, and the result goes to the caller's onActivityResult under
 * requestCode.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Toast;

/** Cross-version photo picker. */
public final class LegacyPhotoPicker {
	public static void pick(Activity activity, int requestCode) {
		try {
			Intent request = new Intent(Intent.ACTION_GET_CONTENT);
			request.setType("image/*");
			request.addCategory(Intent.CATEGORY_OPENABLE);
			activity.startActivityForResult(request, requestCode);
		} catch (ActivityNotFoundException | SecurityException ignored) {
			// If no app handles the content request, or the request is refused, the media store's
			// image picker is tried instead.
			try {
				Intent request = new Intent(Intent.ACTION_PICK);
				request.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				activity.startActivityForResult(request, requestCode);
			} catch (ActivityNotFoundException | SecurityException ignored2) {
				// With neither picker available, only a toast is shown and no result comes back.
				Toast.makeText(activity,
						"Не найдено приложение для выбора фото. Установите галерею или файловый менеджер.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
