package com.fenraren.ane.tools;

import android.app.Activity;

/** Looks up the app's resources by name, for extension code that has no R of its own. */
public class RUtil {
    private static RUtil instance;
    private Activity activity;

    public static RUtil getInstance() {
        if (instance == null) {
            instance = new RUtil();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    private int get(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    public int getLayout(String name) {
        return get(name, "layout");
    }

    public int getID(String name) {
        return get(name, "id");
    }
}
