/*
 * Builds the update offer screen entirely in code. It reads the release JSON once and stacks the
 * title, the notes and the download buttons in a vertical layout, which is then wrapped in a
 * scroll view.
 */
package com.syvitix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Offers a new version: its name, release notes and download sources, from the "policy" extra
 * (or the separate extras LegacyUpdateSources.policy reads). Unlike LegacyRequiredUpdate it can be
 * closed.
 */
public final class LegacyReleaseActivity extends Activity {
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The window feature has to be requested before any content is set, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final JSONObject release = LegacyUpdateSources.policy(this, getIntent());
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 36, 24, 24);
        root.setBackgroundColor(0xffeef2f6);

        final TextView title = new TextView(this);
        // optString gives "" for a missing key, so a release without "version_name" shows the app
        // name followed by a bare space.
        title.setText(getString(R.string.app_name) + " " + release.optString("version_name"));
        title.setTextColor(0xff355578);
        title.setTextSize(25);
        root.addView(title);

        final TextView notes = new TextView(this);
        notes.setText(release.optString("notes"));
        notes.setTextColor(0xff444444);
        notes.setTextSize(17);
        notes.setPadding(0, 20, 0, 24);
        root.addView(notes);
        // The download buttons are added after the notes, so they appear below them.
        LegacyUpdateSources.buttons(this, root, release);

        // Long notes push the buttons off screen, so the whole column scrolls; fillViewport
        // stretches a short column so its background still covers the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
    }
}
