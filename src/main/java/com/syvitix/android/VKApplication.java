/*
 * Sets up process-wide state once when the app starts. It turns on crash reporting, loads two
 * shared fonts, flags tablet-sized screens and resets the time offset in Global. The static
 * context and the Global fields are filled only on the first pass, so later code can read them
 * without loading them again. Region probing runs on every onCreate, after the superclass call.
 */
package com.syvitix.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports hold only the listed fields, such as app version, device model, stack trace and
 * configuration, and are posted to the form URI.
 */
@ReportsCrashes(
        formKey = "",
        formUri = "http://203.0.113.10/android/report.php",
        customReportContent = {ReportField.APP_VERSION_NAME, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.PRODUCT, ReportField.ANDROID_VERSION, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY, ReportField.BUILD})
public class VKApplication extends Application {
    // Holds the application context for static access; it stays null until the first onCreate
    // finishes the guarded block.
    public static Context context;

    @Override
    public void onCreate() {
        LegacyHttpClient.disableLegacyReports(this);
        ACRA.init(this);
        ErrorReporter.getInstance().checkReportsOnApplicationStart();
        // The null check makes font loading and screen detection run once per process, even if
        // onCreate runs again.
        if (context == null) {
            context = getApplicationContext();
            if (Global.regFont == null) {
                Global.regFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaLTStd-Roman.otf");
            }
            if (Global.boldFont == null) {
                Global.boldFont = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro-Bold.otf");
            }
            // Only the size bits of screenLayout are compared, so a LARGE screen gives false and
            // only XLARGE gives true.
            Global.isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            LegacyDeviceCompat.preferences(getApplicationContext(), null, 0).getInt("time_diff", 0);
            Global.timeDiff = 0;
        }
        super.onCreate();
        LegacyRegion.probe(this);
    }
}
