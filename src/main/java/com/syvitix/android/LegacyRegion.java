/*
 * Chooses between two fixed API routes by racing latency probes, remembers the choice, and reports
 * it on the settings screen. probe starts one thread per route. Each thread reports to result,
 * which drops results from older rounds by generation, records the time, and switches the route
 * when this one answered and the other is unknown, down or slower. preferred lets non-main threads
 * wait briefly for a first decision, and recovered forces the route on which a connection
 * succeeded. All shared state is guarded by the class monitor, and display copies it under that
 * lock before updating the serverHost summary.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class LegacyRegion {
    static final String HOME = "https://home-route.example";
    static final String USA = "https://west-route.example:8443";
    /**
     * Both sentinels are negative, so any time of zero or more means the route answered.
     */
    private static final long UNKNOWN = -2;
    private static final long DOWN = -1;

    private static long homeTime = UNKNOWN;
    private static long usTime = UNKNOWN;
    private static boolean known;
    private static volatile boolean useUs;
    private static boolean initialized;
    private static boolean running;
    private static long started;
    private static int generation;
    private static int finished;
    private static SharedPreferences memory;
    /**
     * A weak reference lets the settings activity be collected after it closes.
     */
    private static WeakReference<PreferenceActivity> screen = new WeakReference<PreferenceActivity>(null);

    private static String normalize(String value) {
        String s = value.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.replaceFirst("(?i)^https://", "").toLowerCase(Locale.US);
    }

    private static boolean automatic(String value) {
        String s = normalize(value);
        // An empty host or either built-in host counts as automatic; any other host turns off
        // probing and route switching.
        return s.length() == 0
                || s.equals("home-route.example") || s.equals("home-route.example:443")
                || s.equals("west-route.example") || s.equals("west-route.example:8443");
    }

    public static String select(String configured) {
        // An automatic setting always maps to HOME here, whichever route the probes chose.
        return automatic(configured) ? HOME : configured;
    }

    public static void settings(PreferenceActivity activity) {
        synchronized (LegacyRegion.class) { screen = new WeakReference<PreferenceActivity>(activity); }
        probe(activity);
        display();
    }

    private static void display() {
        final PreferenceActivity activity;
        synchronized (LegacyRegion.class) { activity = screen.get(); }
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            Preference p = activity.findPreference("serverHost");
            if (p == null) return;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String configured = sp.getString("serverHost", HOME);
            // A custom host shows only its address, with no latency figures.
            if (!automatic(configured)) { p.setSummary("Свой сервер: " + configured); return; }
            String route;
            String ru;
            String us;
            synchronized (LegacyRegion.class) {
                route = known ? "Автовыбор: " + (useUs ? "США" : LegacyHttpClient.lanVerified ? "Россия (локальная сеть)" : "Россия") : "Проверяем соединение";
                // When both probes failed, this overrides the auto-select label.
                if (homeTime == DOWN && usTime == DOWN) route = "Оба маршрута недоступны";
                ru = latency(homeTime);
                us = latency(usTime);
            }
            p.setSummary(route + " · Ответ API — Россия: " + ru + " · США: " + us);
        }});
    }

    private static String latency(long v) {
        return v == UNKNOWN ? "…" : v == DOWN ? "нет ответа" : v + " мс";
    }

    public static synchronized void probe(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Throttles restarts: a running round blocks new probes for 20 s, a round with both routes
        // down blocks them for 10 s, and any other round for 60 s.
        if (initialized && now - started < (running ? 20000 : (homeTime == DOWN && usTime == DOWN ? 10000 : 60000))) return;
        if (!automatic(PreferenceManager.getDefaultSharedPreferences(context).getString("serverHost", HOME))) return;
        final Context app = context.getApplicationContext();
        // The saved choice is loaded once; known is true only if a choice was saved earlier.
        if (memory == null) {
            memory = app.getSharedPreferences("region_route", Context.MODE_PRIVATE);
            known = memory.contains("us");
            useUs = memory.getBoolean("us", false);
        }
        initialized = true; running = true; finished = 0; started = now;
        homeTime = UNKNOWN; usTime = UNKNOWN;
        // Each thread keeps this round number, so results from rounds superseded by changed or
        // recovered are dropped.
        final int round = ++generation;
        for (int i = 0; i < 2; i++) {
            final boolean us = i == 1;
            new Thread(new Runnable() { public void run() {
                long time = DOWN;
                // A probe that throws counts as DOWN.
                try { time = LegacyHttpClient.probeRegion(app, us); } catch (Exception ignored) {}
                result(round, us, time);
            }}, "VK-route-probe").start();
        }
    }

    /**
     * Clearing initialized bypasses the throttle, and bumping generation drops results still in
     * flight.
     */
    static void changed(Context context) { synchronized (LegacyRegion.class) { initialized = false; generation++; } probe(context); }

    private static void result(int round, boolean us, long time) {
        boolean changed = false;
        synchronized (LegacyRegion.class) {
            if (round != generation) return;
            if (us) usTime = time; else homeTime = time;
            // running clears only after both probes of this round have reported.
            if (++finished == 2) running = false;
            // Example: home answers in 120 ms first and, with no known choice, is selected; USA
            // then answers in 80 ms and 80 < 120 switches to USA.
            long other = us ? homeTime : usTime;
            // Take this route if it answered and the other one is unknown, down or slower
            if (time >= 0 && (!known || other < 0 || time < other)) changed = set(us);
            // Wakes threads waiting in preferred.
            LegacyRegion.class.notifyAll();
            Log.i("vk-region", "home=" + homeTime + " aws=" + usTime + " selected=" + (known ? (useUs ? "AWS" : "home") : "pending"));
        }
        // Idle connections are expired outside the lock so new requests use the newly chosen
        // route.
        if (changed) LegacyHttpClient.expireIdleRoutes();
        display();
    }

    private static boolean set(boolean us) {
        // Reports a change only on the first decision or a flip, and writes the preference only
        // then.
        boolean changed = !known || us != useUs;
        known = true; useUs = us;
        if (changed && memory != null) memory.edit().putBoolean("us", us).apply();
        return changed;
    }

    static synchronized boolean preferred() {
        long deadline = SystemClock.elapsedRealtime() + 3500;
        // Waits up to 3.5 s for the first decision, never on the main thread; on timeout it
        // returns the saved or default value.
        while (!known && running && Looper.myLooper() != Looper.getMainLooper()) {
            long left = deadline - SystemClock.elapsedRealtime();
            if (left <= 0) break;
            // Restores the interrupt flag and returns without a decision.
            try { LegacyRegion.class.wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        return useUs;
    }

    /**
     * Callers read this before connecting and pass it to recovered so that a stale success is
     * ignored.
     */
    static synchronized int epoch() { return generation; }

    static void recovered(int round, boolean us) {
        synchronized (LegacyRegion.class) {
            if (round != generation) return;
            // Bumping generation drops in-flight probe results, and resetting started restarts the
            // throttle window from now.
            generation++; running = false; started = SystemClock.elapsedRealtime();
            // Marks the other route down and, if this route was marked down, resets it to unknown.
            if (us) homeTime = DOWN; else usTime = DOWN;
            if (us && usTime == DOWN) usTime = UNKNOWN;
            if (!us && homeTime == DOWN) homeTime = UNKNOWN;
            set(us); LegacyRegion.class.notifyAll();
            Log.i("vk-region", "Connection recovered via " + (us ? "AWS" : "home"));
        }
        LegacyHttpClient.expireIdleRoutes(); display();
    }
}
