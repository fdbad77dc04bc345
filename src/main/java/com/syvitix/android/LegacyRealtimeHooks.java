/*
 * Forwards friend-request counters into app state and a status-bar notification. initialize and
 * event write the friends count into LongPollService's static numFriendRequests by reflection.
 * event handles only updates whose first element is 80. On the main thread it then updates
 * MainActivity's tab badge and cancels notification 81 when the count is zero; otherwise, for
 * incoming requests, it posts that notification. normalizeParams filters tab-separated items, and
 * backgroundLive reads a preference that defaults to true.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LegacyRealtimeHooks {
    /**
     * Elapsed-realtime time of the last notification that was allowed sound and vibration; it is
     * only read and written on the main thread.
     */
    private static long lastFriendAlert;
    private static Class<?> cls(String name) throws Exception {
        return Class.forName("com.syvitix.android." + name);
    }

    public static String normalizeParams(String params) {
        // Null or blank input gives null rather than an empty string.
        if (params == null || params.trim().length() == 0) return null;
        StringBuilder clean = new StringBuilder();
        for (String item : params.split("\t")) {
            // Keeps an item only if it has at least 3 characters and a space at index 2 or later;
            // "a b" is dropped (space at index 1) and "ab c" is kept.
            if (item.length() < 3 || item.substring(1).indexOf(' ') < 1) continue;
            if (clean.length() > 0) clean.append('\t');
            clean.append(item);
        }
        // If no item survives, the result is null.
        return clean.length() == 0 ? null : clean.toString();
    }

    public static boolean backgroundLive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("legacyLiveNotifications", true);
    }

    public static void initialize(Context context, JSONObject counters) {
        try {
            Field field = cls("LongPollService").getDeclaredField("numFriendRequests");
            field.setAccessible(true);
            field.setInt(null, counters.optInt("friends"));
            // A zero count also clears notification 81, the same id event uses.
            if (counters.optInt("friends") == 0) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(81);
            }
        } catch (Exception ignored) {
            Log.w("vk-realtime", "Initial request counter unavailable");
        }
    }

    public static void event(final Context context, JSONArray update) {
        try {
            // Only event code 80 is handled; every other update returns without effect.
            if (update.optInt(0) != 80) return;
            // getJSONObject throws when element 1 is missing or not an object, which lands in the
            // outer catch and logs the event as invalid.
            final JSONObject counters = update.getJSONObject(1);
            update.optInt(2);
            // Defaults the sender name when element 3 is absent.
            final String name = update.optString(3, "Пользователь");
            final boolean incoming = update.optInt(4) == 1;
            Field field = cls("LongPollService").getDeclaredField("numFriendRequests");
            field.setAccessible(true);
            // The static counter is set on the calling thread, before the UI work is queued.
            field.setInt(null, counters.optInt("friends"));
            // Badge and notification work is posted to the main looper because it touches the
            // activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        // With no live MainActivity instance, the badge update is skipped but the
                        // notification logic still runs.
                        Object current = cls("MainActivity").getField("lastInstance").get(null);
                        if (current != null) {
                            current.getClass()
                                    .getMethod("setTabBadge", int.class, int.class)
                                    .invoke(current, 4, counters.optInt("friends"));
                        }
                        NotificationManager nm = (NotificationManager)
                                context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (counters.optInt("friends") == 0) {
                            nm.cancel(81);
                            return;
                        }
                        // Non-incoming updates only refresh the badge and never post a
                        // notification.
                        if (!incoming) return;
                        Intent i = new Intent();
                        i.setClassName(context.getPackageName(),
                                "com.syvitix.android.FriendRequestsActivity");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Request code 81 matches the notification id, so repeated alerts reuse
                        // one PendingIntent slot.
                        PendingIntent p = PendingIntent.getActivity(context, 81, i,
                                LegacyNotifications.pendingFlags());
                        Notification n = new Notification(R.drawable.ic_stat_notify,
                                name + ": заявка в друзья", System.currentTimeMillis());
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        n.number = counters.optInt("friends");
                        LegacyNotifications.info(n, context, "Заявка в друзья",
                                name + " хочет добавить вас в друзья", p);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        long now = SystemClock.elapsedRealtime();
                        // Throttles sound and vibration to once per 3000 ms; for events at 0 s and
                        // 1 s, only the first one sounds or vibrates.
                        if (now - lastFriendAlert > 3000) {
                            if (prefs.getBoolean("notifySound", true))
                                n.sound = Uri.parse(prefs.getString("notifyRingtone",
                                        "content://settings/system/notification_sound"));
                            if (prefs.getBoolean("notifyVibrate", true))
                                n.defaults |= Notification.DEFAULT_VIBRATE;
                            lastFriendAlert = now;
                        }
                        // The LED flag is outside the throttle, so every posted notification may
                        // use lights.
                        if (prefs.getBoolean("notifyLED", true))
                            n.defaults |= Notification.DEFAULT_LIGHTS;
                        LegacyNotifications.notify(nm, 81, n);
                    } catch (Exception e) {
                        Log.w("vk-realtime", "Friend notification unavailable: "
                                + e.getClass().getSimpleName());
                    }
                }
            });
        } catch (Exception ignored) {
            Log.w("vk-realtime", "Invalid event ignored");
        }
    }
}
