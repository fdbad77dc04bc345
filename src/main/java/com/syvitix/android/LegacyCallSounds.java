package com.syvitix.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;

/**
 * One ringtone for the ringing incoming call and one ring-back tone for the outgoing call. The
 * start methods are called on every poll, so they do nothing while their call already sounds.
 */
public final class LegacyCallSounds {
    private static Ringtone ringtone;
    private static String ringing, ringback;
    private static ToneGenerator tone;
    /**
     * Calls that must not ring again (answered, declined or ended).
     */
    private static final HashSet<String> silenced = new HashSet<String>();

    public static synchronized void incoming(Context context, String callId) {
        if (callId.equals(ringing) || silenced.contains(callId)) return;
        stopIncoming(null);
        ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone == null) return;
        if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
        ringtone.play();
        ringing = callId;
    }

    /**
     * null stops whatever rings.
     */
    public static synchronized void stopIncoming(String callId) {
        if (ringtone != null && (callId == null || callId.equals(ringing))) {
            ringtone.stop();
            ringtone = null;
            ringing = null;
        }
    }

    public static synchronized void silence(String callId) {
        silenced.add(callId);
        stopIncoming(callId);
    }

    public static synchronized void outgoing(Context context, String callId) {
        if (callId.equals(ringback)) return;
        stopOutgoing(ringback);
        try {
            tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            ringback = callId;
        } catch (RuntimeException e) {
            // A call goes on without its ring-back tone when the tone generator cannot start.
            Log.w("vk", e);
            tone = null;
        }
    }

    public static synchronized void stopOutgoing(String callId) {
        if (tone != null && callId != null && callId.equals(ringback)) {
            tone.stopTone();
            tone.release();
            tone = null;
            ringback = null;
        }
    }
}
