/*
 * Adds an upload button to the current user's video list and carries out the upload. decorate
 * wraps the list view in a vertical layout whose button opens a system content picker under
 * request code PICK. The host activity must pass its onActivityResult arguments to result. On a
 * background thread, result reads the picked item's name and size, asks the platform API's
 * video.save for an upload address and checks it, then streams the file there with a POST and
 * reports the outcome on the UI thread.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class LegacyVideoPicker {
/**
 * Request code shared by the picker launch in decorate and the filter at the top of result; result
 * ignores any other code.
 */
static final int PICK = 19552;

public static View decorate(final Activity activity, View root, int owner, int type) {
    // Only the list of a user's videos gets the button.
    if (type != VideoListView.TYPE_USER)
        return root;
    // The upload button is offered only on the current user's own video list.
    int self;
    try {
        // Reads the static int field uid by reflection; if the class or field is missing or
        // unreadable, the list comes back unchanged instead of failing.
        self = Class.forName("com.syvitix.android.Global").getField("uid").getInt(null);
    } catch (Exception e) {
        return root;
    }
    // An owner of 0 counts as the current user, so both 0 and the user's own id get the button.
    if (owner != 0 && owner != self)
        return root;

    final LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    final Button button = new Button(activity);
    button.setText("Загрузить видео");
    button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            // CATEGORY_OPENABLE limits the picker to items that openInputStream can read later in
            // result.
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            try {
                activity.startActivityForResult(intent, PICK);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "Установите приложение для выбора видео", Toast.LENGTH_LONG).show();
            }
        }
    });
    layout.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    return layout;
}

public static void result(final Activity activity, int request, int result, final Intent data) {
    // Other request codes, cancelled picks and intents without a content Uri are dropped silently.
    if (request != PICK || result != Activity.RESULT_OK || data == null || data.getData() == null)
        return;

    final Uri uri = data.getData();
    Toast.makeText(activity, "Загрузка видео…", Toast.LENGTH_SHORT).show();
    new Thread(new Runnable() {
        public void run() {
            String message = "Ошибка загрузки видео";
            String title = "Видео";
            // -1 marks an unknown size; it passes the limit check below and is handed to the
            // entity as an unknown length.
            long size = -1;
            HttpPost post = null;
            InputStream input = null;
            try {
                Cursor cursor = activity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            if (!cursor.isNull(0))
                                title = cursor.getString(0);
                            if (!cursor.isNull(1))
                                size = cursor.getLong(1);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // 25 MiB is 26,214,400 bytes; a provider that reports no size skips this check.
                if (size > 25L * 1024 * 1024)
                    throw new IOException("Максимальный размер — 25 МиБ");

                JSONObject response = LegacyPlatformApi.call(activity, "video.save", "name", title);
                String url = response.getJSONObject("response").getString("upload_url");
                // The address must begin with the configured base URL plus /upload/video-, so the
                // file goes only to that server.
                boolean validUrl = url.startsWith(ServerConfig.getBaseUrl(activity) + "/upload/video-");
                // One server hands out upload addresses on a separate host.
                if (!validUrl && "https://main-node.example:8443".equals(ServerConfig.getBaseUrl(activity)))
                    validUrl = url.startsWith("https://media-node.example/upload/video-");
                if (!validUrl)
                    throw new IOException("Некорректный адрес загрузки");

                post = new HttpPost(url);
                // Redirects are not followed, so the POST cannot be moved to a host that failed
                // the address check.
                post.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
                input = activity.getContentResolver().openInputStream(uri);
                if (input == null)
                    throw new IOException("Файл недоступен");
                InputStreamEntity body = new InputStreamEntity(input, size);
                body.setContentType("video/mp4");
                post.setEntity(body);
                HttpResponse reply = LegacyHttpClient.createUpload(activity).execute(post);
                String text = EntityUtils.toString(reply.getEntity(), "UTF-8");
                JSONObject json = new JSONObject(text);
                // Success needs both status 200 and a positive video_id; a body that is not JSON
                // already threw in the constructor above and lands in the catch with the parser's
                // message.
                if (reply.getStatusLine().getStatusCode() != HttpStatus.SC_OK || json.optInt("video_id") <= 0)
                    throw new IOException(json.optString("detail", "Ошибка загрузки видео"));
                // A null message is the success signal read on the UI thread; exceptions without a
                // message keep the generic error text.
                message = null;
            } catch (Exception e) {
                if (e.getMessage() != null)
                    message = e.getMessage();
            } finally {
                // Aborting after the response is read releases the connection on success and
                // failure alike.
                if (post != null)
                    post.abort();
                if (input != null)
                    try { input.close(); } catch (IOException ignored) {}
            }

            final String result = message;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, result == null ? "Видео загружено" : result,
                            Toast.LENGTH_LONG).show();
                    if (result == null && !activity.isFinishing()) {
                        // On success the activity restarts with a copy of its own intent so the
                        // list reloads, and FLAG_ACTIVITY_FORWARD_RESULT passes any pending result
                        // target on to the new instance.
                        Intent intent = new Intent(activity.getIntent());
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            });
        }
    }, "VK-video-upload").start();
}
}
