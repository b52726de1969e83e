// Stand-in for the Adobe AIR runtime (com.adobe.air, not served).
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback {
    void onActivityStateChanged(AndroidActivityWrapper.ActivityState state);

    void onConfigurationChanged(Configuration config);
}
