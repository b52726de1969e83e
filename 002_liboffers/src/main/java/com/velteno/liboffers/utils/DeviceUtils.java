package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Static helpers for device, display and package facts; not instantiable.
 */
public class DeviceUtils {

    // Cached screen bounds; cleared by clearCacheData().
    private static RectF cachedScreenBounds = null;

    private DeviceUtils() {
    }

    /**
     * Determine whether the device is running with at least a given API level.
     * 
     * @param requiredSDKVersion The API level to check against.
     * 
     * @return True if the device is running with at least the required API level.
     */
    public static boolean isRunningOnDeviceWithMinimumAPILevel(
            final int requiredSDKVersion) {
        // For example, on API 14 a required level of 13 or 14 returns true and 15 returns false.
        return android.os.Build.VERSION.SDK_INT >= requiredSDKVersion;
    }


    public static boolean UIInterfaceOrientationIsLandscape(final int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Only 90 and 270 degree rotations count as landscape, so the result reflects rotation away
     * from the display's natural orientation.
     */
    public static int screenOrientation(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }

        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Return the bounds of the default display in pixels, as a RectF. The result is cached after the first call.
     * 
     * @param context The app's context.
     * 
     * @return The bounds of the device screen.
     */
    public static RectF screenbounds(Context context) {
        // The first display size measured is reused for every later call, whatever context is
        // passed, until clearCacheData() runs.
        if (cachedScreenBounds != null) {
            return cachedScreenBounds;
        }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point dimensions = new Point();

        // Display.getSize() is only available from API 13; older devices use the deprecated methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(dimensions);
        } else {
            dimensions.x = display.getWidth();
            dimensions.y = display.getHeight();
        }

        float height = dimensions.y;
        float width = dimensions.x;
        cachedScreenBounds = new RectF(0, 0, width, height);
        return cachedScreenBounds;
    }

    public static String screenBoundsString(Context context) {
        RectF bounds = screenbounds(context);
        // Fractional pixels are truncated; a 1280x800 display gives "1280x800".
        Integer width = (int) bounds.width();
        Integer height = (int) bounds.height();
        return width + "x" + height;
    }

    /**
     * Return a description of the device, e.g.
     * "android;manufacturer=Acer;model=A500;api=11"
     */
    public static String deviceUname(Context context) {
        return "android;manufacturer=" + Build.MANUFACTURER + ";model=" + Build.MODEL + ";api=" + Build.VERSION.SDK_INT;
    }


    /**
     * Returns the application name from the package's ApplicationInfo.
     *
     * @param context The app's context.
     *
     * @return The application name or the package name if not found.
     */
    public static String getApplicationName(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // The package name is returned when ApplicationInfo.name is null or empty, or when the
        // lookup fails.
        String applicationName = context.getPackageName();

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            if (applicationInfo.name != null && (false == applicationInfo.name.isEmpty()))
                applicationName = applicationInfo.name;
        } catch (final PackageManager.NameNotFoundException nameNotFoundException) {
            OffersLog.e("Offers", "Unable to get app name from package - " + nameNotFoundException.getLocalizedMessage());
        }

        return applicationName;
    }

    /**
     * Returns a human readable version of the application version.
     *
     * @param context The app's context.
     *
     * @return The application version or null if not found.
     */
    public static String getApplicationVersion(Context context) {

        final PackageManager packageManager = context.getPackageManager();

        String applicationVersion = null;

        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // versionName may itself be null, so callers must handle null on success too.
            applicationVersion = packageInfo.versionName;

        } catch (final PackageManager.NameNotFoundException nameNotFoundException) {
            OffersLog.e("Offers", "Unable to get app version from package - " + nameNotFoundException.getLocalizedMessage());
        }

        return applicationVersion;
    }


    /**
     * Determine whether the display has a density scale factor of 2.0.
     * 
     * @param context The app's context.
     * 
     * @return True if the display density is 2.0, false otherwise
     */
    public static Boolean isRetinaDisplay(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics display = resources.getDisplayMetrics();
        // The tolerance avoids an exact float comparison; density 2.0 returns true, while 1.5 and
        // 3.0 return false.
        return Math.abs(display.density - 2.0f) < 0.001f;
    }


    /**
     * Determine whether the current device is running on a tablet or a phone. The base unit of measurement is the
     * density independent pixel.
     * 
     * @param context The app's context.
     * 
     * @return True if running on a tablet, false otherwise.
     */
    public static Boolean isRunningOnTabletDevice(Context context) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();

        boolean isTabletDevice = false;

        float density = display.density;
        // The floor keeps a zero or tiny density from producing infinite or huge dp sizes.
        if (density < 0.5f)
            density = 0.5f;

        float dpWidth = display.widthPixels / density;
        // For example, 1280x800 px at density 1.0 is 1280x800 dp, a tablet; at density 2.0 it is
        // 640x400 dp, a phone.
        float dpHeight = display.heightPixels / density;

        // A tablet is larger than 640x480 dp in either orientation.
        if (dpWidth > dpHeight)
            // landscape device
            isTabletDevice = (dpWidth > 640.0f && dpHeight > 480.0f);
        else
            // portrait device
            isTabletDevice = (dpWidth > 480.0f && dpHeight > 640.0f);

        return isTabletDevice;
    }


    /**
     * Pixels per dp; isRetinaDisplay reports true when this is 2.0.
     */
    public static float contentScaleFactor(Context context) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        return display.density;
    }


    /**
     * Determine whether device supports the WebP image file format.
     * 
     * @param context The app's context.
     * 
     * @return True if device supports the WebP image file format, false other otherwise.
     */
    public static boolean deviceSupportsWebP(Context context) {
        // WebP is treated as supported from API 14
        return isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * Call after the display size may have changed, so screenbounds() measures again.
     */
    public static void clearCacheData() {
        cachedScreenBounds = null;
    }
}
