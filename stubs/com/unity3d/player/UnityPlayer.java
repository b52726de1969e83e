// Stand-in for the Unity engine's player view (com.unity3d.player, not served): a plain
// FrameLayout; messages to the game's objects are printed instead of reaching a C# script.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + payload + ")");
    }
}
