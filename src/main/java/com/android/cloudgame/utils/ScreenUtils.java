/*
 * Tracks the default display's size and rotation, and turns a client device's cutout description
 * into per-rotation strings published through the system property debug.runtime.cutout. The static
 * initializer reads the real display size (normalized to the unrotated orientation) and the
 * initial physical size. It then registers a rotation watcher that stores each new rotation,
 * notifies the optional RotationListener and republishes the cutout for that rotation.
 * calculateCutoutInfo stores the client JSON and publishes at once; updateCutoutInfo rebuilds all
 * four rotation strings from that JSON before picking one. The remaining methods read or force
 * window-manager display size, density and animation scales.
 */
package com.android.cloudgame.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.Surface;
import android.view.WindowManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.cloudgame.wrappers.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenUtils {
    /**
     * Receives the raw rotation value delivered to the watcher, before the cutout for that
     * rotation is republished.
     */
    public interface RotationListener {
        void onRotationChanged(int rotation);
    }

    private static final String TAG = "CloudDevice";

    /**
     * Real size of the default display, with width and height swapped when the display is at 90 or
     * 270 so it holds the unrotated size; updateWindowSize replaces this object rather than
     * mutating it.
     */
    private static Point sDisplaySize = new Point();
    /**
     * Last known rotation as a Surface.ROTATION_* value (0 to 3); volatile because the rotation
     * watcher writes it from a binder thread while other threads read it.
     */
    private static volatile int sOrientation;
    /**
     * Initial display size from the window manager, or sDisplaySize when either dimension is
     * reported as zero; client coordinates are scaled against this size.
     */
    private static final Point sPhysicalSize;
    private static final ServiceManager serviceManager = new ServiceManager();
    private static RotationListener rotationListener;

    /**
     * Client screen JSON last stored by calculateCutoutInfo; while it is null, computeCutoutInfo
     * returns without touching the caches.
     */
    private static String sClientScreenParamsStr;
    /**
     * Cached cutout strings for 0, 90, 180 and 270 degrees, each holding "left,top,right,bottom"
     * safe insets followed by ";left,top,right,bottom" for every bounding rect, in physical
     * pixels.
     */
    private static String mCutoutInfo0;
    private static String mCutoutInfo90;
    private static String mCutoutInfo180;
    private static String mCutoutInfo270;

    static {
        // Runs once, on first use of the class, so ContextHolder must already hold a context by
        // then.
        Context context = ContextHolder.getContext();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(sDisplaySize);
        // Rotations 1 and 3 are ROTATION_90 and ROTATION_270, where getRealSize reports the
        // rotated size; swapping restores the natural size, e.g. 2400x1080 becomes 1080x2400.
        if (display.getRotation() % 2 != 0) {
            int tmp = sDisplaySize.x;
            sDisplaySize.x = sDisplaySize.y;
            sDisplaySize.y = tmp;
        }
        ALogUtil.e(TAG, "sDisplaySize: " + sDisplaySize);
        sOrientation = display.getRotation();
        sPhysicalSize = new Point();
        serviceManager.getWindowManager().getInitialDisplaySize(sPhysicalSize);
        // A zero dimension would make the scale factors in computeCutoutInfo zero, so the display
        // size stands in.
        if (sPhysicalSize.x == 0 || sPhysicalSize.y == 0) {
            sPhysicalSize.x = sDisplaySize.x;
            sPhysicalSize.y = sDisplaySize.y;
        }

        // The watcher keeps sOrientation current, calls the listener, and only then recomputes and
        // publishes the cutout string for the new rotation.
        serviceManager.getWindowManager().registerRotationWatcher(new IRotationWatcher.Stub() {
            @Override
            public void onRotationChanged(int rotation) throws RemoteException {
                ALogUtil.e(TAG, "onRotationChanged:" + rotation);
                sOrientation = rotation;
                if (rotationListener != null) {
                    rotationListener.onRotationChanged(rotation);
                }
                updateCutoutInfo(sOrientation);
            }
        });
    }

    /**
     * Clears every cached string and the stored JSON and writes an empty property, so later
     * rotations publish nothing useful until calculateCutoutInfo receives new JSON.
     */
    public static synchronized void resetCutout() {
        ALogUtil.d(TAG, "resetCutout");
        mCutoutInfo0 = null;
        mCutoutInfo90 = null;
        mCutoutInfo180 = null;
        mCutoutInfo270 = null;
        sClientScreenParamsStr = null;
        SystemProperties.set("debug.runtime.cutout", "");
    }

    public static synchronized void setRotationListener(RotationListener rotationListener) {
        ScreenUtils.rotationListener = rotationListener;
    }

    /**
     * Call updateWindowSize after setting the resolution.
     */
    public static void updateWindowSize() {
        // A new Point is allocated, so any Point previously returned by getDisplaySize keeps the
        // old size.
        sDisplaySize = new Point();
        Context context = ContextHolder.getContext();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(sDisplaySize);
        if (display.getRotation() % 2 != 0) {
            int tmp = sDisplaySize.x;
            sDisplaySize.x = sDisplaySize.y;
            sDisplaySize.y = tmp;
        }
        ALogUtil.e(TAG, "updateWindowSize: sDisplaySize" + sDisplaySize);
    }

    /**
     * With reset true the JSON argument is ignored and the cutout is cleared; otherwise the JSON
     * is stored and the cutout for the current rotation is computed and published immediately.
     */
    public static synchronized void calculateCutoutInfo(String client_screen_params_str, boolean reset) {
        if (reset) {
            resetCutout();
            ALogUtil.d(TAG, "updateCutoutSize reset");
            return;
        }
        sClientScreenParamsStr = client_screen_params_str;
        updateCutoutInfo(sOrientation);
    }

    /**
     * Parses the stored JSON (rotation in degrees, screenWidth, screenHeight, safeInsets,
     * boundingRects), scales it from client pixels to the physical size and builds one string per
     * target rotation. A missing key throws JSONException, caught below; that, an empty
     * boundingRects array or an unknown rotation leaves the previous caches in place.
     */
    private static void computeCutoutInfo() {
        if (sClientScreenParamsStr == null) {
            return;
        }
        try {
            JSONObject client_screen_params = new JSONObject(sClientScreenParamsStr);
            int inputRotation = client_screen_params.getInt("rotation");
            int screenClientHeight = client_screen_params.getInt("screenHeight");
            int screenClientWidth = client_screen_params.getInt("screenWidth");
            JSONArray boundingRectsArray = client_screen_params.getJSONArray("boundingRects");
            if (boundingRectsArray.length() == 0) {
                ALogUtil.i(TAG, "updateCutoutSize boundingRectsArray error");
                return;
            }

            StringBuilder resultStr0 = new StringBuilder();
            StringBuilder resultStr90 = new StringBuilder();
            StringBuilder resultStr180 = new StringBuilder();
            StringBuilder resultStr270 = new StringBuilder();

            float scaleH;
            float scaleV;

            // the client rotation is given in degrees
            switch (inputRotation) {
                // At rotation 0 with a 1080x2400 physical size and a 1170x2532 client, scaleH =
                // 1080/1170 ≈ 0.923 and scaleV = 2400/2532 ≈ 0.948; at 90 or 270 the client's
                // width is paired with sPhysicalSize.y instead.
                case 0:
                case 180:
                    scaleH = (float) sPhysicalSize.x / screenClientWidth;
                    scaleV = (float) sPhysicalSize.y / screenClientHeight;
                    break;
                case 90:
                case 270:
                    scaleH = (float) sPhysicalSize.y / screenClientWidth;
                    scaleV = (float) sPhysicalSize.x / screenClientHeight;
                    break;
                default:
                    ALogUtil.e(TAG, "updateCutoutSize inputRotation error");
                    return;
            }
            // Each pass builds the string for one target rotation, starting again from the same
            // unrotated client insets and rects.
            int[] degrees = {0, 90, 180, 270};
            for (int degree : degrees) {
                // 安全区
                JSONObject safeInsetsObject = client_screen_params.getJSONObject("safeInsets");
                // Scaled values are truncated toward zero, e.g. a top inset of 47 at scaleV 0.948
                // gives 44.
                Rect safeInsets = new Rect(
                        (int) (safeInsetsObject.getInt("left") * scaleH),
                        (int) (safeInsetsObject.getInt("top") * scaleV),
                        (int) (safeInsetsObject.getInt("right") * scaleH),
                        (int) (safeInsetsObject.getInt("bottom") * scaleV)
                );

                // 旋转后的安全区
                safeInsets = rotateSafeInsets(safeInsets, inputRotation, degree,
                        screenClientWidth, screenClientHeight);

                StringBuilder currentResultStr;
                switch (degree) {
                    case 0:
                        currentResultStr = resultStr0;
                        break;
                    case 90:
                        currentResultStr = resultStr90;
                        break;
                    case 180:
                        currentResultStr = resultStr180;
                        break;
                    case 270:
                        currentResultStr = resultStr270;
                        break;
                    default:
                        continue; // should never reach here
                }

                // Insets always come first, with no leading separator, so each bounding rect below
                // is preceded by ';'.
                currentResultStr.append(safeInsets.left).append(",");
                currentResultStr.append(safeInsets.top).append(",");
                currentResultStr.append(safeInsets.right).append(",");
                currentResultStr.append(safeInsets.bottom);

                // 挖孔裁切
                for (int i = 0; i < boundingRectsArray.length(); i++) {
                    // Each bounding rect is scaled like the insets and then turned from the
                    // client's rotation to the target degree.
                    JSONObject boundRect = boundingRectsArray.getJSONObject(i);
                    int left = (int) (boundRect.getInt("left") * scaleH);
                    int top = (int) (boundRect.getInt("top") * scaleV);
                    int right = (int) (boundRect.getInt("right") * scaleH);
                    int bottom = (int) (boundRect.getInt("bottom") * scaleV);
                    Rect rect = new Rect(left, top, right, bottom);

                    // The rect is scaled already, so it turns within the scaled client size.
                    rect = rotateBoundingRect(rect, inputRotation, degree,
                            Math.round(screenClientWidth * scaleH), Math.round(screenClientHeight * scaleV));

                    currentResultStr.append(";");
                    currentResultStr.append(rect.left).append(",").append(rect.top)
                            .append(",").append(rect.right).append(",").append(rect.bottom);
                }
            }

            ALogUtil.d(TAG,
                    "client_screen_params = " + client_screen_params
                            + "\t resultStr0 = " + resultStr0
                            + "\t resultStr90 = " + resultStr90
                            + "\t resultStr180 = " + resultStr180
                            + "\t resultStr270 = " + resultStr270
                            + "\t sPhysicalSize.x = " + sPhysicalSize.x
                            + "\t sPhysicalSize.y = " + sPhysicalSize.y
                            + "\t scaleH = " + scaleH
                            + "\t scaleV = " + scaleV
            );

            // Caches are replaced only after all four strings are built, so an exception part way
            // through leaves the earlier set intact.
            mCutoutInfo0 = resultStr0.toString();
            mCutoutInfo90 = resultStr90.toString();
            mCutoutInfo180 = resultStr180.toString();
            mCutoutInfo270 = resultStr270.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes all four strings from the stored JSON, then publishes the one for the given
     * rotation. Labels accept both Surface constants 0 to 3 and degrees 90, 180, 270; 0 serves
     * both ROTATION_0 and 0 degrees, and any other value publishes an empty string.
     */
    private static synchronized void updateCutoutInfo(int rotation) {
        computeCutoutInfo();
        String retStr = "";
        // accepts both Surface rotation constants and degrees
        switch (rotation) {
            case Surface.ROTATION_0:
                retStr = mCutoutInfo0;
                break;
            case Surface.ROTATION_90:
            case 90:
                retStr = mCutoutInfo90;
                break;
            case Surface.ROTATION_180:
            case 180:
                retStr = mCutoutInfo180;
                break;
            case Surface.ROTATION_270:
            case 270:
                retStr = mCutoutInfo270;
                break;
            default:
                ALogUtil.e(TAG, "updateCutoutInfo failed, rotation = " + rotation);
                break;
        }
        ALogUtil.d(TAG, "updateCutoutInfo retStr = " + retStr);
        SystemProperties.set("debug.runtime.cutout", retStr);
    }

    /**
     * Applies ((to - from + 360) % 360) / 90 quarter turns, each mapping (left, top, right,
     * bottom) to (top, right, bottom, left); from 90 to 0 gives 3 turns, and one turn makes insets
     * (0, 44, 0, 30) into (44, 0, 30, 0).
     */
    private static Rect rotateSafeInsets(Rect rect, int fromRotation, int toRotation, int width, int height) {
        for (int i = 0; i < (toRotation - fromRotation + 360) % 360 / 90; i++) {
            rect = new Rect(rect.top, rect.right, rect.bottom, rect.left);
        }
        return rect;
    }

    /**
     * Uses the same turn count; each turn takes (top, width - right, bottom, width - left) and
     * then swaps width and height with XOR for the next turn. With width 1080 and height 2400,
     * rect (400, 0, 680, 80) becomes (0, 400, 80, 680) and the frame becomes 2400x1080.
     */
    private static Rect rotateBoundingRect(Rect rect, int fromRotation, int toRotation, int width, int height) {
        for (int i = 0; i < (toRotation - fromRotation + 360) % 360 / 90; i++) {
            rect = new Rect(rect.top, width - rect.right, rect.bottom, width - rect.left);
            width ^= height;
            height ^= width;
            width ^= height;
        }
        return rect;
    }

    public static Point getDisplaySize() {
        return sDisplaySize;
    }
    /**
     * Height-to-width ratio times ten, rounded by Math.rint (halves go to the even integer);
     * 1080x2400 gives 24000 / 1080 ≈ 22.2, so 22.
     */
    public static int getScreenRatio() {
        return (int)Math.rint((float) (sDisplaySize.y * 10) / sDisplaySize.x);
    }

    /**
     * Converts the Surface constant to degrees with 90 and 270 exchanged, so ROTATION_90 reports
     * 270 and ROTATION_270 reports 90; unknown values report 0.
     */
    public static synchronized int getRotation() {
        switch (sOrientation) {
            case Surface.ROTATION_0:
            default:
                return 0;
            case Surface.ROTATION_90:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 90;
        }
    }

    /**
     * Collapses rotation to two values: 0 for ROTATION_0, ROTATION_180 and unknown values, 270 for
     * ROTATION_90 and ROTATION_270.
     */
    public static synchronized int getRtcRotation() {
        switch (sOrientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            default:
                return 0;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return 270;
        }
    }

    public static int getOrientation() {
        return sOrientation;
    }

    public static boolean isDeviceRotated() {
        return (sOrientation == Surface.ROTATION_90 || sOrientation == Surface.ROTATION_270);
    }

    /**
     * Forces the display size, reads back the window manager's base size, persists it in
     * persist.sys.displaysize as "WxH" and refreshes sDisplaySize; the return value is the base
     * size read back, not the w and h passed in.
     */
    public static Point updateDisplaySize(int w, int h) {
        ALogUtil.i(TAG, "updateDisplaySize " + w + "x" + h);
        serviceManager.getWindowManager().setForcedDisplaySize(w, h);
        Point baseSize = new Point();
        serviceManager.getWindowManager().getBaseDisplaySize(baseSize);
        SystemProperties.set("persist.sys.displaysize", baseSize.x + "x" + baseSize.y);
        ALogUtil.i(TAG, "updateDisplaySize=> update " + baseSize.x + "x" + baseSize.y);
        updateWindowSize();
        return baseSize;
    }

    /**
     * Returns a fresh Point filled by getBaseDisplaySize, the same query updateDisplaySize
     * persists.
     */
    public static Point getOverrideSize() {
        Point initialSize = new Point();
        serviceManager.getWindowManager().getBaseDisplaySize(initialSize);
        return initialSize;
    }

    /**
     * Does not call updateWindowSize, so sDisplaySize keeps its previous value afterwards.
     */
    public static void clearDisplaySize() {
        serviceManager.getWindowManager().clearForcedDisplaySize();
    }

    public static Point getPhysicalSize() {
        return sPhysicalSize;
    }

    public static int getDisplayDensity() {
        return serviceManager.getWindowManager().getBaseDisplayDensity();
    }

    /**
     * Applies the density for UserHandle.USER_CURRENT, the current foreground user.
     */
    public static void setDisplayDensity(int density) {
        serviceManager.getWindowManager().setForcedDisplayDensityForUser(density, UserHandle.USER_CURRENT);
    }

    public static float getAnimationScale(int which) {
        return serviceManager.getWindowManager().getAnimationScale(which);
    }

    public static void setAnimationScale(int which, float scale) {
        serviceManager.getWindowManager().setAnimationScale(which, scale);
    }

    public static String getFocusedWinPkgForDisplayId(int displayId) {
        return serviceManager.getWindowManager().getFocusedWinPkgForDisplayId(displayId);
    }
}
