/*
 * Runs the update check on resume and for background callers. A worker thread fetches the
 * channel's release policy and hands it first to LegacyRequiredUpdate. It may then show the
 * installed build's release notes, or else offer a newer optional release. Activity callers get a
 * dialog or LegacyReleaseActivity, and callers without one get a notification. The static checking
 * flag, guarded by the class lock, allows one check at a time.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class LegacyUpdates {

    /**
     * Set by check() and cleared in the worker's finally; both sides hold the LegacyUpdates.class
     * lock.
     */
    private static boolean checking;

    public static void resume(Activity activity) {
        LegacyNotifications.initialize(activity);
        // A stored required-update policy that still applies shows its screen and skips every
        // later step, including the background service kick.
        if (LegacyRequiredUpdate.cached(activity)) return;
        check(activity, activity);
        LegacyBackgroundService.kick(activity);
        LegacyDeviceCompat.background(activity);
    }

    /**
     * The body is read before the status is checked, so the entity is consumed on every path;
     * failures abort the request and rethrow.
     */
    private static JSONObject fetch(Context context, String path) throws Exception {
        final HttpGet request = new HttpGet(ServerConfig.getBaseUrl(context) + path);
        try {
            final HttpResponse response = LegacyHttpClient.createCallControl(context).execute(request);
            final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) throw new Exception("Update request failed");
            return new JSONObject(body);
        } catch (Exception failure) {
            request.abort();
            throw failure;
        }
    }

    public static synchronized void check(final Context context, final Activity activity) {
        if (checking) {
            // A check without an Activity is dropped; one with an Activity is retried after 1500
            // ms and may be deferred again.
            if (activity != null) new Handler(Looper.getMainLooper()).postDelayed(new Retry(activity, context), 1500);
            return;
        }
        checking = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String channel = LegacyBackgroundService.test(context) ? "test" : "public";
                    final JSONObject update = fetch(context, "/app/update?channel=" + channel);
                    final int installed = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode;
                    // A required update ends this check, so no notes or optional offer follow.
                    if (LegacyRequiredUpdate.require(context, update)) return;
                    final SharedPreferences changes = context.getSharedPreferences("installed_release_notes", Context.MODE_PRIVATE);
                    if (activity != null && changes.getInt("seen", 0) != installed) {
                        JSONObject notes;
                        try {
                            // Reuses this response when it describes the installed build;
                            // otherwise asks for that version's notes, treating a failed fetch as
                            // none.
                            notes = update.optInt("version_code") == installed ? update : fetch(context, "/app/update?channel=" + channel + "&version=" + installed);
                        } catch (Exception failure) {
                            notes = null;
                        }
                        if (notes != null && notes.optInt("version_code") == installed && notes.optString("notes").trim().length() > 0) {
                            final JSONObject current = notes;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (activity.isFinishing()) return;
                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setTitle("Что нового в VK Legacy " + current.optString("version_name"))
                                            .setMessage(current.optString("notes"))
                                            .setPositiveButton("Понятно", null)
                                            .create();
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dismissed) {
                                            // "seen" is written only on dismissal, so the notes
                                            // reappear on later checks until dismissed.
                                            changes.edit().putInt("seen", installed).commit();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            // Showing notes ends this check; any newer-release offer waits for the
                            // next one.
                            return;
                        }
                    }
                    final int releaseCode = update.optInt("version_code");
                    final String releaseUrl = update.optString("url");
                    // optInt gives 0 for a missing version_code, which never exceeds the installed
                    // code.
                    if (!update.optBoolean("enabled") || releaseCode <= installed || !releaseUrl.startsWith("https://")) return;
                    final SharedPreferences prefs = context.getSharedPreferences(
                            activity == null ? "release_notifications" : "release_dialogs", Context.MODE_PRIVATE);
                    final long now = System.currentTimeMillis();
                    // Example: version 131 shown, then checked 5 hours later, is skipped as under
                    // 86,400,000 ms; a different version shows at once.
                    if (prefs.getInt("version", 0) == releaseCode && now - prefs.getLong("shown", 0) < 24L * 60L * 60L * 1000L) return;
                    if (activity == null) {
                        final Intent screen = new Intent(context, LegacyReleaseActivity.class)
                                .putExtra("policy", update.toString());
                        Notification notification = new Notification(
                                R.drawable.ic_stat_notify,
                                "Новая версия VK Legacy",
                                now);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        LegacyNotifications.info(notification, context,
                                "VK Legacy " + update.optString("version_name"),
                                "Посмотреть изменения и скачать обновление",
                                PendingIntent.getActivity(context, 92, screen, LegacyNotifications.pendingFlags()));
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Request code and notification id 92 are shared, so a new notice replaces
                        // the earlier one.
                        LegacyNotifications.notify(manager, 92, notification);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (activity.isFinishing()) return;
                                LegacyUpdateSources.open(activity, update);
                            }
                        });
                    }
                    // Recorded once the notice is posted or the screen is queued, even if the
                    // activity finishes before it runs.
                    prefs.edit().putInt("version", releaseCode).putLong("shown", now).commit();
                } catch (Exception ignored) {
                    Log.w("vk-updates", "Update check deferred");
                } finally {
                    // Takes the same class lock that the static synchronized check() holds, so the
                    // next caller sees the cleared flag.
                    synchronized (LegacyUpdates.class) {
                        checking = false;
                    }
                }
            }
        }, "VKUpdates").start();
    }

    // Retries the update check while a previous one is still running.
    static final class Retry implements Runnable {

        final Activity activity;
        final Context context;

        Retry(Activity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        public void run() {
            // Skips the retry once the activity is finishing.
            if (!activity.isFinishing()) LegacyUpdates.check(context, activity);
        }
    }

    /**
     * Shows the release's version and notes, with a default message when notes are absent, in a
     * dialog hosted by the retry's activity; the negative button just closes it.
     */
    static final class ReleasePrompt implements Runnable {

        final Retry retry;
        final JSONObject info;
        final Intent download;

        ReleasePrompt(final Retry retry, JSONObject info, Intent download) {
            this.retry = retry;
            this.info = info;
            this.download = download;
        }

        public void run() {
            if(retry.activity.isFinishing()) return;
            new AlertDialog.Builder(retry.activity)
            .setTitle("VK Legacy "+info.optString("version_name"))
            .setMessage(info.optString("notes", "Доступно обновление"))
            .setPositiveButton("Скачать", new DownloadButton(this))
            .setNegativeButton("Позже", null)
            .show();
        }
    }

    /**
     * Download button handler for ReleasePrompt.
     */
    static final class DownloadButton implements DialogInterface.OnClickListener {

        final ReleasePrompt prompt;

        DownloadButton(final ReleasePrompt prompt) {
            this.prompt = prompt;
        }

        public void onClick(DialogInterface d, int w) {
            // Launch failures are reported to the user with a short message.
            try {prompt.retry.context.startActivity(prompt.download);} catch(Exception x) {Toast.makeText(prompt.retry.context, "Не удалось начать загрузку", Toast.LENGTH_LONG).show();}
        }
    }
}
