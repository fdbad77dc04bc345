/*
 * Carries a two-way voice call over HTTP at 8000 Hz mono 16-bit PCM, one G.711 mu-law byte per
 * sample. start() launches three threads: capture records the microphone in 1600-sample blocks and
 * encodes each one; send takes those packets from a two-slot queue and posts them with a rising
 * sequence number; receive keeps fetching frames newer than the last sequence it saw, decodes them
 * and plays them on the voice-call stream. The threads share the running flag, the byte counters
 * and the request in flight. close() clears the flag and aborts both requests, and a thread that
 * fails while running stores a message in error and calls close().
 */
package com.syvitix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public final class LegacyVoiceAudio {
    private final Context context;
    private final String call;
    /**
     * Cleared only by close(); after that, exceptions in the threads are ignored instead of
     * reported.
     */
    private volatile boolean running = true;
    public volatile String error = "";
    public volatile boolean muted;
    /**
     * Count encoded bytes, one per sample, so 8000 per second of call audio.
     */
    public volatile long sent, received;
    /**
     * Holds at most two packets, 0.4 s of audio, so a slow uploader loses old audio instead of
     * building up delay.
     */
    private final ArrayBlockingQueue<byte[]> outgoing = new ArrayBlockingQueue<>(2);
    private AudioRecord recorder;
    private AudioTrack player;
    /**
     * Volatile so that close(), called on another thread, sees the request now in flight and can
     * abort it.
     */
    private volatile HttpRequestBase upload, download;

    public LegacyVoiceAudio(Context context, String call) {
        this.context = context;
        this.call = call;
    }

    /**
     * Reads the static field accessToken of Global through reflection on every request, so a
     * changed token takes effect on the next request.
     */
    private String token() throws Exception {
        Class<?> global = Class.forName("com.syvitix.android.Global");
        return (String) global.getField("accessToken").get(null);
    }

    public void start() {
        new Thread(new Runnable() {
            @Override public void run() { capture(); }
        }, "VKVoiceCapture").start();
        new Thread(new Runnable() {
            @Override public void run() { send(); }
        }, "VKVoiceSend").start();
        new Thread(new Runnable() {
            @Override public void run() { receive(); }
        }, "VKVoiceReceive").start();
    }

    private void fail(String message) {
        error = message;
        close();
    }

    private void capture() {
        try {
            // The buffer is twice the platform minimum but never below 6400 bytes, which is 3200
            // samples or 0.4 s.
            int minimum = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int source = Build.VERSION.SDK_INT >= 11 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
            recorder = new AudioRecord(source, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(6400, minimum * 2));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("\u041c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
            recorder.startRecording();
            // 1600 samples is 200 ms of audio per packet.
            short[] input = new short[1600];
            while (running) {
                int read = 0;
                // read may return fewer samples than asked for, so this loops until the block is
                // full; a result of zero or less is treated as a failure.
                while (running && read < input.length) {
                    int part = recorder.read(input, read, input.length - read);
                    if (part <= 0) throw new IOException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0430");
                    read += part;
                }
                if (!running) break;
                byte[] packet = new byte[read];
                // When muted, every sample is encoded as zero, so packets and sequence numbers
                // keep flowing.
                for (int i = 0; i < read; i++) packet[i] = LegacyVoiceAudio.encode(muted ? 0 : input[i]);
                // Drop the oldest packet when the queue is full
                if (!outgoing.offer(packet)) { outgoing.poll(); outgoing.offer(packet); }
            }
        } catch (Exception e) {
            if (running) fail("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d");
        } finally {
            // stop() may throw if recording never started; release() still runs.
            if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} recorder.release(); }
        }
    }

    private void send() {
        int sequence = 0, attempts = 0;
        try {
            while (running) {
                // The one-second timeout lets an idle loop recheck running.
                byte[] packet = outgoing.poll(1, TimeUnit.SECONDS);
                if (packet == null) continue;
                // The number is taken before the request. A packet whose request fails is not sent
                // again, so the next packet takes the next number.
                HttpPost post = new HttpPost(ServerConfig.getBaseUrl(context) + "/voice/" + call + "/frames?sequence=" + sequence++);
                upload = post;
                // A close() between the loop check and the line above aborted the previous request.
                if (!running) break;
                post.setHeader("Authorization", "Bearer " + token());
                post.setEntity(new ByteArrayEntity(packet));
                HttpResponse response;
                try {
                    response = LegacyHttpClient.createVoice(context).execute(post);
                    // Reads the whole response body, which is not otherwise used.
                    EntityUtils.toByteArray(response.getEntity());
                } catch (IOException e) {
                    post.abort();
                    // Allows up to three IOExceptions in a row, 200 ms apart; a success resets the
                    // count. A non-200 status ends the call at once.
                    if (!running || ++attempts >= 3) throw e;
                    Thread.sleep(200);
                    continue;
                }
                if (response.getStatusLine().getStatusCode() != 200)
                    throw new IOException("Audio relay rejected packet");
                sent += packet.length;
                attempts = 0;
            }
        } catch (Exception e) {
            if (running) fail("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0432\u043e\u043d\u043a\u0430 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e");
        }
    }

    private void receive() {
        // -1 asks for all frames; after that it holds the sequence number of the last frame read.
        int after = -1, attempts = 0;
        try {
            int minimum = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum * 2, 6400), AudioTrack.MODE_STREAM);
            if (player.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException("Speaker unavailable");
            player.play();
            while (running) {
                HttpGet get = new HttpGet(ServerConfig.getBaseUrl(context) + "/voice/" + call + "/frames?after=" + after);
                download = get;
                // The same check as in send(): a close() that ran before download was set could
                // not abort this request.
                if (!running) break;
                get.setHeader("Authorization", "Bearer " + token());
                HttpResponse response;
                byte[] data;
                try {
                    response = LegacyHttpClient.createVoice(context).execute(get);
                    data = EntityUtils.toByteArray(response.getEntity());
                } catch (IOException e) {
                    get.abort();
                    if (!running || ++attempts >= 3) throw e;
                    Thread.sleep(200);
                    continue;
                }
                if (response.getStatusLine().getStatusCode() != 200)
                    throw new IOException("Audio relay ended");
                // Each frame: sequence number, byte count, then the encoded samples
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Each frame is read in full before the next one; a body may hold several frames
                // or none.
                while (in.available() > 0 && running) {
                    after = in.readInt();
                    int count = in.readInt();
                    // The cap of 3200 bytes is 0.4 s. Because after is updated before this check,
                    // a bad frame still advances it.
                    if (count <= 0 || count > 3200 || in.available() < count) throw new IOException("Invalid audio packet");
                    byte[] compressed = new byte[count];
                    in.readFully(compressed);
                    short[] pcm = new short[count];
                    for (int i = 0; i < count; i++) pcm[i] = LegacyVoiceAudio.decode(compressed[i]);
                    int written = 0;
                    // write() may accept only part of the samples, so the rest is written in
                    // further calls.
                    while (running && written < pcm.length) {
                        int part = player.write(pcm, written, pcm.length - written);
                        if (part <= 0) throw new IOException("Playback failed");
                        written += part;
                    }
                    received += count;
                }
                // An empty body means no new frames, so the loop waits 100 ms before polling
                // again.
                if (data.length == 0) Thread.sleep(100);
                attempts = 0;
            }
        } catch (Exception e) {
            if (running) fail("\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0438 \u0437\u0432\u0443\u043a\u0430");
        } finally {
            if (player != null) { try { player.stop(); } catch (Exception ignored) {} player.release(); }
        }
    }

    /**
     * Does not release the audio objects; the capture and receive threads release them in their
     * finally blocks. Stopping the recorder is meant to end a read that is blocking in capture.
     */
    public void close() {
        running = false;
        if (upload != null) upload.abort();
        if (download != null) download.abort();
        if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} }
    }

    // 16-bit PCM sample to G.711 mu-law byte
    public static byte encode(int sample) {
        // With a bias of 132 and a clip at 32635, the biased magnitude is at most 32767 and fits
        // in 15 bits.
        final int bias = 0x84, clip = 32635;
        // Takes the sign from bit 15 of the 16-bit sample.
        int mask = (sample >> 8) & 0x80;
        if (mask != 0) sample = -sample;
        if (sample > clip) sample = clip;
        sample += bias;
        int exponent = 7, bit = 0x4000;
        // The exponent is the position of the highest set bit among bits 14 down to 7, minus 7.
        // Example: 1000 + 132 = 1132, whose highest bit is bit 10, so the exponent is 3.
        while (exponent > 0 && (sample & bit) == 0) { exponent--; bit >>= 1; }
        // The four bits just below the leading bit: 1132 >> 6 is 17, and 17 & 0x0f is 1.
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        // 1000 therefore becomes ~(0x31), the byte 0xCE.
        return (byte) ~(mask | (exponent << 4) | mantissa);
    }

    // G.711 mu-law byte to 16-bit PCM sample
    public static short decode(byte value) {
        // The mask of 0xff undoes sign extension, since Java bytes are signed.
        int inverse = ~value & 0xff;
        int mask = inverse & 0x80;
        int exponent = (inverse >> 4) & 0x07;
        int mantissa = inverse & 0x0f;
        // Rebuilds the biased magnitude from the low edge of its step; 0xCE gives ((1 << 3) + 132)
        // << 3 = 1120, and 1120 - 132 = 988.
        int sample = ((mantissa << 3) + 0x84) << exponent;
        return (short) (mask != 0 ? 0x84 - sample : sample - 0x84);
    }
}
