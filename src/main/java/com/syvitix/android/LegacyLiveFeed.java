/*
 * Polls the news feed while a NewsView is on screen. resume attaches a Watch that first runs after
 * 3 seconds and then every 30 seconds. Each run fetches and parses the feed on a worker thread,
 * then posts the result to the UI thread. There, apply swaps in edited posts, drops deleted ones
 * and keeps the scroll anchor. New posts are held behind a badge until it is tapped. pause
 * detaches the Watch and its badge; the WeakHashMap lets an entry go once its view is
 * garbage-collected.
 */
package com.syvitix.android;

import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LegacyLiveFeed {
    private static final WeakHashMap<View, Watch> watches = new WeakHashMap<View, Watch>();

    public static void resume(View view) {
        if (!view.getClass().getName().equals("com.syvitix.android.NewsView")) return;
        // Stopping any existing Watch first means repeated resume calls never leave two pollers on
        // one view.
        pause(view);
        try {
            // No polling while comments are displayed; a reflection failure also aborts.
            if ((Boolean) get(view, "displayComments")) return;
        } catch (Exception ignored) { return; }
        Watch watch = new Watch((FrameLayout) view);
        watches.put(view, watch);
        view.postDelayed(watch, 3000L);
    }

    public static void pause(View view) {
        Watch watch = watches.remove(view);
        if (watch != null) {
            // Clearing active stops a queued run, and a worker already in flight, from applying
            // results.
            watch.active = false;
            view.removeCallbacks(watch);
            // The badge belongs to the feed layout, so it is removed there.
            if (watch.badge != null) watch.feed.removeView(watch.badge);
        }
    }

    /**
     * Unlike getField, this walks up the superclasses to find private or inherited fields.
     */
    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    /**
     * The key is owner:post only, so the same post keeps its key when its content changes.
     */
    private static String key(Object news) throws Exception {
        return news.getClass().getField("ownerID").getInt(news) + ":" + news.getClass().getField("postID").getInt(news);
    }

    private static final class Watch implements Runnable {
        final FrameLayout feed;
        /**
         * busy is set and cleared only on the UI thread, which limits each Watch to one fetch at a
         * time.
         */
        boolean active = true, busy;
        /**
         * Keys of the page fetched on the previous run, used to tell deleted posts from ones that
         * scrolled past the page.
         */
        HashSet<String> previous = new HashSet<String>();
        String lastFingerprint = "";
        Button badge;
        Object[] pending;
        JSONObject pendingResponse;

        Watch(FrameLayout feed) { this.feed = feed; }

        public void run() {
            if (!active) return;
            // The next run is scheduled before the checks, so a skipped run still keeps polling
            // alive.
            feed.postDelayed(this, 30000L);
            try {
                // Skips while hidden, detached from a window, or while the feed itself is loading.
                if (busy || !feed.isShown() || feed.getWindowToken() == null || (Boolean) get(feed, "dataLoading")) return;
            } catch (Exception ignored) { return; }
            busy = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final JSONObject response = LegacyPlatformApi.call(feed.getContext(), "newsfeed.get", "count", "20");
                        final Object[][] parsed = new Object[1][];
                        Class<?> parserClass = Class.forName("com.syvitix.android.api.NewsfeedGet");
                        Class<?> callbackClass = Class.forName("com.syvitix.android.api.NewsfeedGet$Callback");
                        Object parser = parserClass.getConstructor(int.class, int.class).newInstance(0, 20);
                        Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[] { callbackClass }, new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getName().equals("success")) parsed[0] = (Object[]) args[0];
                                return null;
                            }
                        });
                        parserClass.getMethod("setCallback", callbackClass).invoke(parser, callback);
                        parserClass.getMethod("parse", JSONObject.class).invoke(parser, response);
                        if (parsed[0] == null) throw new Exception("Native feed parser failed");
                        feed.post(new Runnable() {
                            public void run() {
                                try {
                                    // State is checked again because the view may have been
                                    // paused, detached or started loading during the request.
                                    if (active && feed.getWindowToken() != null && !(Boolean) get(feed, "dataLoading")) apply(parsed[0], response);
                                } catch (Exception e) { Log.w("vk-livefeed", "Quiet update deferred"); }
                                finally { busy = false; }
                            }
                        });
                    } catch (Exception ignored) {
                        // On any fetch or parse failure, busy is cleared on the UI thread so the
                        // next run can try again.
                        feed.post(new Runnable() { public void run() { busy = false; } });
                    }
                }
            }, "MeldaTiaLiveFeed").start();
        }

        void apply(Object[] fresh, JSONObject response) throws Exception {
            View progress = (View) get(feed, "bigProgress");
            progress.clearAnimation(); progress.setVisibility(View.GONE);
            JSONObject body = response.getJSONObject("response");
            JSONArray profiles = body.optJSONArray("profiles");
            JSONArray visibleProfiles = new JSONArray();
            if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.getJSONObject(i); JSONArray a = new JSONArray();
                a.put(p.optInt("uid")); a.put(p.optString("first_name"));
                a.put(p.optString("last_name")); a.put(p.optString("photo_rec"));
                visibleProfiles.put(a);
            }
            // The fingerprint covers the items and the profile fields shown; only when it differs
            // are loaded posts replaced by their fresh copies.
            String fingerprint = body.getJSONArray("items").toString() + visibleProfiles.toString();
            boolean changed = !fingerprint.equals(lastFingerprint);

            Vector news = (Vector) get(feed, "news");
            HashMap<String, Object> byKey = new HashMap<String, Object>();
            HashSet<String> loaded = new HashSet<String>();
            for (Object item : news) loaded.add(key(item));
            // minTime is the date of the oldest post in the fresh page; post IDs are counted per owner.
            int minTime = Integer.MAX_VALUE, added = 0;
            for (Object item : fresh) {
                String itemKey = key(item); byKey.put(itemKey, item);
                minTime = Math.min(minTime, item.getClass().getField("time_l").getInt(item));
                // added counts fresh posts not yet in the loaded list; they go to the badge, not
                // into the list.
                if (!loaded.contains(itemKey)) added++;
            }
            ListView list = (ListView) get(feed, "list");
            int selection = list.getFirstVisiblePosition();
            // Keeps the anchor: the pixel offset of the first visible row and the key of its post,
            // with header rows subtracted from the index.
            int top = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
            int topDataIndex = selection - list.getHeaderViewsCount();
            String topKey = topDataIndex >= 0 && topDataIndex < news.size() ? key(news.get(topDataIndex)) : null;
            boolean visuallyChanged = false;
            // Walking backwards keeps the unvisited indexes valid after a removal.
            for (int i = news.size() - 1; i >= 0; i--) {
                String current = key(news.get(i));
                Object updated = byKey.get(current);
                if (updated != null) {
                    if (changed) { news.set(i, updated); visuallyChanged = true; }
                    continue;
                }
                // A post is removed when the fresh page is empty, or when it was in the previous
                // page and is not older than the oldest fresh post. Example: fresh dates 12:00..11:00;
                // a missing post of 11:30 is removed, while one of 10:00 only slid out of the page.
                if (fresh.length == 0 || (previous.contains(current) &&
                        news.get(i).getClass().getField("time_l").getInt(news.get(i)) >= minTime)) {
                    news.remove(i); visuallyChanged = true;
                }
            }
            // Saved for the next run's deletion check.
            previous = new HashSet<String>(byKey.keySet());
            if (visuallyChanged) redraw(list, news, topKey, selection, top);

            if (added > 0) {
                // The latest fresh page replaces any earlier pending one, so a tap always merges
                // the newest data.
                pending = fresh; pendingResponse = response;
                if (badge == null) {
                    badge = new Button(feed.getContext()); badge.setId(0x7E040010);
                    badge.setTextSize(13); badge.setTextColor(0xFF294D73);
                    badge.setBackgroundResource(R.drawable.grey_btn);
                    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-2, -2, 49);
                    layout.topMargin = 4; feed.addView(badge, layout);
                    badge.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        try {
                            Vector merged = new Vector(); HashSet<String> keys = new HashSet<String>();
                            for (Object item : pending) { merged.add(item); keys.add(key(item)); }
                            // The fresh page comes first, followed by loaded posts not in it, in
                            // their order. Example: pending [C, B] and loaded [B, A] merge to [C,
                            // B, A].
                            for (Object item : news) if (keys.add(key(item))) merged.add(item);
                            news.clear(); news.addAll(merged);
                            // The feed's last update time is set in Unix seconds, cast to int.
                            field(feed, "lastUpdateTime").setInt(feed, (int)(System.currentTimeMillis()/1000));
                            // A null anchor with selection 0 and offset 0 scrolls the list to the
                            // top.
                            redraw((ListView) get(feed, "list"), news, null, 0, 0);
                            feed.removeView(badge); badge = null; pending = null;
                        } catch (Exception e) { Log.w("vk-livefeed", "New posts could not be applied"); }
                    }});
                }
                // The count is refreshed on every run that finds new posts, and the badge is kept
                // above the list.
                badge.setText("Новые записи: " + added); badge.bringToFront();
            } else if (badge != null) { feed.removeView(badge); badge = null; pending = null; }

            ((TextView) get(feed, "noNewsView")).setVisibility(news.isEmpty() && added == 0 ? View.VISIBLE : View.GONE);
            // Stored only after apply completes, so an exception leaves the old fingerprint and
            // the next run sees a change.
            lastFingerprint = fingerprint;
        }

        void redraw(ListView list, Vector news, String topKey, int selection, int top) throws Exception {
            ListAdapter adapter = list.getAdapter();
            // A list with header views wraps its adapter; it is unwrapped to reach the BaseAdapter
            // to notify.
            if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
            Object loader = get(feed, "imgLoader");
            // Reloads images for the visible range, asking for at least 4 rows.
            loader.getClass().getMethod("load", int.class, int.class)
                .invoke(loader, (Integer) get(feed, "viStart"), Math.max(4, (Integer) get(feed, "viCount")));
            if (topKey != null) {
                // The list position is the anchor post's new index plus header rows; if the post
                // is gone, the old position is kept.
                for (int i = 0; i < news.size(); i++) if (topKey.equals(key(news.get(i)))) { selection = i + list.getHeaderViewsCount(); break; }
            }
            list.setSelectionFromTop(selection, top);
        }
    }
}
