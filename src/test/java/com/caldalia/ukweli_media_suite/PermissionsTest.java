/*
 * Checks the runtime permission requests on the DJ channel. requestMicPermission and
 * requestMediaPermissions reply at once when already granted; otherwise they ask the system and
 * reply from onRequestPermissionsResult. The tests call that callback themselves, using the
 * request code the shadow activity recorded. They show that one media grant is enough, an empty
 * result counts as denied, and a newer request first answers the pending one with false.
 */
package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.DJ;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Same values as PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;

    private final DartSide dart = new DartSide();

    /**
     * Gives null when the activity has asked for nothing.
     */
    private PermissionsRequest asked() {
        return shadowOf(dart.activity).getLastRequestedPermission();
    }

    @Test
    public void micPermissionIsAskedForAndAnsweredWithTheSystemsResult() throws Exception {
        // send rather than call, since the reply comes only after the permission callback, which
        // call would never reach.
        DartSide.Reply reply = dart.send(DJ, "requestMicPermission");
        assertFalse(reply.answered);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked().requestedPermissions);
        // The recorded request code is passed back so the activity can match the result to the
        // pending reply.
        dart.activity.onRequestPermissionsResult(asked().requestCode, asked().requestedPermissions, new int[] { GRANTED });
        assertEquals(true, reply.value);
    }

    @Test
    public void aGrantedPermissionAnswersAtOnceWithoutAsking() throws Exception {
        dart.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals(true, dart.call(DJ, "requestMicPermission"));
        assertEquals(true, dart.call(DJ, "requestMediaPermissions"));
        assertNull(asked());
    }

    @Test
    public void mediaPermissionsAskOnlyForWhatIsMissingAndAnyGrantCounts() throws Exception {
        // With nothing granted, both media permissions are asked for, audio before video.
        DartSide.Reply reply = dart.send(DJ, "requestMediaPermissions");
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO },
                asked().requestedPermissions);
        // Audio denied but video granted still answers true.
        dart.activity.onRequestPermissionsResult(asked().requestCode, asked().requestedPermissions, new int[] { DENIED, GRANTED });
        assertEquals(true, reply.value);

        // Audio already granted, so only video is asked for; denying it answers false even though
        // audio is held.
        DartSide again = new DartSide().grant(Manifest.permission.READ_MEDIA_AUDIO);
        reply = again.send(DJ, "requestMediaPermissions");
        PermissionsRequest request = shadowOf(again.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_VIDEO }, request.requestedPermissions);
        again.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { DENIED });
        assertEquals(false, reply.value);
    }

    @Test
    public void anInterruptedRequestIsDenied() throws Exception {
        DartSide.Reply reply = dart.send(DJ, "requestMicPermission");
        // Empty arrays are what the system gives when a request is cut short.
        dart.activity.onRequestPermissionsResult(asked().requestCode, new String[0], new int[0]);
        assertEquals(false, reply.value);
    }

    @Test
    public void aNewRequestAnswersTheOneItSupersedesWithFalse() throws Exception {
        // The code is captured now, because the mic request below becomes the last recorded
        // request.
        DartSide.Reply media = dart.send(DJ, "requestMediaPermissions");
        int mediaCode = asked().requestCode;
        dart.send(DJ, "requestMicPermission");
        // Sending the mic request answered the pending media request with false straight away.
        assertEquals(false, media.value);
        // The superseded request's late grant does not answer it again.
        dart.activity.onRequestPermissionsResult(mediaCode, new String[] { Manifest.permission.READ_MEDIA_AUDIO },
                new int[] { GRANTED });
        assertEquals(false, media.value);
    }
}
