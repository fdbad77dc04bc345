/*
 * Plays a video by downloading it to a temporary cache file, then showing it with MediaPlayer on a
 * SurfaceView. onCreate builds the view and runs fetch on a background thread. fetch takes an MP4
 * address from the passed object or from video.get, and hands off to NewVideoPlayerActivity when
 * the address fails the file-name check. After a download of at most 25 MiB, prepare builds the
 * player only when the activity is visible, the file exists and the surface is valid. The volatile
 * closed flag and the download field let onDestroy stop background work, and every MediaController
 * call is gated on ready.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.json.JSONArray;

public final class LegacyVideoPlayback extends Activity implements SurfaceHolder.Callback, MediaController.MediaPlayerControl {
private FrameLayout frame;
private SurfaceView surface;
private ProgressBar progress;
private MediaController controls;
private MediaPlayer player;
/**
 * Set by fetch before the request runs so onDestroy can abort it from the UI thread.
 */
private volatile HttpGet download;
private File clip;
private volatile boolean closed;
private boolean ready;
private boolean visible;
/**
 * Position saved by release and restored after the next prepare, so a pause or a lost surface
 * resumes where playback was.
 */
private int resumeAt;
private String base;

public void onCreate(Bundle state) {
    super.onCreate(state);
    base = ServerConfig.getBaseUrl(this);
    // Read as a plain Object; fetch looks up its url360, oid and vid fields by reflection.
    final Object video = getIntent().getParcelableExtra("file");
    if (video == null) {
        finish();
        return;
    }

    frame = new FrameLayout(this);
    frame.setBackgroundColor(0xff000000);
    surface = new SurfaceView(this);
    frame.addView(surface, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    surface.getHolder().addCallback(this);
    surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    progress = new ProgressBar(this);
    frame.addView(progress, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(frame);

    controls = new MediaController(this);
    controls.setAnchorView(frame);
    controls.setMediaPlayer(this);
    surface.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            if (ready)
                controls.show();
        }
    });

    new Thread(new Runnable() {
        public void run() {
            fetch(video);
        }
    }, "VK-video-play").start();
}

private void fetch(Object video) {
    File file = null;
    HttpGet request = null;
    InputStream input = null;
    try {
        String url = (String) video.getClass().getField("url360").get(video);
        if (url == null || url.length() == 0) {
            JSONArray list = LegacyPlatformApi.call(this, "video.get", "videos",
                    video.getClass().getField("oid").getInt(video) + "_"
                            + video.getClass().getField("vid").getInt(video)).getJSONArray("response");
            // Only the second element of the response list is read; with fewer than two elements
            // url stays empty and the check below sends the video to the other player.
            if (list.length() > 1)
                url = list.getJSONObject(1).getJSONObject("files").optString("mp4_360");
        }
        String prefix = base + "/video/files/";
        // Accepted addresses are the base URL plus /video/files/ followed by exactly 64 lowercase
        // hex characters and .mp4.
        if (url == null || !url.startsWith(prefix) || !url.substring(prefix.length()).matches("[0-9a-f]{64}\\.mp4")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!closed) {
                        startActivity(new Intent(getIntent()).setClassName(getPackageName(),
                                "com.syvitix.android.NewVideoPlayerActivity"));
                        finish();
                    }
                }
            });
            return;
        }

        request = new HttpGet(url);
        download = request;
        // Checking closed after publishing the request covers a destroy that came earlier: either
        // onDestroy sees the request and aborts it, or this check sees the flag.
        if (closed)
            return;
        request.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        HttpResponse reply = LegacyHttpClient.createUpload(this).execute(request);
        LegacyHttpClient.ensureUploadStatus(reply);
        file = File.createTempFile("vkvideo-", ".mp4", getCacheDir());
        input = reply.getEntity().getContent();
        FileOutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[32768];
            long total = 0;
            int chunk;
            while ((chunk = input.read(buffer)) != -1) {
                total += chunk;
                // Stops past 26,214,400 bytes or once the activity is destroyed; the exception
                // leads to fail, which does nothing after close, and the finally deletes the
                // partial file.
                if (total > 25L * 1024 * 1024 || closed)
                    throw new IOException();
                output.write(buffer, 0, chunk);
            }
        } finally {
            output.close();
        }

        final File ready = file;
        // Clearing file hands ownership to the UI thread so the finally keeps the finished
        // download; the runnable deletes it if the activity closed meanwhile, otherwise clip holds
        // it until onDestroy.
        file = null;
        runOnUiThread(new Runnable() {
            public void run() {
                if (closed) {
                    ready.delete();
                } else {
                    clip = ready;
                    prepare();
                }
            }
        });
    } catch (Exception ignored) {
        runOnUiThread(new Runnable() {
            public void run() {
                fail();
            }
        });
    } finally {
        if (input != null)
            try { input.close(); } catch (IOException ignored) {}
        if (request != null)
            request.abort();
        if (file != null)
            file.delete();
    }
}

