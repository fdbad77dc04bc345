package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Blocking screen for a blocked account. The server marks every reply for such an account with a
 * top-level "ban" object (reason, until: unix time, 0 = for good); the screen closes itself as
 * soon as a reply comes without it. Back sends the user home instead of closing it.
 */
public final class LegacyBanActivity extends Activity {
    private static volatile LegacyBanActivity active;
    private static volatile boolean pending;
    private TextView notes;

    /**
     * Sees every parsed API reply, error replies included, before the caller's error check. Never
     * throws, so it cannot turn a good reply into a failure.
     */
    public static void inspect(final Context context, JSONObject response) {
        try {
            LegacyRequiredUpdate.inspect(context, response);
            final JSONObject ban = response.optJSONObject("ban");
            if (ban == null && active == null) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    LegacyBanActivity screen = active;
                    if (ban == null) {
                        if (screen != null) screen.finish();
                    } else if (screen != null) {
                        screen.show(ban);
                    } else if (!pending) {
                        pending = true;
                        try {
                            // NEW_TASK because context may not be an Activity.
                            context.startActivity(new Intent(context, LegacyBanActivity.class).putExtra("ban", ban.toString())
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } catch (Exception ignored) {
                        }
                        // Repeat launches are held back for 1500 ms; onCreate clears this sooner.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() { pending = false; }
                        }, 1500);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        active = this;
        pending = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 36, 24, 24);
        root.setBackgroundColor(0xffeef2f6);
        TextView title = new TextView(this);
        title.setText("Аккаунт заблокирован");
        title.setTextColor(0xff355578);
        title.setTextSize(25);
        root.addView(title);
        notes = new TextView(this);
        notes.setTextColor(0xff444444);
        notes.setTextSize(17);
        notes.setPadding(0, 20, 0, 24);
        root.addView(notes);
        setContentView(root);
        try {
            show(new JSONObject(getIntent().getStringExtra("ban")));
        } catch (Exception ignored) {
            show(new JSONObject());
        }
    }

    private void show(JSONObject ban) {
        long until = ban.optLong("until");
        String reason = ban.optString("reason");
        notes.setText((reason.length() > 0 ? "Причина: " + reason + "\n\n" : "")
                + (until > 0 ? "Блокировка действует до " + DateFormat.getDateFormat(this).format(until * 1000L) + " "
                + DateFormat.getTimeFormat(this).format(until * 1000L) + "." : "Блокировка бессрочная."));
    }

    /**
     * Each return to the screen asks the server again; the reply passes through inspect, which
     * closes the screen once the ban is gone.
     */
    protected void onResume() {
        super.onResume();
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    LegacyPlatformApi.call(app, "users.get", "uids", String.valueOf(Global.uid));
                } catch (Exception ignored) {
                }
            }
        }, "VKBanRefresh").start();
    }

    /**
     * Goes home without finishing, so this screen stays on top of the task when the app returns.
     */
    public void onBackPressed() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected void onDestroy() {
        if (active == this) active = null;
        super.onDestroy();
    }
}
