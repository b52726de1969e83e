/*
 * Static helpers that read device, package and display facts from a Context and Build. Screen
 * bounds are measured once through the WindowManager and kept in a static field shared by
 * screenbounds, screenBoundsString and the scale-factor overload, until clearScreenBoundsCache
 * empties it. The tablet test works in density-independent pixels, and its result picks the
 * nominal size that the scale factors divide by.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

    /**
     * Holds the first measured size; because getSize reports the current orientation, width and
     * height stay as first read after a rotation until clearScreenBoundsCache is called.
     */
    private static RectF cachedScreenBounds = null;

    private DeviceUtils() { }

    public static void clearScreenBoundsCache() {
        cachedScreenBounds = null;
    }

    public static float contentScaleFactor(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String deviceInformation() {
        // Produces, for example, android;manufacturer=X;model=Y;api=30 from the Build constants.
        return "android;manufacturer=" + android.os.Build.MANUFACTURER + ";model=" + android.os.Build.MODEL + ";api=" + android.os.Build.VERSION.SDK_INT;
    }

    public static String getApplicationName(Context context) {

        String applicationName = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // ApplicationInfo.name holds the manifest's android:name for the application element,
            // so the result is that class name when one is declared and the package name
            // otherwise.
            if (ai.name != null && !ai.name.isEmpty()) {
                applicationName = ai.name;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            OffersLog.e("Offers", "Unable to get app name from package - " + e.getLocalizedMessage());
        }

        return applicationName;
    }

    /**
     * Wrapper for retrieving the version of the running
     * application
     *
     * @param context The caller's context
     * @return A String representing the caller's application-defined version or null if unavailable
     */
    public static String getApplicationVersion(final Context context) {

        // Stays null if the package lookup throws, and versionName may itself be null when the
        // manifest sets none.
        String applicationVersion = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            applicationVersion = pi.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            OffersLog.e("Offers", "Unable to get app version from package - " + e.getLocalizedMessage());
        }

        return applicationVersion;
    }

    public static Boolean isRetinaDisplay(Context context) {
        // True only for a density within 0.001 of 2.0, so 2.0 gives true while 1.5 or 3.0 give
        // false.
        return (Math.abs(context.getResources().getDisplayMetrics().density - 2) < 0.001f);
    }

    public static boolean isRunningOnDeviceWithMinimumAPILevel(int minimumAPILevel) {
        return android.os.Build.VERSION.SDK_INT >= minimumAPILevel;
    }

    public static Boolean isRunningOnTabletDevice(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Calculate screen density.
        // We cap the lowest density at ldpi.
        float density = dm.density < 0.5f ? 0.5f : dm.density;
        // Calculate the screen size in dp.
        float widthDp = dm.widthPixels / density;
        float heightDp = dm.heightPixels / density;

        // A tablet is larger than 640x480dp in either orientation.
        boolean isTablet;

        // Example: 1080x1920 px at density 3.0 is 360x640 dp, portrait, and 360 is not above 480,
        // so false; 1600x2560 px at density 2.0 is 800x1280 dp, so true.
        if (widthDp > heightDp) {
            isTablet = (widthDp > 640) && (heightDp > 480);
        } else {
            isTablet = (widthDp > 480) && (heightDp > 640);
        }

        return isTablet;
    }

    public static PointF nominalScreenSizeScaleFactorsComparedToiOS(Context context) {
        return nominalScreenSizeScaleFactorsComparedToiOS(screenbounds(context), isRunningOnTabletDevice(context));
    }

    public static PointF nominalScreenSizeScaleFactorsComparedToiOS(RectF bounds, boolean isTabletDevice) {
        // Without bounds no scaling is applied, giving 1 on both axes.
        if (bounds == null) {
            return new PointF(1.0f, 1.0f);
        }

        float nominalWidth = isTabletDevice ? 640.0f : 320.0f;
        float nominalHeight = isTabletDevice ? 960.0f : 480.0f;

        // In landscape the nominal pair is swapped, so a 1920x1080 phone divides by 480x320 and
        // gets 4.0 and 3.375, while the same phone in portrait gets 3.375 and 4.0.
        if (bounds.width() > bounds.height()) {
            float temp = nominalWidth;
            nominalWidth = nominalHeight;
            nominalHeight = temp;
        }

        float widthFactor = bounds.width() / nominalWidth;
        float heightFactor = bounds.height() / nominalHeight;

        return new PointF(widthFactor, heightFactor);
    }

    public static String screenBoundsString(Context context) {
        RectF bounds = screenbounds(context);
        // The casts truncate, though the bounds come from integer pixels, giving strings such as
        // 1080x1920.
        Integer width = (int) bounds.width();
        Integer height = (int) bounds.height();
        return width + "x" + height;
    }

    public static RectF screenbounds(Context context) {
        if (cachedScreenBounds != null) {
            return cachedScreenBounds;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();

        Point displaySize = new Point();

        // Display.getSize exists from API 13, so older devices use the width and height getters
        // instead.
        if (isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.HONEYCOMB_MR2)){
            defaultDisplay.getSize(displaySize);
        } else {
            displaySize.x = defaultDisplay.getWidth();
            displaySize.y = defaultDisplay.getHeight();
        }

        float height = displaySize.y;
        float width = displaySize.x;
        cachedScreenBounds = new RectF(0, 0, width, height);
        return cachedScreenBounds;
    }
}
