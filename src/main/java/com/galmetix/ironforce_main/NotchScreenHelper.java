/*
 * Lets the window draw into the display cutout on devices whose maker exposes a private switch for
 * it. adaptToNotch picks one path by a case-insensitive substring match on Build.MANUFACTURER.
 * Each path reaches vendor classes or hidden fields only by reflection, so the code compiles
 * against the plain SDK. Any missing class, field or method ends in a caught exception, and
 * devices from other makers get no change at all.
 */
package com.galmetix.ironforce_main;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotchScreenHelper {
    
    public static void adaptToNotch(Activity activity) {
        if (activity == null) {
            return;
        }
        // Lower-casing first makes the match case-insensitive. The checks run in order, and the
        // first hit wins.
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        if (manufacturer.contains("huawei")) {
            enableHuaweiNotch(activity);
        } else if (manufacturer.contains("xiaomi")) {
            enableXiaomiNotch(activity);
        } else if (manufacturer.contains("oppo")) {
            enableOppoNotch(activity);
        } else if (manufacturer.contains("vivo")) {
            enableVivoNotch(activity);
        }
    }

    private static void enableOppoNotch(Activity activity) {
        try {
            Class<?> layoutParamsExCls =
                    Class.forName("android.view.WindowManager$LayoutParams");
            // The flag is a static constant on a hidden field, so null is passed as the instance.
            Field oppoFeatureField = layoutParamsExCls.getDeclaredField("OPPO_FEATURE_OPTION");
            int oppoFeatureFlag = oppoFeatureField.getInt(null);
            
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            Field privateFlagsField = layoutParamsExCls.getDeclaredField("privateFlags");
            int privateFlag = privateFlagsField.getInt(attr);

            // ORing keeps any private flags already set on the window.
            privateFlag = privateFlag | oppoFeatureFlag;
            privateFlagsField.setInt(attr, privateFlag);

            // setAttributes pushes the edited LayoutParams to the window. Editing the object
            // returned by getAttributes is not enough on its own.
            activity.getWindow().setAttributes(attr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void enableHuaweiNotch(Activity activity) {
        try {
            Class<?> layoutParamsExCls =
                    Class.forName("com.huawei.android.view.LayoutParamsEx");
            // The vendor wrapper is built around the current window attributes so addHwFlags can
            // set its flag on them.
            Object layoutParamsExInstance =
                    layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class)
                                    .newInstance(activity.getWindow().getAttributes());

            Method addHuaweiFlag = layoutParamsExCls.getMethod("addHwFlags", int.class);
            addHuaweiFlag.invoke(layoutParamsExInstance, 
                    0x00010000 // 绘制全屏的flag
            );

            activity.getWindow().setAttributes(
                    (WindowManager.LayoutParams) layoutParamsExInstance
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void enableXiaomiNotch(Activity activity) {
        try {
            Class<?> layoutParamsExCls =
                    Class.forName("android.view.WindowManager$LayoutParams");    

            // extraFlags is a hidden int field, read and written on the attributes instance.
            Field extraFlagField = layoutParamsExCls.getDeclaredField("extraFlags");
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();

            int extraFlags =  extraFlagField.getInt(attr); 
            extraFlags |= 0x00000200; // 使用异形屏flag
            
            extraFlagField.setInt(attr, extraFlags);
            activity.getWindow().setAttributes(attr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void enableVivoNotch(Activity activity) {
        try {
            Class<?> FtFeatureCls = Class.forName("android.util.FtFeature");    

            Method isFeatureSupportMtd = FtFeatureCls
                .getMethod("isFeatureSupport", int.class);

             // 查询是否支持全面屏显示（结果未使用）
            boolean isFullDisplay = (Boolean) isFeatureSupportMtd.invoke(null, 0x00000020);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
