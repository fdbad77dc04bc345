package com.syvitix.android;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Where the API server is: the "serverHost" setting, or the built-in route when it names none.
 */
public final class ServerConfig {
    /**
     * scheme://host[:port] without a trailing slash; a value without a scheme gets https://.
     */
    public static String getBaseUrl(Context context) {
        String url = LegacyRegion.select(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("serverHost", LegacyRegion.HOME)).trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url.contains("://") ? url : "https://" + url;
    }
}
