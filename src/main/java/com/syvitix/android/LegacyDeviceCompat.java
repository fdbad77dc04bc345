/*
 * Adapts Android version differences for an activity: preferences opens a preference file with the
 * world-access mode bits cleared, microphone checks and requests audio recording permission, and
 * background schedules a deferred main-thread check that asks for at most one missing call-related
 * setting per run. Methods from later API levels are reached through reflection and are gated on
 * SDK_INT. Reflection failures are logged, not thrown. background keeps its per-prompt timestamps
 * in the call_permissions preference file.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class LegacyDeviceCompat {
    /**
     * A null name is replaced by the literal string "null". The mask clears only the two world
     * bits and keeps any others. For example, mode 1 (world readable) becomes 0 (private).
     */
    public static SharedPreferences preferences(
            Context context, String name, int mode) {
        String safeName = name == null ? "null" : name;
        // World-readable and world-writeable modes are always stripped.
        return context.getSharedPreferences(
                safeName, mode & ~(Context.MODE_WORLD_READABLE |
                Context.MODE_WORLD_WRITEABLE));
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and true when recording
     * is already granted. Otherwise it starts a runtime request with request code 940 and returns
     * false, so the caller learns the answer only through the activity's permission result
     * callback. Any reflection failure also yields false.
     */
    public static boolean microphone(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            int state = (Integer) Context.class
                    .getMethod("checkSelfPermission", String.class)
                    .invoke(activity, "android.permission.RECORD_AUDIO");
            if (state == PackageManager.PERMISSION_GRANTED) return true;
            Activity.class.getMethod("requestPermissions",
                    String[].class, int.class).invoke(activity,
                    new String[] {"android.permission.RECORD_AUDIO"}, 940);
        } catch (Exception x) {
            Log.w("vk-permissions", "Microphone permission unavailable", x);
        }
        return false;
    }

    public static void background(final Activity activity) {
        // Запрос показывается только после того, как окно получило фокус.
        if (Build.VERSION.SDK_INT < 23) return;
        // The first check runs 1.5 s after the call, and the method returns at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            // The same runnable instance is reposted, so this count persists across retries.
            int attempts;

            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (!activity.hasWindowFocus()) {
                    // While there is no focus, the runnable reposts itself every 1.5 s. The
                    // counter stops it after the 60th unfocused run, about 90 s after the call.
                    if (++attempts < 60) new Handler(Looper.getMainLooper())
                            .postDelayed(this, 1500);
                    return;
                }
                try {
                    String kind = "";
                    String message = "";
                    Intent settings = null;
                    // Items are checked in priority order: notifications from API 24, full-screen
                    // call display from API 34, then the battery optimization exemption.
                    // Short-circuiting keeps each reflective call from running below its gated
                    // level. If nothing is missing, settings stays null and the run ends without a
                    // dialog.
                    Object notifications = activity
                            .getSystemService("notification");
                    if (Build.VERSION.SDK_INT >= 24 && !((Boolean)
                            notifications.getClass()
                            .getMethod("areNotificationsEnabled")
                            .invoke(notifications)).booleanValue()) {
                        kind = "notifications";
                        message = "Разрешите уведомления VK Legacy, чтобы видеть"
                                + " входящие звонки.";
                        settings = new Intent(
                                "android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE",
                                        activity.getPackageName());
                    } else if (Build.VERSION.SDK_INT >= 34 && !((Boolean)
                            notifications.getClass()
                            .getMethod("canUseFullScreenIntent")
                            .invoke(notifications)).booleanValue()) {
                        kind = "call_screen";
                        message = "Разрешите показ входящих звонков"
                                + " поверх заблокированного экрана.";
                        settings = new Intent(
                                "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                                Uri.parse("package:" + activity.getPackageName()));
                    } else {
                        // Also reached on API 23, where neither gated condition applies, so there
                        // this is the only check.
                        Object power = activity.getSystemService("power");
                        if (!((Boolean) power.getClass()
                                .getMethod("isIgnoringBatteryOptimizations",
                                        String.class).invoke(power,
                                        activity.getPackageName()))
                                .booleanValue()) {
                            kind = "background";
                            message = "Чтобы принимать звонки с выключенным"
                                    + " экраном, разрешите VK Legacy работать в"
                                    + " фоне. Android покажет системный запрос.";
                            settings = new Intent(
                                    "android.settings"
                                            + ".REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                    Uri.parse("package:" + activity.getPackageName()));
                        }
                    }
                    // Каждый вид запроса показывается не чаще раза в сутки.
                    final Intent target = settings;
                    if (target == null) return;
                    SharedPreferences preferences = activity.getSharedPreferences(
                            "call_permissions", 0);
                    long now = System.currentTimeMillis();
                    // kind is the preference key, so each prompt has its own timer. A missing key
                    // reads as 0, so the first prompt always passes. For example, a prompt shown
                    // at time T is skipped at T+23h, because the difference is under 86,400,000
                    // ms.
                    if (now - preferences.getLong(kind, 0) < 24L * 60 * 60 * 1000)
                        return;
                    // The timestamp is stored before the dialog appears, so choosing the negative
                    // button still counts as shown for the day.
                    preferences.edit().putLong(kind, now).commit();
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle("Входящие звонки")
                            .setMessage(message)
                            .setPositiveButton("Разрешить",
                                    new DialogInterface.OnClickListener() {
                                        @Override public void onClick(
                                                DialogInterface dialog, int which) {
                                            // If the specific settings screen cannot be started,
                                            // the app details screen for this package opens
                                            // instead.
                                            try { activity.startActivity(target); }
                                            catch (Exception ignored) {
                                                activity.startActivity(new Intent(
                                                        "android.settings"
                                                                + ".APPLICATION_DETAILS_SETTINGS",
                                                        Uri.parse("package:"
                                                                + activity.getPackageName())));
                                            }
                                        }
                                    })
                            .setNegativeButton("Позже", null).show();
                } catch (Exception ignored) {
                    // The run is not rescheduled after a failure.
                    Log.w("vk-permissions", "Background permission check deferred");
                }
            }
        }, 1500);
    }
}
