/*
 * Provides a full-screen voice call screen for personal dialogs and the hooks that open it. Static
 * helpers read a host activity's private peerID field by reflection to add a call button or menu
 * item, and checkIncoming polls the server for a ringing incoming call, posting an insistent
 * notification and, on older releases, launching the screen. Each screen runs a background control
 * thread that creates or polls the call once a second, sends accept after the user presses the
 * button, starts LegacyVoiceAudio once the state is active, and ends the call when the loop stops.
 * Audio mode and speaker state are saved in onCreate and restored in onDestroy, but only if
 * communication mode was entered.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class LegacyCallsActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only when no other instance remains; volatile so
     * other threads read the latest value.
     */
    public static volatile boolean active;
    /**
     * Id of the last call checkIncoming notified about; reset to empty when no call is ringing, so
     * each ringing call is notified once.
     */
    private static String notified = "";
    /**
     * Count of created but not yet destroyed screens, so a new screen created before the old one
     * is destroyed keeps active true.
     */
    private static int instances;

    /**
     * An empty call id means an outgoing call the control thread has yet to create; name is the
     * fallback label until the server returns one.
     */
    private String call = "", name = "Пользователь";
    private int peer;
    private boolean speaker;
    private TextView status;
    private Button accept;
    /**
     * Cleared by the hang-up button, onDestroy and control's finally block; the loop checks it
     * once per iteration.
     */
    private volatile boolean running = true;
    /**
     * Set on the UI thread by acceptCall and cleared by the control thread only after calls.accept
     * succeeds, so a failed accept request is retried.
     */
    private final AtomicBoolean acceptPending = new AtomicBoolean();
    private AudioManager manager;
    /**
     * Captured in onCreate before any change; restored in onDestroy only when audioModeEntered is
     * true.
     */
    private int oldMode;
    private boolean oldSpeaker;
    private boolean audioModeEntered;
    /**
     * These flags record which action is waiting on the microphone permission result.
     */
    private boolean waitingOutgoing;
    private boolean waitingAccept;
    /**
     * Created on the control thread once the call is active and read by the mic button on the UI
     * thread.
     */
    private volatile LegacyVoiceAudio audio;
    /**
     * Resolves layout ids by name at runtime with the agent_ prefix; getIdentifier yields 0 when
     * no such id exists.
     */
    private int id(String name) { return getResources().getIdentifier("agent_" + name, "id", "com.syvitix.android"); }

    public static void attach(final Activity activity) {
        // The fixed id marks a button already added, so repeated calls add no second one.
        if (activity.findViewById(2114191377) != null) return;
        try {
            // Only personal dialogs (positive ids below the chat range) get a call button.
            final Field peerField = activity.getClass().getDeclaredField("peerID");
            peerField.setAccessible(true);
            if (peerField.getInt(activity) <= 0 || peerField.getInt(activity) >= 2_000_000_000) return;
            final Button button = new Button(activity);
            button.setId(2114191377);
            button.setText("Звонок");
            button.setTextSize(13);
            button.setTextColor(0xFFFFFFFF);
            button.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            button.setBackgroundResource(activity.getResources()
                    .getIdentifier("deepblue_btn", "drawable", "com.syvitix.android"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { open(activity); }
            });
            // addViewAtRight is looked up on the host class by reflection; a missing field or
            // method only logs a warning and no button appears.
            activity.getClass().getMethod("addViewAtRight", View.class).invoke(activity, button);
        } catch (Exception e) {
            Log.w("vk-calls", "Call button unavailable", e);
        }
    }

    /**
     * Reads peerID again at click time, so the screen gets the dialog's current peer; reflection
     * failure or an out-of-range id both show the toast.
     */
    private static void open(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("peerID");
            f.setAccessible(true);
            int peer = f.getInt(activity);
            if (peer <= 0 || peer >= 2_000_000_000) throw new Exception("Only personal calls");
            Intent i = new Intent(activity, LegacyCallsActivity.class);
            i.putExtra("peer", peer);
            activity.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(activity, "Откройте личную переписку для звонка", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The peer is checked when the menu is built and again when the item is clicked, with the same
     * range as the call button.
     */
    public static void addMenu(final Activity activity, Menu menu) {
        try {
            Field f = activity.getClass().getDeclaredField("peerID");
            f.setAccessible(true);
            if (f.getInt(activity) <= 0 || f.getInt(activity) >= 2_000_000_000) return;
        } catch (Exception e) {
            return;
        }
        menu.add("Позвонить").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                try {
                    Field f = activity.getClass().getDeclaredField("peerID");
                    f.setAccessible(true);
                    int peer = f.getInt(activity);
                    if (peer <= 0 || peer >= 2_000_000_000) throw new Exception("Only personal calls");
                    Intent i = new Intent(activity, LegacyCallsActivity.class);
                    i.putExtra("peer", peer);
                    activity.startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(activity, "Откройте личную переписку для звонка", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }

    /**
     * Static and synchronized so overlapping polls do not race on notified; only the first
     * incoming ringing call in the list is handled.
     */
    public static synchronized void checkIncoming(Context context) throws Exception {
        org.json.JSONArray calls = LegacyPlatformApi.call(context, "calls.poll").getJSONObject("response").getJSONArray("calls");
        org.json.JSONObject incoming = null;
        for (int i = 0; i < calls.length(); i++) {
            org.json.JSONObject call = calls.getJSONObject(i);
            if (call.optBoolean("incoming") && "ringing".equals(call.optString("state"))) { incoming = call; break; }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No ringing call: clearing notified lets a later call notify again, and the ringtone and
        // notification 94 are stopped.
        if (incoming == null) {
            notified = "";
            LegacyCallSounds.stopIncoming(null);
            manager.cancel(94);
            return;
        }
        String callId = incoming.getString("id");
        // The ringtone is requested on every poll while ringing, before the duplicate check below.
        LegacyCallSounds.incoming(context, callId);
        if (callId.equals(notified)) return;
        Intent activity = new Intent(context, LegacyCallsActivity.class);
        // NEW_TASK allows starting from a non-activity context; SINGLE_TOP with CLEAR_TOP hands an
        // existing screen the intent through onNewIntent.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.putExtra("id", callId);
        activity.putExtra("peer", incoming.getInt("peer"));
        activity.putExtra("name", incoming.optString("name"));
        Notification notification = new Notification(R.drawable.ic_stat_notify,
                "Входящий звонок", System.currentTimeMillis());
        // Insistent repeats the alert sound until handled, and ongoing keeps the notification from
        // being swiped away.
        notification.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_ONGOING_EVENT;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifyVibrate", true))
            notification.defaults = Notification.DEFAULT_VIBRATE;
        LegacyNotifications.info(notification, context, "Входящий звонок", incoming.optString("name"),
                PendingIntent.getActivity(context, 94, activity, LegacyNotifications.pendingFlags()));
        notification.fullScreenIntent = PendingIntent.getActivity(context, 94, activity,
                LegacyNotifications.pendingFlags());
        LegacyNotifications.notify(manager, 94, notification);
        // Recorded only after notify returns, so if anything above throws, the next poll tries
        // again.
        notified = callId;
        // Below API 29 the call screen is also launched directly; newer releases rely on
        // the full-screen notification.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            // Below API 27 a bright wake lock with a six-second timeout turns the screen on; from
            // 27 onCreate uses setTurnScreenOn instead.
            if (android.os.Build.VERSION.SDK_INT < 27) {
                try {
                    PowerManager wakePower = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakePower.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "MeldaTia:incoming-screen")
                            .acquire(6000L);
                } catch (Exception lockError) {
                    Log.w("vk-calls", "Incoming screen wake deferred");
                }
            }
            try { context.startActivity(activity); } catch (Exception directLaunchDeferred) {
                Log.w("vk-calls", "Incoming screen deferred", directLaunchDeferred);
            }
        }
    }

    /**
     * An id extra marks an incoming call; without it the screen places an outgoing call to the
     * peer extra.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        instances++;
        active = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Invoked by reflection; if the lookup fails the window flags above still apply.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            try {
                Activity.class.getMethod("setShowWhenLocked", boolean.class).invoke(this, true);
                Activity.class.getMethod("setTurnScreenOn", boolean.class).invoke(this, true);
            } catch (Exception unavailable) {}
        }
        setContentView(getResources().getIdentifier("agent_call", "layout", "com.syvitix.android"));
        call = getIntent().getStringExtra("id");
        if (call == null) call = "";
        peer = getIntent().getIntExtra("peer", 0);
        name = getIntent().getStringExtra("name");
        if (name == null) name = "Пользователь";
        ((TextView) findViewById(id("contact_name"))).setText(name);
        status = (TextView) findViewById(id("call_status"));
        accept = (Button) findViewById(id("call_again"));
        accept.setText("Принять");
        // The accept button is shown only for incoming calls, whose id is already known.
        accept.setVisibility(call.length() > 0 ? View.VISIBLE : View.GONE);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                acceptCall();
            }
        });
        findViewById(id("stop_the_call")).setOnClickListener(new View.OnClickListener() {
            // Clearing running ends the control loop; finish leads to onDestroy, which restores
            // audio.
            @Override public void onClick(View view) { running = false; finish(); }
        });
        findViewById(id("mic_status")).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (audio != null) {
                    // The mute flag is read by the audio object; before audio exists the tap does
                    // nothing.
                    audio.muted = !audio.muted;
                    ((TextView) view).setText(audio.muted ? "Микрофон выкл." : "Микрофон");
                }
            }
        });
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before enterAudioMode can change them.
        oldMode = manager.getMode();
        oldSpeaker = manager.isSpeakerphoneOn();
        setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL);
        // Outgoing calls enter communication mode at once; incoming ones wait until the control
        // thread sees the active state.
        if (call.length() == 0) enterAudioMode();
        findViewById(id("speaker_status")).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { setSpeaker(!speaker); }
        });
        findViewById(id("open_chat_action")).setVisibility(View.GONE);
        if (call.length() > 0) LegacyCallSounds.incoming(this, call);
        // Only an outgoing call waits for the microphone here; an incoming call starts polling and
        // checks the microphone when accepted.
        if (call.length() == 0 && !LegacyDeviceCompat.microphone(this)) {
            waitingOutgoing = true;
            status.setText("Разрешите доступ к микрофону");
        } else {
            startControl();
        }
    }

    private void startControl() {
        // One thread per screen carries every network request for the call.
        new Thread(new Runnable() { @Override public void run() { control(); } }, "VKCallControl").start();
    }

    private void acceptCall() {
        // Without microphone access the accept is deferred; onRequestPermissionsResult with code
        // 940 calls back here once granted.
        if (!LegacyDeviceCompat.microphone(this)) {
            waitingAccept = true;
            return;
        }
        waitingAccept = false;
        // The ringtone stops and the button disables at once; the accept request itself goes out
        // on the control loop's next iteration.
        LegacyCallSounds.silence(call);
        acceptPending.set(true);
        accept.setEnabled(false);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Results for other request codes are ignored.
        if (requestCode != 940) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            if (waitingOutgoing) {
                waitingOutgoing = false;
                startControl();
            } else if (waitingAccept) {
                acceptCall();
            }
        } else {
            Toast.makeText(this, "Для разговора разрешите доступ к микрофону в настройках приложения", Toast.LENGTH_LONG).show();
            // On denial an outgoing screen closes, while an incoming one keeps ringing so the user
            // can press accept again.
            if (waitingOutgoing) finish();
        }
    }

    /**
     * Synchronized and idempotent because both the UI thread and the control thread call it; it
     * applies the speaker choice made so far.
     */
    private synchronized void enterAudioMode() {
        if (audioModeEntered) return;
        manager.setMode(android.os.Build.VERSION.SDK_INT >= 11
                ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
        manager.setSpeakerphoneOn(speaker);
        audioModeEntered = true;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same call id keeps this screen; a different or missing id finishes it and relaunches the
        // intent as a fresh screen.
        if (call.equals(intent.getStringExtra("id"))) return;
        finish();
        startActivity(new Intent(intent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Before audio mode is entered the choice is only stored and later applied by enterAudioMode.
     */
    private synchronized void setSpeaker(boolean enabled) {
        speaker = enabled;
        if (audioModeEntered) manager.setSpeakerphoneOn(enabled);
        TextView route = (TextView) findViewById(id("speaker_status"));
        route.setText(enabled ? "Громкая связь" : "Динамик");
        route.setSelected(enabled);
        int icon = getResources().getIdentifier(enabled ? "agent_speaker_menu_on" :
                "agent_speaker_menu_off", "drawable", "com.syvitix.android");
        // A 0 id means the drawable was not found, so the current icon is kept.
        if (icon != 0) route.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }

    private void control() {
        try {
            int failures = 0;
            // The created id is stored in call, which the finally block later uses to end the
            // call.
            if (call.length() == 0)
                call = LegacyPlatformApi.call(this, "calls.create", "peer", String.valueOf(peer))
                        .getJSONObject("response").getString("id");
            while (running) {
                // Read once so the same value decides both the request and whether to clear the
                // flag.
                boolean requestAccept = acceptPending.get();
                final JSONObject response;
                try {
                    response = LegacyPlatformApi.call(this, requestAccept ? "calls.accept" :
                            "calls.state", "id", call).getJSONObject("response");
                    if (requestAccept) acceptPending.set(false);
                    failures = 0;
                } catch (IOException statePollFailure) {
                    // Up to three consecutive network failures are retried.
                    failures++;
                    // For example, failures 1 and 2 sleep 300 ms and retry, the third throws, and
                    // any success resets the count; JSON errors are not caught here and end the
                    // loop at once.
                    if (!running || failures >= 3) throw statePollFailure;
                    Thread.sleep(300L);
                    continue;
                }
                final String state = response.getString("state");
                final String peerName = response.optString("name", "Пользователь");
                // Any state other than active or ended shows the calling label.
                final String label = "active".equals(state) ? "Разговор" :
                        "ended".equals(state) ? "Звонок завершён" : "Вызов…";
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        status.setText(label);
                        ((TextView) findViewById(id("contact_name"))).setText(peerName);
                        if ("active".equals(state)) accept.setVisibility(View.GONE);
                    }
                });
                if ("ended".equals(state)) break;
                // Ringback plays only while the server reports an outgoing call ringing, and is
                // requested every second.
                if ("ringing".equals(state) && !response.optBoolean("incoming"))
                    LegacyCallSounds.outgoing(this, call);
                if ("active".equals(state)) {
                    LegacyCallSounds.silence(call);
                    LegacyCallSounds.stopOutgoing(call);
                }
                // The audio null check makes sure the voice stream starts only once per call.
                if ("active".equals(state) && audio == null) {
                    enterAudioMode();
                    audio = new LegacyVoiceAudio(this, call);
                    audio.start();
                }
                // On an audio error the state is checked again: if the peer already ended the call
                // the loop ends quietly, otherwise the error is shown as a toast.
                if (audio != null && audio.error.length() > 0) {
                    String latest = LegacyPlatformApi.call(this, "calls.state", "id", call)
                            .getJSONObject("response").optString("state");
                    if ("ended".equals(latest)) break;
                    throw new Exception(audio.error);
                }
                Thread.sleep(1000L);
            }
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // No toast once the screen is already finishing, such as after hang-up.
                    if (!isFinishing()) Toast.makeText(LegacyCallsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            // Cleanup runs on every exit path; calls.end is sent last, even after an ended state,
            // and its errors are ignored.
            if (audio != null) audio.close();
            running = false;
            LegacyCallSounds.silence(call);
            LegacyCallSounds.stopOutgoing(call);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(94);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!isFinishing()) finish();
                }
            });
            if (call.length() > 0) {
                try { LegacyPlatformApi.call(this, "calls.end", "id", call); }
                catch (Exception ignored) {}
            }
        }
    }

    @Override public void onDestroy() {
        // For example, with two instances the count drops to 1 and active stays true.
        active = --instances > 0;
        running = false;
        if (audio != null) audio.close();
        LegacyCallSounds.silence(call);
        LegacyCallSounds.stopOutgoing(call);
        // Only restores what enterAudioMode changed.
        if (manager != null && audioModeEntered) {
            manager.setSpeakerphoneOn(oldSpeaker);
            manager.setMode(oldMode);
        }
        super.onDestroy();
    }

}
