/*
 * Returns the notch size as the string "x,y". On API 28 and above it reads the safe insets that
 * GetNotchCount stored in Extension.context, so it gives "0,0" until that check has finished.
 * Below API 28 it returns the status bar height as x and 0 as y.
 */
package com.fenraren.ane.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetNotchSize implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        try {
            int[] size = getNotchSize(context.getActivity());
            objectString = FREObject.newObject(size[0]+","+size[1]);
        } catch (Exception e) {
            Log.d("GetNotchSize",e.toString());
            e.printStackTrace();
        }

        return objectString ;
    }


    public static int[] getNotchSize(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            try {
                int xSize = 0;
                int ySize = 0;
                if (Build.VERSION.SDK_INT >= 28) {
                    xSize = Extension.context.notchSizeX;
                    ySize = Extension.context.notchSizeY;
                    ret = new int[]{xSize, ySize};
                } else {
                    int resourceId = context.getResources().getIdentifier("status_bar_height",  "dimen", "android");
                    // For example, a 72-pixel status bar yields "72,0", and a missing resource
                    // yields "0,0".
                    xSize = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;

                    ret = new int[]{xSize, ySize};
                }
                // Any exception leaves ret at its initial {0, 0}, which is then returned below.
                return ret;
            } catch (Exception e) {
                Log.d("getHuaweiNotchSize",e.toString());
            }
        } catch (Throwable e) { }
        return ret;
    }
}
