/*
 * Exercises ScreenUtils against Robolectric's 320x470 display, with ContextHolder set to the test
 * application before each test. Cutout results are read back from the debug.runtime.cutout system
 * property. tearDown resets the cutout and the display-size property so that no test inherits
 * another's values.
 */
package com.android.cloudgame.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {
    // A top-centre notch on the 320x470 display, as portrait and landscape clients at half size
    // see it.
    private static final String PORTRAIT = "{rotation:0,screenWidth:160,screenHeight:235,"
            + "safeInsets:{left:0,top:20,right:0,bottom:10},"
            + "boundingRects:[{left:60,top:0,right:100,bottom:20}]}";
    private static final String LANDSCAPE = "{rotation:90,screenWidth:235,screenHeight:160,"
            + "safeInsets:{left:20,top:0,right:10,bottom:0},"
            + "boundingRects:[{left:0,top:60,right:20,bottom:100}]}";
    /**
     * These are the portrait insets and rect doubled to the 320x470 display: top 20 and bottom 10
     * become 40 and 20, and the rect 60..100 by 0..20 becomes 120..200 by 0..40.
     */
    private static final String NOTCH = "0,40,0,20;120,0,200,40";

    @Before
    public void setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ScreenUtils.resetCutout();
        SystemProperties.set("persist.sys.displaysize", "");
    }

    private static String cutout() {
        return SystemProperties.get("debug.runtime.cutout", "");
    }

    @Test
    public void publishesCutoutForCurrentRotation() {
        assertEquals(new Point(320, 470), ScreenUtils.getPhysicalSize());
        ScreenUtils.calculateCutoutInfo(PORTRAIT, false);
        assertEquals(NOTCH, cutout());
        ScreenUtils.resetCutout();
        // The landscape client's left 20 and right 10 insets, turned back from rotation 90, are
        // expected to give the same portrait string.
        ScreenUtils.calculateCutoutInfo(LANDSCAPE, false);
        assertEquals(NOTCH, cutout());
    }

    @Test
    public void rejectedParamsKeepLastStringsAndResetClears() {
        ScreenUtils.calculateCutoutInfo(PORTRAIT, false);
        // An empty boundingRects list, and below a rotation of 45, are each expected to be
        // rejected, leaving the earlier string in place.
        ScreenUtils.calculateCutoutInfo(PORTRAIT.replaceAll("boundingRects:.*}]", "boundingRects:[]"), false);
        assertEquals(NOTCH, cutout());
        ScreenUtils.calculateCutoutInfo(PORTRAIT.replace("rotation:0", "rotation:45"), false);
        assertEquals(NOTCH, cutout());

        // null with true is expected to empty the property, as resetCutout does after a successful
        // call.
        ScreenUtils.calculateCutoutInfo(null, true);
        assertEquals("", cutout());
        ScreenUtils.calculateCutoutInfo(PORTRAIT, false);
        ScreenUtils.resetCutout();
        assertEquals("", cutout());
    }

    @Test
    public void windowManagerCallsReachRobolectric() {
        // Whatever size updateDisplaySize returns is expected in persist.sys.displaysize as width
        // x height.
        Point size = ScreenUtils.updateDisplaySize(160, 235);
        assertEquals(size.x + "x" + size.y, SystemProperties.get("persist.sys.displaysize"));
        ScreenUtils.clearDisplaySize();
        ScreenUtils.setDisplayDensity(240);
        ScreenUtils.setAnimationScale(0, 0.5f);
        // The 0, 0f and null expected here equal the fallback values that
        // ServiceManager.WindowManager returns when its call throws.
        assertEquals(0, ScreenUtils.getDisplayDensity());
        assertEquals(0f, ScreenUtils.getAnimationScale(0), 0);
        assertNull(ScreenUtils.getFocusedWinPkgForDisplayId(0));
    }
}
