package com.syvitix.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.syvitix.android.cache.AudioCache;

import java.io.IOException;
import java.net.URLEncoder;

public final class LegacyAudioTransport {
    /**
     * The current track goes through the local AudioCache proxy, which serves its file when it is
     * here and otherwise streams url. url is null when the file is here.
     */
    public static String resolve(Context context, String url) throws IOException {
        AudioFile file = AudioPlayerService.sharedInstance.getCurrentFile();
        return "http://127.0.0.1:" + AudioCache.Proxy.PORT + "/" + file.oid + "_" + file.aid + (url == null ? "" : "?" + URLEncoder.encode(url, "UTF-8"));
    }

    public static void setSource(MediaPlayer player, String source) throws IOException {
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setDataSource(source);
    }

    /**
     * May be called off the main thread, so the toast is posted to it.
     */
    public static void failed(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Toast.makeText(context.getApplicationContext(), R.string.audio_play_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