private void fail() {
    // Does nothing after destroy or once finishing, so repeated errors show a single message.
    if (!closed && !isFinishing()) {
        Toast.makeText(this, "Не удалось воспроизвести видео на этом устройстве", Toast.LENGTH_LONG).show();
        finish();
    }
}

private void prepare() {
    // Called from the surface callbacks, onResume and after the download; the guards turn extra
    // calls into no-ops, so whichever event completes the conditions last builds the only player.
    if (!visible || clip == null || player != null || !surface.getHolder().getSurface().isValid())
        return;
    try {
        player = new MediaPlayer();
        player.setDisplay(surface.getHolder());
        FileInputStream input = new FileInputStream(clip);
        try {
            player.setDataSource(input.getFD());
        } finally {
            // The player does not need the descriptor kept open after setDataSource returns, so
            // the stream closes right away.
            input.close();
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer prepared) {
                ready = true;
                progress.setVisibility(View.GONE);
                int width = prepared.getVideoWidth();
                int height = prepared.getVideoHeight();
                if (width > 0 && height > 0 && frame.getWidth() > 0 && frame.getHeight() > 0) {
                    // Fits the video inside the frame while keeping its aspect ratio: a 640x360
                    // video in a 1080x1920 frame gives min(1.6875, 5.33) = 1.6875 and a 1080x607
                    // surface.
                    float scale = Math.min(frame.getWidth() / (float) width, frame.getHeight() / (float) height);
                    surface.setLayoutParams(new FrameLayout.LayoutParams(
                            (int) (width * scale), (int) (height * scale), Gravity.CENTER));
                }
                if (resumeAt > 0)
                    prepared.seekTo(resumeAt);
                if (visible)
                    prepared.start();
                controls.show();
                Log.i("vk-video", "Prepared " + width + "x" + height);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer completed) {
                // A timeout of 0 keeps the controls on screen after playback ends.
                controls.show(0);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer failed, int kind, int detail) {
                fail();
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        });
        player.prepareAsync();
    } catch (Exception ignored) {
        fail();
    }
}

private void release() {
    if (player == null)
        return;
    // The position is saved only from a prepared player; otherwise the earlier resumeAt stays.
    if (ready)
        resumeAt = player.getCurrentPosition();
    ready = false;
    player.release();
    player = null;
}

public void surfaceCreated(SurfaceHolder holder) {
    prepare();
}

public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    prepare();
}

public void surfaceDestroyed(SurfaceHolder holder) {
    release();
}

protected void onResume() {
    super.onResume();
    visible = true;
    if (surface != null)
        prepare();
}

protected void onPause() {
    visible = false;
    if (controls != null)
        controls.hide();
    // The player is released on every pause and rebuilt by prepare on resume, seeking to resumeAt.
    release();
    super.onPause();
}

protected void onDestroy() {
    closed = true;
    // A local copy keeps the null check and the abort on the same request.
    HttpGet request = download;
    if (request != null)
        request.abort();
    release();
    // The cached file is deleted here; a download that finishes later is deleted by the runnable
    // in fetch instead.
    if (clip != null)
        clip.delete();
    super.onDestroy();
}

public void start() {
    if (ready)
        player.start();
}

public void pause() {
    if (ready)
        player.pause();
}

public int getDuration() {
    return ready ? player.getDuration() : 0;
}

public int getCurrentPosition() {
    return ready ? player.getCurrentPosition() : 0;
}

public void seekTo(int position) {
    if (ready)
        player.seekTo(position);
}

public boolean isPlaying() {
    return ready && player.isPlaying();
}

public int getBufferPercentage() {
    // The whole file is on local storage, so a prepared player counts as fully buffered.
    return ready ? 100 : 0;
}

public boolean canPause() {
    return true;
}

public boolean canSeekBackward() {
    return true;
}

public boolean canSeekForward() {
    return true;
}

public int getAudioSessionId() {
    return 0;
}
}
