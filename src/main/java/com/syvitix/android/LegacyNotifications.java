/*
 * Makes notifications written against the pre-Honeycomb API display correctly on newer Android.
 * Callers build a Notification, attach title, text, intent and an optional channel with remember
 * or info, then post it with notify. complete looks that metadata up, rebuilds the notification
 * through Notification.Builder by reflection and copies the original's fields over. Metadata sits
 * in a static WeakHashMap keyed by the Notification and guarded by synchronizing on the map.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.WeakHashMap;

/** Compatibility notifications for old and modern systems. */
public final class LegacyNotifications {
	/**
	 * Entries vanish once their Notification key is unreachable; Info holds no reference back to
	 * its key, so it does not keep the key alive.
	 */
	private static final WeakHashMap<Notification, Info> metadata = new WeakHashMap<Notification, Info>();

	private static final class Info {
		Context context;
		CharSequence title;
		CharSequence text;
		PendingIntent intent;
		String channel;
		Info(Context c, CharSequence t, CharSequence x, PendingIntent i, String ch) {
			// Keeps the application context rather than the given one, so an activity passed in is
			// not held by the map.
			context = c.getApplicationContext(); title = t; text = x; intent = i; channel = ch;
		}
	}

	/** Creates the legacy notification channels on Android 8+. */
	public static void initialize(Context context) {
		if (Build.VERSION.SDK_INT < 26) return;
		try {
			Object manager = context.getSystemService(Context.NOTIFICATION_SERVICE);
			// NotificationChannel and AudioAttributes are reached by reflection; any failure in
			// the loop is caught below and logged, and it leaves the later channels unregistered.
			Class<?> channelClass = Class.forName("android.app.NotificationChannel");
			String[][] all = {
				{"legacy_messages", "Сообщения"},
				{"legacy_friends", "Заявки в друзья"},
				{"legacy_incoming_calls_v2", "Входящие звонки"},
				{"legacy_updates", "Обновления приложения"},
				{"legacy_delivery", "Фоновое подключение"}
			};
			for (String[] item : all) {
				// Importance comes from the id: incoming calls get 4, delivery gets 2, and every
				// other channel gets 3.
				Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
					.newInstance(item[0], item[1], item[0].equals("legacy_incoming_calls_v2") ? 4 : item[0].equals("legacy_delivery") ? 2 : 3);
				if (item[0].equals("legacy_incoming_calls_v2")) {
					Class<?> attributesClass = Class.forName("android.media.AudioAttributes");
					Object builder = Class.forName("android.media.AudioAttributes$Builder").newInstance();
					builder.getClass().getMethod("setUsage", int.class).invoke(builder, 6);
					builder.getClass().getMethod("setContentType", int.class).invoke(builder, 4);
					Object attributes = builder.getClass().getMethod("build").invoke(builder);
					// The call channel plays the default ringtone with the attributes built above,
					// vibrates, and has its lock-screen visibility set.
					channelClass.getMethod("setSound", android.net.Uri.class, attributesClass).invoke(channel, android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE), attributes);
					channelClass.getMethod("enableVibration", boolean.class).invoke(channel, true);
					channelClass.getMethod("setLockscreenVisibility", int.class).invoke(channel, 1);
				} else if (item[0].equals("legacy_delivery") || item[0].equals("legacy_updates")) {
					Class<?> attributesClass = Class.forName("android.media.AudioAttributes");
					// The update and delivery channels are made silent with no vibration, while
					// messages and friends keep the system defaults.
					channelClass.getMethod("setSound", android.net.Uri.class, attributesClass).invoke(channel, null, null);
					channelClass.getMethod("enableVibration", boolean.class).invoke(channel, false);
				}
				manager.getClass().getMethod("createNotificationChannel", channelClass).invoke(manager, channel);
			}
		} catch (Exception e) {
			Log.w("vk-notify", "Notification channels unavailable");
		}
	}
	/**
	 * Shorthand for remember with no channel, so complete falls back to choosing one by type.
	 */
	public static void info(Notification n, Context c, CharSequence t, CharSequence x, PendingIntent i) {
		remember(n, c, t, x, i, null);
	}
	public static void remember(Notification n, Context c, CharSequence t, CharSequence x, PendingIntent i, String channel) {
		synchronized (metadata) { metadata.put(n, new Info(c, t, x, i, channel)); }
		// Before API 11 the notification is filled in directly with the old API, and complete
		// later returns it unchanged.
		if (Build.VERSION.SDK_INT < 11) n.setLatestEventInfo(c, t, x, i);
	}
	/**
	 * t must match the setter's declared parameter type exactly, e.g. int.class and not
	 * Integer.class.
	 */
	private static void set(Object b, String m, Class<?> t, Object v) throws Exception { b.getClass().getMethod(m, t).invoke(b, v); }
	public static Notification complete(Notification original, int type) {
		if (Build.VERSION.SDK_INT < 11) return original;
		Info info;
		synchronized (metadata) { info = metadata.get(original); }
		if (info == null) return original;
		try {
			// Ensures the channel chosen below exists before the builder refers to it.
			initialize(info.context);
			Class<?> builderClass = Class.forName("android.app.Notification$Builder");
			Object builder = builderClass.getConstructor(Context.class).newInstance(info.context);
			// An explicit channel wins. Otherwise the type picks one: type 92 gives
			// legacy_updates, and an unknown type such as 5 falls through to legacy_messages.
			String channel = info.channel != null ? info.channel :
				type == 94 ? "legacy_incoming_calls_v2" :
				type == 92 ? "legacy_updates" :
				type == 81 ? "legacy_friends" :
				type == 90 ? "legacy_delivery" : "legacy_messages";
			if (Build.VERSION.SDK_INT >= 26) set(builder, "setChannelId", String.class, channel);
			set(builder, "setSmallIcon", int.class, original.icon == 0 ? R.drawable.ic_stat_notify : original.icon);
			set(builder, "setContentTitle", CharSequence.class, info.title);
			set(builder, "setContentText", CharSequence.class, info.text);
			set(builder, "setContentIntent", PendingIntent.class, info.intent);
			set(builder, "setWhen", long.class, original.when);
			// Call notifications get raised priority, the call category, public visibility and a
			// full-screen intent that reuses the content intent. The setters that need a newer API
			// are guarded by version checks.
			if (type == 94) {
				if (Build.VERSION.SDK_INT >= 16) set(builder, "setPriority", int.class, 2);
				if (Build.VERSION.SDK_INT >= 21) {
					set(builder, "setCategory", String.class, Notification.CATEGORY_CALL);
					set(builder, "setVisibility", int.class, Notification.VISIBILITY_PUBLIC);
				}
				builderClass.getMethod("setFullScreenIntent", PendingIntent.class, boolean.class).invoke(builder, info.intent, true);
				if (Build.VERSION.SDK_INT >= 31) set(builder, "setForegroundServiceBehavior", int.class, 1);
			}
			if (original.tickerText != null) set(builder, "setTicker", CharSequence.class, original.tickerText);
			set(builder, "setNumber", int.class, original.number);
			set(builder, "setDefaults", int.class, original.defaults);
			if (original.sound != null) set(builder, "setSound", Uri.class, original.sound);
			if (original.vibrate != null) set(builder, "setVibrate", long[].class, original.vibrate);
			set(builder, "setOngoing", boolean.class, (original.flags & Notification.FLAG_ONGOING_EVENT) != 0);
			set(builder, "setAutoCancel", boolean.class, (original.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			set(builder, "setOnlyAlertOnce", boolean.class, (original.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
			if (original.contentView != null) set(builder, "setContent", RemoteViews.class, original.contentView);
			if (original.deleteIntent != null) set(builder, "setDeleteIntent", PendingIntent.class, original.deleteIntent);
			// getNotification is the builder's older name for build, so the same call works on
			// every supported version.
			Notification built = (Notification) builderClass.getMethod("getNotification").invoke(builder);
			// Flags from the original are OR-ed back in, so flags not covered by the setters above
			// survive, and the flags the builder set itself are kept too.
			built.flags |= original.flags;
			return built;
		} catch (Exception e) {
			Log.w("vk-notify", "Notification builder failed: " + e.getClass().getSimpleName());
			return original;
		}
	}
	public static void notify(NotificationManager manager, int id, Notification notification) {
		// The notification id doubles as the type, so id 94 is posted on the incoming-calls
		// channel unless remember named another channel.
		manager.notify(id, complete(notification, id));
	}
	public static int pendingFlags() {
		// FLAG_IMMUTABLE exists only from API 23, so earlier versions get FLAG_UPDATE_CURRENT
		// alone.
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
	}
}
