/*
 * Starts MainActivity and checks its two channels. getDeviceModel joins manufacturer and model,
 * unknown methods on either channel reply not-implemented, and destroying the activity stops the
 * microphone engine and releases the sound pool it created.
 */
package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.DJ;
import static com.caldalia.ukweli_media_suite.DartSide.NOT_IMPLEMENTED;
import static com.caldalia.ukweli_media_suite.DartSide.PLATFORM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startedActivityAnswersBothChannels() throws Exception {
        // The build values are set before the activity starts so the channel reads them on its
        // first call.
        ShadowBuild.setManufacturer("Tecno");
        ShadowBuild.setModel("Spark 20");
        DartSide dart = new DartSide();
        assertEquals("Tecno Spark 20", dart.call(PLATFORM, "getDeviceModel"));
        // Identity check: Reply turns notImplemented into the NOT_IMPLEMENTED marker object, so
        // assertSame shows the handler declined the call.
        assertSame(NOT_IMPLEMENTED, dart.call(DJ, "noSuchMethod"));
        assertSame(NOT_IMPLEMENTED, dart.call(PLATFORM, "noSuchMethod"));
    }

    @Test
    public void destroyingTheActivityReleasesTheEnginesItMade() throws Exception {
        // Without the record-audio grant, startMicTalkOver would reply false and no engine would
        // be created.
        DartSide dart = new DartSide().grant(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, dart.call(DJ, "startMicTalkOver"));
        dart.call(DJ, "initSfx");
        // The engines are taken from private fields while the activity lives, so their state can
        // still be inspected after destroy.
        DjMicEngine mic = ReflectionHelpers.getField(dart.activity, "djMic");
        DjSfxEngine sfx = ReflectionHelpers.getField(dart.activity, "djSfx");
        dart.controller.pause().stop().destroy();
        assertFalse(mic.isMicLive());
        // A null sound pool shows the effects engine let go of its pool when the activity was
        // destroyed.
        assertNull(ReflectionHelpers.getField(sfx, "soundPool"));
    }
}
