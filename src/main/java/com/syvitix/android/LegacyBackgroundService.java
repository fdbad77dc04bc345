package com.syvitix.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Foreground service (notification 90 on "legacy_delivery") for the work done while the app is not
 * on screen: the feed cache refresh and the update check. It stops itself once logged out.
 */
public final class LegacyBackgroundService extends Service implements Runnable {
    private static final long TICK = 3000, UPDATE_EVERY = 60 * 60 * 1000L;
    private static Boolean testChannel;
    private volatile boolean running;
    private Thread worker;

    /**
     * The update channel: true ("test") for a build whose version name says "test", false
     * ("public") otherwise or when it cannot be read. Read once per process.
     */
    public static boolean test(Context context) {
        if (testChannel == null) {
            try {
                String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                testChannel = name != null && name.toLowerCase(Locale.US).contains("test");
            } catch (Exception e) {
                return false;
            }
        }
        return testChannel;
    }

    private static boolean loggedIn(Context context) {
        return LegacyDeviceCompat.preferences(context, null, Context.MODE_PRIVATE).contains("sid");
    }

    /**
     * (Re)starts the service while logged in with live notifications on, and stops it otherwise.
     */
    public static void kick(Context context) {
        try {
            Intent service = new Intent(context, LegacyBackgroundService.class);
            if (!loggedIn(context) || !LegacyRealtimeHooks.backgroundLive(context)) context.stopService(service);
            else if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
            else context.startService(service);
        } catch (Exception e) {
            Log.w("vk-background", "Background service not started");
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification notice = new Notification(R.drawable.ic_stat_notify, null, System.currentTimeMillis());
            notice.flags |= Notification.FLAG_ONGOING_EVENT;
            LegacyNotifications.remember(notice, this, getString(R.string.app_name), "Фоновое подключение", PendingIntent.getActivity(this, 90,
                    new Intent(this, MainActivity.class), LegacyNotifications.pendingFlags()), "legacy_delivery");
            startForeground(90, LegacyNotifications.complete(notice, 90));
        } catch (Exception e) {
            Log.w("vk-background", "Foreground notice unavailable");
        }
        if (worker == null) {
            running = true;
            worker = new Thread(this, "VKBackground");
            worker.start();
        }
        return START_STICKY;
    }

    /**
     * Both jobs run at start, then the feed every MainActivity.updateInterval and the update check
     * every hour.
     */
    public void run() {
        long feed = 0, update = 0;
        while (running) {
            if (!loggedIn(this)) {
                stopSelf();
                return;
            }
            // Incoming calls are polled on every tick.
            try {
                LegacyCallsActivity.checkIncoming(this);
            } catch (Exception e) {
                Log.w("vk-background", "Call poll deferred");
            }
            long now = SystemClock.elapsedRealtime();
            if (feed == 0 || now - feed >= MainActivity.updateInterval) {
                feed = now;
                try {
                    LegacyFeedCache.sync(this);
                } catch (Exception e) {
                    Log.w("vk-background", "Feed sync deferred");
                }
            }
            if (update == 0 || now - update >= UPDATE_EVERY) {
                update = now;
                LegacyUpdates.check(this, null);
            }
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void onDestroy() {
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
