/*
 * Two reflection helpers for the feed screen. deduplicate removes repeated posts from a shared
 * vector in place. failed switches the screen to its error state on the main thread. If no posts
 * are loaded, that state is a message that reloads the feed when tapped.
 */
package com.syvitix.android;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Vector;

public final class LegacyFeedTools {
    public static void deduplicate(Vector vector) {
        // Holds the vector's own monitor, the lock Vector's methods use, so the whole pass runs as
        // one step against other Vector calls.
        synchronized (vector) {
            HashSet seen = new HashSet();
            // The index moves only when nothing was removed, because a removal shifts the next
            // element into slot i. Example: in [A, B, A, C], the second A is dropped at i = 2 and
            // C moves into index 2, which is checked next.
            for (int i = 0; i < vector.size(); ) {
                Object item = vector.elementAt(i);
                try {
                    Class type = item.getClass();
                    // Posts match only when owner, post ID and type are all equal; the first copy
                    // is kept.
                    String key = type.getField("ownerID").getInt(item) + ":" + type.getField("postID").getInt(item) + ":" + type.getField("type").getInt(item);
                    if (!seen.add(key)) {
                        vector.removeElementAt(i);
                        continue;
                    }
                } catch (Exception ignored) {}
                i++;
            }
        }
    }

    public static void failed(final Object feed) {
        // Posting to the main looper lets this be called from any thread, since the view changes
        // must run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((android.view.View) field(feed, "bigProgress")).setVisibility(android.view.View.GONE);
                    Vector news = (Vector) field(feed, "news");
                    // The message and retry action appear only when no posts are loaded; otherwise
                    // the existing list stays as it is.
                    if (news.isEmpty()) {
                        TextView empty = (TextView) field(feed, "noNewsView");
                        empty.setText("Не удалось загрузить ленту. Нажмите, чтобы повторить.");
                        empty.setVisibility(android.view.View.VISIBLE);
                        empty.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                try {
                                    // Retries through the feed's own loadData method, passing
                                    // true.
                                    feed.getClass().getMethod("loadData", boolean.class).invoke(feed, Boolean.TRUE);
                                } catch (Exception ignored) {}
                            }
                        });
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself, not inherited ones;
     * setAccessible opens private fields.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
