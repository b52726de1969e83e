/*
 * Asks the user for the notification-posting permission when it is not already granted, after
 * initializing RUtil with the activity. The call returns null at once and does not report the
 * user's answer.
 */
package com.fenraren.ane.tools;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetNotificationPermission implements FREFunction {

    private static String TAG = "GetNotificationPermission";

    private static FREContext _context;
    FrameLayout mLayout = null;
    RelativeLayout mDialogLayout = null;

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        try {
            // The context is kept in a static field shared by all instances, so the last caller's
            // context wins.
            _context = context;

            RUtil.getInstance().init(_context.getActivity());

            if (Build.VERSION.SDK_INT >= 23) {
                if (_context.getActivity().checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
                    // 1 is the request code the activity receives along with the permission
                    // result.
                    _context.getActivity().requestPermissions(new String[]{
                            "android.permission.POST_NOTIFICATIONS"}, 1);
                }
            }

        } catch (Exception e) {
            Log.d("GetNotificationPermission Exception",e.toString());
            e.printStackTrace();
        }

        return objectString ;
    }
}
