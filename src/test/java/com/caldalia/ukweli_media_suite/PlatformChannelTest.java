/*
 * Checks the platform channel's device queries. isInstalledFromPlayStore is true for the Play
 * Store installer and false with no installer or another one. findHardwareFmPackage picks among
 * known FM apps by the code's own list order, not by install order, and launchHardwareFmApp starts
 * the choice in a new task. getDeviceModel trims both parts and names the manufacturer once.
 */
package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.PLATFORM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dartside.DartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {

    private final DartSide dart = new DartSide();
    private final ShadowPackageManager packages = shadowOf(dart.activity.getPackageManager());

    @Test
    public void playStoreInstallIsToldFromOtherInstallers() throws Exception {
        // No install source has been set yet, which counts as not from the store.
        assertEquals(false, dart.call(PLATFORM, "isInstalledFromPlayStore"));
        String self = dart.activity.getPackageName();
        packages.setInstallSourceInfo(self, "com.amazon.venezia", "com.amazon.venezia");
        assertEquals(false, dart.call(PLATFORM, "isInstalledFromPlayStore"));
        packages.setInstallSourceInfo(self, "com.android.vending", "com.android.vending");
        assertEquals(true, dart.call(PLATFORM, "isInstalledFromPlayStore"));
    }

    @Test
    public void fmAppIsTheFirstInListOrderAndLaunchesInANewTask() throws Exception {
        // With no FM app installed the package is null and launching reports false.
        assertNull(dart.call(PLATFORM, "findHardwareFmPackage"));
        assertEquals(false, dart.call(PLATFORM, "launchHardwareFmApp"));

        // Installed in this order, yet the second is chosen and the last is not matched, so the
        // code's list decides.
        DartConsole.install(dart.activity.getPackageManager(), "com.miui.fm");
        DartConsole.install(dart.activity.getPackageManager(), "com.sec.android.app.fm");
        DartConsole.install(dart.activity.getPackageManager(), "com.example.fmradio");
        assertEquals("com.sec.android.app.fm", dart.call(PLATFORM, "findHardwareFmPackage"));
        assertEquals(true, dart.call(PLATFORM, "launchHardwareFmApp"));
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("com.sec.android.app.fm", started.getComponent().getPackageName());
        // Only the new-task bit is masked out, since other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Sets the build values and asks the same running activity, so each call reads the current
     * values.
     */
    private String model(String manufacturer, String model) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return dart.call(PLATFORM, "getDeviceModel");
    }

    @Test
    public void deviceModelNamesTheManufacturerOnce() throws Exception {
        // The model already starts with the manufacturer, ignoring case, so it is not repeated.
        assertEquals("Samsung Galaxy A15", model("samsung", "Samsung Galaxy A15"));
        assertEquals("Xiaomi Redmi Note 12", model(" Xiaomi ", " Redmi Note 12 "));
        // An empty manufacturer leaves the model alone; an empty model leaves just the
        // manufacturer.
        assertEquals("Pixel 8", model("", "Pixel 8"));
        assertEquals("HMD", model("HMD", ""));
    }
}
