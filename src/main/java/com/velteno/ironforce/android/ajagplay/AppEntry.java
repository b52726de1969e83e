/*
 * Acts as the app's activity, adding nothing to UnityMainActivity; onCreate only calls the parent.
 */
package com.velteno.ironforce.android.ajagplay;

import android.os.Bundle;

import com.galmetix.ironforce_main.UnityMainActivity;

public class AppEntry extends UnityMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
