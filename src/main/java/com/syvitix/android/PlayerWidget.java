/*
 * Builds the player widget's views whenever the system asks for an update. Each of the four
 * control buttons starts AudioPlayerService with its action, and the artist, title and play/pause
 * icon follow the service's current file. With no service or no loaded file the buttons are hidden
 * and the welcome text is shown instead.
 */
package com.syvitix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The player's home-screen widget. AudioPlayerService pushes its views while it runs; this builds
 * the same views when the system asks, with the welcome text when nothing is loaded.
 */
public class PlayerWidget extends AppWidgetProvider {
	/**
	 * BUTTONS, ACTIONS and NAMES are read with the same index, so they must keep the same length
	 * and order.
	 */
	private static final int[] BUTTONS={R.id.w_player_play_pause, R.id.w_player_next, R.id.w_player_prev, R.id.w_player_show};
	private static final int[] ACTIONS={AudioPlayerService.ACTION_PLAY_PAUSE, AudioPlayerService.ACTION_NEXT_TRACK, AudioPlayerService.ACTION_PREV_TRACK, AudioPlayerService.ACTION_SHOW_PLAYER};
	private static final String[] NAMES={"PlayPause", "Next", "Prev", "Show"};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.widget_player);
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		AudioFile f=s!=null ? s.getCurrentFile() : null;
		for(int i=0;i<BUTTONS.length;i++){
			Intent intent=new Intent(context, AudioPlayerService.class);
			// The distinct actions keep the four PendingIntents apart: they all use request code
			// 0, and extras alone do not make two intents differ when PendingIntents are matched.
			intent.setAction(NAMES[i]);
			intent.putExtra("action", ACTIONS[i]);
			if(ACTIONS[i]==AudioPlayerService.ACTION_SHOW_PLAYER)
				intent.putExtra("from_notify", true);
			views.setOnClickPendingIntent(BUTTONS[i], PendingIntent.getService(context, 0, intent, LegacyNotifications.pendingFlags()));
			views.setViewVisibility(BUTTONS[i], f!=null ? View.VISIBLE : View.GONE);
		}
		views.setViewVisibility(R.id.w_player_welcome, f!=null ? View.GONE : View.VISIBLE);
		if(f!=null){
			views.setTextViewText(R.id.w_player_artist, f.artist);
			views.setTextViewText(R.id.w_player_title, f.title);
		}
		// s.isPlaying() is only reached when f is set, and f is only set when s exists.
		views.setImageViewResource(R.id.w_player_play_pause, f!=null && s.isPlaying() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
