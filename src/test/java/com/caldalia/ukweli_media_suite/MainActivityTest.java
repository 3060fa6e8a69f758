package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.DJ;
import static com.caldalia.ukweli_media_suite.DartSide.NOT_IMPLEMENTED;
import static com.caldalia.ukweli_media_suite.DartSide.PLATFORM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startedActivityAnswersBothChannels() throws Exception {
        ShadowBuild.setManufacturer("Tecno");
        ShadowBuild.setModel("Spark 20");
        DartSide dart = new DartSide();
        assertEquals("Tecno Spark 20", dart.call(PLATFORM, "getDeviceModel"));
        assertSame(NOT_IMPLEMENTED, dart.call(DJ, "noSuchMethod"));
        assertSame(NOT_IMPLEMENTED, dart.call(PLATFORM, "noSuchMethod"));
    }
}
