/*
 * Caches wall-post view counts and shows them next to post dates. read and open store counts
 * through remember into one static access-ordered map keyed "owner_id". label appends a cached
 * count to a date string. open records a view on a background thread, caches the count the server
 * returns, and appends a text line to the post header on the UI thread. remember and label are
 * synchronized on the class, so the map is only touched under that lock.
 */
package com.syvitix.android;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class LegacyPostViews {
    /**
     * The third argument turns on access order, so each get in label moves the entry to the end
     * and the first key is the least recently used.
     */
    private static final LinkedHashMap<String, Integer> counts =
            new LinkedHashMap<String, Integer>(128, 0.75f, true);

    private static synchronized void remember(int owner, int id, int views) {
        // The -1 default from read, other negative counts, and non-positive ids are not stored.
        if (views < 0 || id <= 0) return;
        counts.put(owner + "_" + id, views);
        // Caps the cache at 512 entries by evicting one least recently used key per insert.
        if (counts.size() > 512) counts.remove(counts.keySet().iterator().next());
    }

    public static void read(JSONObject li, int owner, int id) {
        JSONObject object = li.optJSONObject("views");
        if (object != null) remember(owner, id, object.optInt("count", -1));
    }

    public static synchronized String label(String date, int type, int owner, int id) {
        // Only type 0 gets a count; any other type returns the date unchanged.
        if (type != 0) return date;
        Integer views = counts.get(owner + "_" + id);
        return views == null ? date : date + " · Просмотры: " + views;
    }

    public static void open(final Activity activity, View root, int type,
            final int owner, final int post) {
        // Runs only for type 0, a positive post id and a LinearLayout header to append to.
        if (type != 0 || post <= 0 || !(root instanceof LinearLayout)) return;
        final LinearLayout header = (LinearLayout) root;
        new Thread(new Runnable() {
            public void run() {
                // Any failure in the request or parsing ends the thread silently and leaves the
                // header unchanged.
                try {
                    JSONObject response = LegacyPlatformApi.call(activity, "wall.recordView",
                            "owner_id", String.valueOf(owner), "post_id", String.valueOf(post))
                            .getJSONObject("response");
                    final int count = response.getInt("views");
                    remember(owner, post, count);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Skips the view if the activity closed while the request ran.
                            if (activity.isFinishing()) return;
                            TextView text = new TextView(activity);
                            text.setText("Просмотры: " + count);
                            text.setTextColor(0xff777777);
                            text.setTextSize(13);
                            // Converts 12 dp to pixels with rounding; at density 2.0 this gives
                            // (int) 24.5 = 24 px.
                            int pad = (int) (12 * activity.getResources().getDisplayMetrics().density + .5f);
                            text.setPadding(pad, 0, pad, pad / 2);
                            header.addView(text);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }, "VK-post-view").start();
    }
}
