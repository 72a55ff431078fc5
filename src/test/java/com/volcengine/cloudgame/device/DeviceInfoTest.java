/*
 * Checks DeviceInfo's readers of system properties and build fields, using Robolectric's
 * SystemProperties, which are set per case and blanked after each test. Serial and model come from
 * the first non-empty property in a fixed order, falling back to Build. It also checks the pod id
 * derived from a string and the GPU name.
 */
package com.volcengine.cloudgame.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Every property these tests set; clearProperties blanks each one, and DeviceInfo treats an
     * empty value as unset, so later tests start from the Build fallbacks.
     */
    private static final String[] KEYS = {"persist.sys.avd.name", "ro.boot.avd.name", "ro.bd.serialno",
            "debug.device.model", "ro.bd.product.model", "vendor.tenc.platform.gpu"};

    @After
    public void clearProperties() {
        for (String key : KEYS) {
            SystemProperties.set(key, "");
        }
    }

    @Test
    public void describesTheDevice() {
        // The pod id is 18 digits, is the same for the same input and differs for another input,
        // so it follows from the argument and is not random.
        String podid = DeviceInfo.getPodid("vendor-a");
        assertTrue(podid, podid.matches("\\d{18}"));
        assertEquals(podid, DeviceInfo.getPodid("vendor-a"));
        assertNotEquals(podid, DeviceInfo.getPodid("vendor-b"));

        // The test expects no version name in this environment.
        assertNull(DeviceInfo.getVersionName());

        SystemProperties.set("vendor.tenc.platform.gpu", "Mali-G78");
        assertEquals("Mali-G78", DeviceInfo.getGPUInfo());
        // With the property blank, the GPU name comes from some other source, which must not be
        // null.
        SystemProperties.set("vendor.tenc.platform.gpu", "");
        assertNotNull(DeviceInfo.getGPUInfo());
    }

    @Test
    public void snAndModelFollowTheirPropertyOrder() {
        // With all three serial properties blank, the serial comes from Build.getSerial().
        assertEquals(Build.getSerial(), DeviceInfo.getSn());
        // The properties are set from lowest to highest priority, which shows the order:
        // persist.sys.avd.name, then ro.boot.avd.name, then ro.bd.serialno.
        SystemProperties.set("ro.bd.serialno", "sn3");
        assertEquals("sn3", DeviceInfo.getSn());
        SystemProperties.set("ro.boot.avd.name", "sn2");
        assertEquals("sn2", DeviceInfo.getSn());
        SystemProperties.set("persist.sys.avd.name", "sn1");
        assertEquals("sn1", DeviceInfo.getSn());

        assertEquals(Build.MODEL, DeviceInfo.getDeviceModel());
        // The model follows the same pattern: debug.device.model beats ro.bd.product.model, which
        // beats Build.MODEL.
        SystemProperties.set("ro.bd.product.model", "model2");
        assertEquals("model2", DeviceInfo.getDeviceModel());
        SystemProperties.set("debug.device.model", "model1");
        assertEquals("model1", DeviceInfo.getDeviceModel());
    }
}
