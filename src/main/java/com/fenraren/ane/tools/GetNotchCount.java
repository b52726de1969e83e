/*
 * Detects display notches and reports the result only as an asynchronous status event with code
 * "GetNotchCount". On API 28 and above it lets the window extend into the cutout and waits for the
 * decor view to be laid out. It then sends the number of cutout rectangles and stores the largest
 * horizontal and vertical safe insets in Extension.context for GetNotchSize. Below API 28 it tries
 * several vendor-specific probes in turn and sends "1" or "0".
 */
package com.fenraren.ane.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.lang.reflect.Method;
import java.util.List;

public class GetNotchCount implements FREFunction {
    private static String TAG = "GetNotchCount";


    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        try {
            // The result arrives later as a status event, so the return value stays null.
            GetNotchCount.hasNotchInScreen(context);
        } catch (Exception e) {
            Log.d("GetNotchCount",e.toString());
            e.printStackTrace();
        }

        return objectString ;
    }

    public static void hasNotchInScreen(final FREContext context) {
        Log.d("GetNotchCount", "hasNotchInScreen begin.");
        Activity activity = context.getActivity();
        Window window = activity.getWindow();

        // DisplayCutout and layoutInDisplayCutoutMode exist only from API 28.
        if (Build.VERSION.SDK_INT >= 28){

            WindowManager.LayoutParams lp = window.getAttributes();
            if (Build.VERSION.SDK_INT >= 35){
                Log.d("GetNotchCount", "hasNotchInScreen >= 35");
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            }
            else{
                Log.d("GetNotchCount", "hasNotchInScreen < 35");
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            // The attributes are written back with setAttributes so the new cutout mode takes
            // effect on the window.
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            final View decorView = window.getDecorView();
            // Insets are only available once the view is attached and laid out, so the read is
            // deferred to the view's message queue. The status event is sent from this later
            // callback.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                    DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                    if (displayCutout != null){
                        List<Rect> rectList = displayCutout.getBoundingRects();
                        // A cutout object with no bounding rectangles counts as no notch.
                        if (rectList == null || rectList.size() == 0){
                            context.dispatchStatusEventAsync(TAG, "0");
                        }
                        else{
                            // Keeps the larger inset of each side pair. For example, left 0 and
                            // right 0 give x = 0, and top 80 and bottom 0 give y = 80; these are
                            // stored, and one rectangle is reported as "1".
                            int x = displayCutout.getSafeInsetLeft() > displayCutout.getSafeInsetRight()
                                    ? displayCutout.getSafeInsetLeft() : displayCutout.getSafeInsetRight();
                            int y = displayCutout.getSafeInsetTop() > displayCutout.getSafeInsetBottom()
                                    ? displayCutout.getSafeInsetTop() : displayCutout.getSafeInsetBottom();
                            Extension.context.setNotchSize(x, y);
                            context.dispatchStatusEventAsync(TAG, rectList.size()+"");
                        }
                    }
                    else{
                        context.dispatchStatusEventAsync(TAG, "0");
                    }
                }
            });
        }else{
            // Probes run in order and stop at the first that reports a notch. Each probe returns
            // false when its vendor API is absent, so on other devices all of them run and the
            // event is "0".
            boolean ret = hasHuaWeiNotchInScreen(activity);
            if (!ret) {
                ret = hasXiaoMiNotchInScreen(activity);
                if (!ret) {
                    ret = hasOppoNotchInScreen(activity);
                    if (!ret) {
                        ret = hasVivoNotchInScreen(activity);
                        if (!ret) {
                            ret = hasSamSungNotch(activity);
                        }
                    }
                }
            }
            if (ret)
                context.dispatchStatusEventAsync(TAG, "1");
            else
                context.dispatchStatusEventAsync(TAG, "0");
        }


    }


    /**
     * 检查是否有华为小孔屏
     */
    public static boolean hasHuaWeiNotchInScreen(Context context) {
        // Calls the static no-argument hasNotchInScreen method of a vendor utility class by
        // reflection. Where that class does not exist, loadClass throws and the result stays
        // false.
        boolean ret = false;
        try {
            // The outer catch of Throwable also absorbs Errors, which the inner Exception handler
            // does not see.
            try {
                ClassLoader cl = context.getClassLoader();
                Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                ret = (boolean)get.invoke(HwNotchSizeUtil);
            } catch (Exception e) {
                Log.d("hasHuaWeiNotchInScreen",e.toString());
            }
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * 检查是否有小米刘海屏
     */
    public static boolean hasXiaoMiNotchInScreen(Context context) {
        boolean ret = false;
        try {
            try {
                ClassLoader cl = context.getClassLoader();
                Class SystemProperties = cl.loadClass("android.os.SystemProperties");
                //参数类型
                Class[] typeArgs = new Class[2];
                typeArgs[0] = String.class;
                typeArgs[1] = int.class;
                //参数
                Object[] valueArgs = new Object[2];
                valueArgs[0] = "ro.miui.notch";
                // The second argument is the default returned when the property is unset, so a
                // missing property yields 0 and therefore false.
                valueArgs[1] = 0;
                Method get = SystemProperties.getMethod("getInt", typeArgs);
                Object invoke = get.invoke(SystemProperties, valueArgs);
                if ((int) invoke == 1) {
                    ret = true;
                } else {
                    ret = false;
                }
            } catch (Exception e) {
                Log.d("hasXiaoMiNotchInScreen",e.toString());
            }
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * 检查是否有oppo刘海屏
     */
    public static boolean hasOppoNotchInScreen(Context context) {
        boolean ret = false;
        try {
            try {
                // True only when the package manager lists that feature; an unknown feature gives
                // false rather than an error.
                ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            } catch (Exception e) {
                Log.d("hasOppoNotchInScreen",e.toString());
            }
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * 检查是否有vivo刘海屏
     */
    public static boolean hasVivoNotchInScreen(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // isFeatureSupport is static, so invoke ignores the Class object passed as the
            // receiver. A missing class throws and leaves the result false.
            ret = (boolean)get.invoke(FtFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean hasSamSungNotch(Context context) {
        boolean ret = false;
        try {
            Resources res = context.getResources();
            // Looks up the platform's built-in cutout string resource by name. getIdentifier
            // returns 0 when the resource does not exist, which leaves spec null.
            int resourceId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String spec= null;
            if (resourceId > 0) {
                spec = res.getString(resourceId);
            }
            // A notch is assumed whenever the resource holds any non-empty text.
            ret = !(spec == null || TextUtils.isEmpty(spec));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
