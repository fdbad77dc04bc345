/*
 * Forces an update when the server's policy sets a minimum version code above the installed one.
 * require() checks the policy and stores it in the "required_release" preferences, tagged with the
 * server URL and channel. When the app is in front, or the caller is an Activity, it also posts a
 * launch of this screen on the main thread. cached() replays the stored policy on later resumes,
 * and inspect() lets any server response trigger it. The screen lists download sources and
 * re-checks the policy on each resume, finishing once the minimum is met.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class LegacyRequiredUpdate extends Activity {

    /**
     * True from onCreate until the registered instance's onDestroy; while set, new launches are
     * skipped.
     */
    private static boolean showing;
    /**
     * Set just before startActivity and cleared by onCreate or, failing that, 1500 ms later, so
     * repeated posts in that window launch nothing.
     */
    private static boolean pending;
    private static LegacyRequiredUpdate active;

    /**
     * Uses the stored policy only when it was saved for the same server URL and channel; any
     * mismatch or error yields false, and the caller goes on with a normal check.
     */
    public static boolean cached(Context context) {
        try {
            final SharedPreferences prefs = context.getSharedPreferences("required_release", Context.MODE_PRIVATE);
            if (!ServerConfig.getBaseUrl(context).equals(prefs.getString("server", ""))) return false;
            final boolean test = LegacyBackgroundService.test(context);
            // The default is the opposite of the current flag, so a policy saved without a "test"
            // entry never matches. Example: current test=true, entry absent, default false, false
            // != true, so false is returned.
            if (prefs.getBoolean("test", !test) != test) return false;
            // Runs the full check again, so a stored policy the installed version now satisfies
            // gets cleared; an Activity caller counts as foreground.
            return require(context, new JSONObject(prefs.getString("policy", "{}")), context instanceof Activity);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Acts only when "update_required" is true and an "update" object is present, and shows the
     * screen only if the app is in the foreground.
     */
    public static void inspect(Context context, JSONObject response) {
        if (context == null || response == null || !response.optBoolean("update_required")) return;
        final JSONObject policy = response.optJSONObject("update");
        if (policy != null) require(context, policy);
    }

    public static boolean require(final Context context, JSONObject release) {
        return require(context, release, false);
    }

    /**
     * True means an update is required, whether or not the screen was launched; any exception,
     * such as a failed package lookup, gives false.
     */
    private static boolean require(final Context context, final JSONObject release, boolean direct) {
        try {
            final int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Example: minimum 120 with installed 120 is not required, since the minimum must
            // exceed the installed code; a missing minimum reads as 0 and never requires. Clearing
            // lets cached() stop forcing the screen.
            if (!release.optBoolean("enabled") || release.optInt("minimum_version_code", 0) <= current) {
                context.getSharedPreferences("required_release", Context.MODE_PRIVATE).edit().clear().commit();
                return false;
            }
            context.getSharedPreferences("required_release", Context.MODE_PRIVATE).edit()
                    .putString("policy", release.toString())
                    .putString("server", ServerConfig.getBaseUrl(context))
                    .putBoolean("test", LegacyBackgroundService.test(context))
                    .commit();
            // In the background the policy is only stored; cached() shows the screen on a later
            // Activity resume.
            if (!direct && !foreground(context)) return true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // A finishing instance keeps showing set until its onDestroy; re-posting every
                    // 150 ms waits for that so this launch is not skipped by the old one.
                    if (showing && active != null && active.isFinishing()) {
                        new Handler(Looper.getMainLooper()).postDelayed(this, 150);
                        return;
                    }
                    if (showing || pending) return;
                    pending = true;
                    try {
                        // NEW_TASK allows launching from a non-Activity context, and CLEAR_TOP
                        // with SINGLE_TOP brings an existing instance forward instead of stacking
                        // another; launch errors are ignored and the reset below still runs.
                        context.startActivity(new Intent(context, LegacyRequiredUpdate.class)
                                .putExtra("policy", release.toString())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } catch (Exception ignored) {
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() { pending = false; }
                    }, 1500);
                }
            });
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Finds this process by pid and reports foreground only for IMPORTANCE_FOREGROUND; if it is
     * not listed or the lookup throws, an Activity context is taken as foreground.
     */
    private static boolean foreground(Context context) {
        try {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == android.os.Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception ignored) {
        }
        return context instanceof Activity;
    }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        active = this;
        showing = true;
        pending = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 36, 24, 24);
        root.setBackgroundColor(0xffeef2f6);

        final TextView title = new TextView(this);
        title.setText("Обновите приложение");
        title.setTextColor(0xff355578);
        title.setTextSize(25);
        root.addView(title);

        final TextView notes = new TextView(this);
        notes.setTextColor(0xff444444);
        notes.setTextSize(17);
        notes.setPadding(0, 20, 0, 24);
        root.addView(notes);
        try {
            // If the policy extra is missing or not valid JSON, the catch shows only the server's
            // /update address and no download links.
            final JSONObject release = new JSONObject(getIntent().getStringExtra("policy"));
            notes.setText("Эта версия VK Legacy устарела. Установите обновление поверх приложения.\n\n" + release.optString("notes"));
            LegacyUpdateSources.buttons(this, root, release);
            // optString gives an empty string when drive_url is absent, so the hint appears then
            // too.
            if (release.optString("drive_url").length() == 0) {
                TextView drive = new TextView(this);
                drive.setText("Ссылку Google Диска добавит администратор. Сейчас доступна загрузка с сервера.");
                drive.setTextColor(0xff444444);
                root.addView(drive);
            }
        } catch (Exception ignored) {
            notes.setText("Откройте страницу обновления: " + ServerConfig.getBaseUrl(this) + "/update");
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
    }

    private void addDownload(LinearLayout root, String text, final String url, final boolean server) {
        Button button = new Button(this);
        button.setText(text);
        button.setEnabled(url.startsWith("https://"));
        root.addView(button, new LinearLayout.LayoutParams(-1, -2));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (server) {
                        startActivity(new Intent(LegacyRequiredUpdate.this, LegacyDownloadActivity.class).putExtra("url", url));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } catch (Exception ignored) {
                    Toast.makeText(LegacyRequiredUpdate.this, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Goes to the home screen instead of calling super, so back never closes this screen.
     */
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    protected void onDestroy() {
        // Only the registered instance resets the statics, so an older instance destroyed after a
        // newer onCreate leaves the newer state intact.
        if (active == this) {
            showing = false;
            active = null;
        }
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // Re-checks off the main thread so the screen can close after an update is installed or
        // the requirement is lifted; errors and non-200 replies leave it open.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpGet request = new HttpGet(ServerConfig.getBaseUrl(LegacyRequiredUpdate.this)
                            + "/app/update?channel=" + (LegacyBackgroundService.test(LegacyRequiredUpdate.this) ? "test" : "public"));
                    HttpResponse wrapped = LegacyHttpClient.createCallControl(LegacyRequiredUpdate.this).execute(request);
                    if (wrapped.getStatusLine().getStatusCode() != 200) {
                        wrapped.getEntity().consumeContent();
                        return;
                    }
                    JSONObject release = new JSONObject(EntityUtils.toString(wrapped.getEntity(), "UTF-8"));
                    int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    // Same rule as require(); when no longer required, the stored policy is
                    // cleared so cached() stops showing it, then finish runs on the UI thread.
                    if (!release.optBoolean("enabled") || release.optInt("minimum_version_code", 0) <= current) {
                        getSharedPreferences("required_release", MODE_PRIVATE).edit().clear().commit();
                        runOnUiThread(new Runnable() {
                            public void run() { finish(); }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }, "VKRequiredUpdateRefresh").start();
    }
}
