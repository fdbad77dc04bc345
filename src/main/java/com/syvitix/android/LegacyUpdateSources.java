/*
 * Helpers for showing update sources. policy() rebuilds a release policy from an Intent, and
 * open() starts LegacyReleaseActivity with it as JSON. buttons() adds three links, for the server
 * download, a cloud drive and a market page. Server links go to LegacyDownloadActivity; the others
 * open in an external viewer.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class LegacyUpdateSources {

    /**
     * Market link used when a policy has no market_url.
     */
    public static final String MARKET = "https://oldmarket.xyz/app.php?p=org.meldatia.client";

    /**
     * A full "policy" extra is used as is; otherwise the separate extras are copied and the market
     * is fixed to MARKET. In org.json, putting a null value removes the key, so absent extras stay
     * absent. Errors give an empty object.
     */
    public static JSONObject policy(Context context, Intent intent) {
        try {
            String value = intent.getStringExtra("policy");
            if (value != null) return new JSONObject(value);
            JSONObject result = new JSONObject();
            result.put("url", intent.getStringExtra("url"));
            result.put("notes", intent.getStringExtra("notes"));
            result.put("version_name", intent.getStringExtra("version"));
            result.put("drive_url", intent.getStringExtra("drive_url"));
            result.put("market_url", MARKET);
            return result;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static void open(Context context, JSONObject policy) {
        // NEW_TASK is added only for non-Activity contexts, which need it to start an activity.
        context.startActivity(new Intent(context, LegacyReleaseActivity.class)
                .putExtra("policy", policy.toString())
                .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void buttons(Activity activity, LinearLayout root, JSONObject policy) {
        add(activity, root, "Скачать с сервера", policy.optString("url"), true);
        add(activity, root, "Google Диск", policy.optString("drive_url"), false);
        add(activity, root, "OldMarket", policy.optString("market_url", MARKET), false);
    }

    private static void add(final Activity activity, LinearLayout root, String label, final String url, final boolean server) {
        final TextView link = new TextView(activity);
        link.setTextSize(19);
        link.setPadding(0, 18, 0, 18);
        link.setLinkTextColor(0xff355578);
        SpannableString text = new SpannableString(label);
        // optString returns an empty string for missing keys, so absent or non-https URLs get a
        // grey label with no click handler.
        if (url.startsWith("https://")) {
            text.setSpan(new ClickableSpan() {
                public void onClick(View widget) {
                    try {
                        if (server) activity.startActivity(new Intent(activity, LegacyDownloadActivity.class).putExtra("url", url));
                        else activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {
                        Toast.makeText(activity, "Не удалось открыть источник обновления", Toast.LENGTH_LONG).show();
                    }
                }
            }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            link.setTextColor(0xff7c8794);
        }
        link.setText(text);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        link.setMovementMethod(LinkMovementMethod.getInstance());
        root.addView(link, new LinearLayout.LayoutParams(-1, -2));
    }
}
