/*
 * Collects device identity and build details from Android APIs and system properties, keeping some
 * results in static fields. Most lookups try a chain of properties in a fixed order and fall back
 * to Build constants. Calls that need a Context (Android ID, package version) read the static
 * gContext, so it has to be assigned before them; without it they yield an empty string or the
 * unfilled cache. getPodid combines model, a caller-supplied vendor id, Android ID and serial into
 * a short digest-derived id.
 */
package com.volcengine.cloudgame.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.streamingengine.Bytedance.OpenGLUtils;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.utils.SystemUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

public class DeviceInfo {
    /**
     * Must be set before getVersionName or getPodid can read package or secure settings data;
     * while null, those paths return early or use an empty value.
     */
    public static Context gContext = null;
    private static String gVersionName = null;
    private static int gVersionCode = -1;
    private static String gDeviceModel = null;
    private static String gIncremental = null;

    public static String getPodid(String vendorId) {
        try {
            // If gContext is null the Android ID part is empty, so the id then depends only on
            // model, vendor id and serial.
            String input = Build.MODEL + vendorId + getAndroid() + getSn();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the digest a non-negative number; its decimal form is cut to the
            // first 18 digits. If that form has fewer than 18 digits, substring throws and the
            // property fallback below runs.
            BigInteger bi = new BigInteger(1, bytes);
            String md5sum = bi.toString();
            md5sum = md5sum.substring(0, 18);
            return md5sum;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when hashing throws: reuse a stored device id, or create a 10-digit random
        // one and store it in the property so later fallbacks return the same value.
        String did = SystemUtils.getProperty("persist.sys.deviceid", "");
        if (did != null && did.isEmpty()) {
            did = randomString(10);
            SystemUtils.setProperty("persist.sys.deviceid", did);
        }
        return did;
    }

    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        final String DATA = "0123456789";
        // Each digit is drawn uniformly from 0 to 9, so the result is numeric text of exactly len
        // characters; len 0 gives an empty string.
        Random RANDOM = new Random();
        for (int i = 0; i < len; i++) {
            sb.append(DATA.charAt(RANDOM.nextInt(DATA.length())));
        }
        return sb.toString();
    }

    public static String getGPUInfo() {
        // A non-empty platform property is returned without creating any GL context.
        String info = SystemUtils.getProperty("vendor.tenc.platform.gpu", "");
        if (!info.isEmpty()) return info;

        // 使用OpenGL获取
        OpenGLUtils openGLUtils = new OpenGLUtils(3);
        // glGetString only returns data with a current context, so one is made current first and
        // released after both strings are read.
        openGLUtils.makeCurrent();
        String vendorName = GLES20.glGetString(GLES20.GL_VENDOR);
        String deviceName = GLES20.glGetString(GLES20.GL_RENDERER);
        openGLUtils.release();

        return vendorName + "-" + deviceName;
    }

    public static String getSn() {
        // Lookup order: the two AVD name properties, then the vendor serial property, then
        // Build.getSerial on API 26 and later, and ro.serialno only on older releases.
        String sn = SystemUtils.getProperty("persist.sys.avd.name", "");
        if (!sn.isEmpty()) {
            return sn;
        }

        sn = SystemUtils.getProperty("ro.boot.avd.name", "");
        if (!sn.isEmpty())
            return sn;

        sn = SystemUtils.getProperty("ro.bd.serialno", "");
        if (!sn.isEmpty())
            return sn;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return Build.getSerial();

        return SystemUtils.getProperty("ro.serialno", "");
    }

    private static String getAndroid() {
        if (gContext != null) {
            // Returns the secure Android ID for this device; with no Context the ID part is blank.
            return Settings.Secure.getString(gContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return "";
    }

    public static String getVersionName() {
        // Name and code are fetched together once; after a non-empty name is stored, later calls
        // skip the package lookup.
        if (!TextUtils.isEmpty(gVersionName)) {
            return gVersionName;
        }

        // Without a Context this returns the unfilled cache instead of querying the package
        // manager.
        if (gContext == null) return gVersionName;

        try {
            PackageManager packageManager = gContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(gContext.getPackageName(), 0);
            gVersionName = packageInfo.versionName;
            gVersionCode = packageInfo.versionCode;
            Logger.d("VersionInfo", "Version Name: " + gVersionName);
            Logger.d("VersionInfo", "Version Code: " + gVersionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gVersionName;
    }

    public static String getDeviceModel() {
        // Not cached across calls: each call rereads the debug override first, then the vendor
        // model property, then Build.MODEL.
        gDeviceModel = SystemUtils.getProperty("debug.device.model", "");
        if (!TextUtils.isEmpty(gDeviceModel)) {
            return gDeviceModel;
        }

        gDeviceModel = SystemUtils.getProperty("ro.bd.product.model", "");
        if (!TextUtils.isEmpty(gDeviceModel)) {
            return gDeviceModel;
        }

        gDeviceModel = Build.MODEL;
        return gDeviceModel;
    }

    public static String getSoftwareVersion() {
        if (!TextUtils.isEmpty(gIncremental)) {
            return gIncremental;
        }

        // 镜像构建时间
        if (Build.TIME > 0) {
            // Build.TIME is in milliseconds, so 5000 becomes "5"; whenever it is positive the
            // properties below are never consulted.
            gIncremental = (Build.TIME / 1000) + "";
            return gIncremental;
        }

        String version = SystemUtils.getProperty("debug.runtime.incremental", "");
        if (!TextUtils.isEmpty(version)) {
            gIncremental = version;
            return gIncremental;
        }

        version = SystemUtils.getProperty("ro.bd.build.version.incremental", "");
        if (!TextUtils.isEmpty(version)) {
            gIncremental = version;
            return gIncremental;
        }

        // Final fallback, stored like the others so later calls skip the property reads.
        gIncremental = Build.VERSION.INCREMENTAL;
        return gIncremental;
    }
}
