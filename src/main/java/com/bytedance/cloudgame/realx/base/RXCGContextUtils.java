package com.bytedance.cloudgame.realx.base;

import android.app.ActivityThread;
import android.content.Context;

public class RXCGContextUtils {
    /**
     * The process's Application, so no caller has to set a context first.
     */
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
