package com.android.cloudgame.utils;

import android.content.Context;

/**
 * Process-wide context; the library's caller sets it before ScreenUtils is first used.
 */
public class ContextHolder {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
