/*
 * Looks up the window service binder once per ServiceManager instance and wraps it, so callers can
 * reach display and animation settings without handling binder exceptions. Each wrapper method
 * catches RemoteException, logs it under the outer TAG, and returns 0 or nothing. The
 * focused-package lookup also catches any reflection failure and returns null.
 */
package com.android.cloudgame.wrappers;

import android.graphics.Point;
import android.os.RemoteException;
import android.view.IRotationWatcher;
import android.view.IWindowManager;

import com.android.cloudgame.utils.log.ALogUtil;

import java.lang.reflect.Method;

/**
 * Reaches hidden system services through android.os.ServiceManager.
 */
public class ServiceManager {
    private static final String TAG = "ServiceManager";
    /**
     * Built on the first getWindowManager call and then reused; the method is synchronized so two
     * threads cannot each build one.
     */
    private WindowManager mWindowManager;

    public synchronized WindowManager getWindowManager() {
        if (mWindowManager == null) {
            // getService returns the raw binder registered as "window", and asInterface turns it
            // into an IWindowManager proxy.
            mWindowManager = new WindowManager(IWindowManager.Stub.asInterface(
                    android.os.ServiceManager.getService("window")));
        }
        return mWindowManager;
    }

    /**
     * IWindowManager calls on the default display; a RemoteException is logged and the default
     * value returned.
     */
    public static class WindowManager {
        /**
         * Used by every call except getFocusedWinPkgForDisplayId and the two animation-scale
         * calls, which take no display.
         */
        private static final int DEFAULT_DISPLAY = 0;
        private final IWindowManager mManager;

        /**
         * Package-private, so code outside this package gets a wrapper only from getWindowManager.
         */
        WindowManager(IWindowManager manager) {
            mManager = manager;
        }

        /**
         * The call fills the caller's Point. A RemoteException is logged and not rethrown, so
         * nothing returned tells the caller whether size was set.
         */
        public void getInitialDisplaySize(Point size) {
            try {
                mManager.getInitialDisplaySize(DEFAULT_DISPLAY, size);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "getInitialDisplaySize " + e);
            }
        }

        public void getBaseDisplaySize(Point size) {
            try {
                mManager.getBaseDisplaySize(DEFAULT_DISPLAY, size);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "getBaseDisplaySize " + e);
            }
        }

        /**
         * Pairs with clearForcedDisplaySize, which takes only the display.
         */
        public void setForcedDisplaySize(int width, int height) {
            try {
                mManager.setForcedDisplaySize(DEFAULT_DISPLAY, width, height);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "setForcedDisplaySize " + e);
            }
        }

        public void clearForcedDisplaySize() {
            try {
                mManager.clearForcedDisplaySize(DEFAULT_DISPLAY);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "clearForcedDisplaySize " + e);
            }
        }

        /**
         * 0 is the failure result and also a value the service could return, so the two cases look
         * the same to the caller.
         */
        public int getBaseDisplayDensity() {
            try {
                return mManager.getBaseDisplayDensity(DEFAULT_DISPLAY);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "getBaseDisplayDensity " + e);
                return 0;
            }
        }

        public void setForcedDisplayDensityForUser(int density, int userId) {
            try {
                mManager.setForcedDisplayDensityForUser(DEFAULT_DISPLAY, density, userId);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "setForcedDisplayDensityForUser " + e);
            }
        }

        /**
         * which is passed straight through and selects the scale; no display is involved.
         */
        public float getAnimationScale(int which) {
            try {
                return mManager.getAnimationScale(which);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "getAnimationScale " + e);
                return 0;
            }
        }

        public void setAnimationScale(int which, float scale) {
            try {
                mManager.setAnimationScale(which, scale);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "setAnimationScale " + e);
            }
        }

        /**
         * watchRotation takes the watcher first and the display second, the reverse of the other
         * calls here.
         */
        public void registerRotationWatcher(IRotationWatcher watcher) {
            try {
                mManager.watchRotation(watcher, DEFAULT_DISPLAY);
            } catch (RemoteException e) {
                ALogUtil.e(TAG, "registerRotationWatcher " + e);
            }
        }

        /**
         * Only some system images have this call, so it is looked up by reflection; null where it
         * is absent.
         */
        public String getFocusedWinPkgForDisplayId(int displayId) {
            // getMethod searches the proxy's runtime class for a public method with one int
            // parameter. A missing method, a failing invoke and a non-String result all land in
            // the catch and give null, and so does a method that itself returns null.
            try {
                Method method = mManager.getClass().getMethod("getFocusedWinPkgForDisplayId", int.class);
                return (String) method.invoke(mManager, displayId);
            } catch (Exception e) {
                ALogUtil.e(TAG, "getFocusedWinPkgForDisplayId " + e);
                return null;
            }
        }
    }
}
