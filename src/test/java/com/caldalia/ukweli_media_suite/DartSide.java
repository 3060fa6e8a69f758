package com.caldalia.ukweli_media_suite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.flutter.plugin.common.MethodChannel;

/** Starts MainActivity as Android does and calls its channels as the Dart side does. */
final class DartSide {

    static final String PLATFORM = "com.caldalia.media/platform";
    static final String DJ = "com.caldalia.dj/engine";
    static final Object NOT_IMPLEMENTED = new Object();

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** A call's answer, once it has come. */
    static final class Reply implements MethodChannel.Result {
        volatile boolean answered;
        Object value;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void notImplemented() {
            success(NOT_IMPLEMENTED);
        }
    }

    /** Sends the call; the keys and values alternate in args. */
    Reply send(String channel, String method, Object... args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, method, map, reply);
        return reply;
    }

    /** Grants these permissions, as the user did at some earlier time. */
    DartSide grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        return this;
    }

    /** Sends the call and waits up to 20 s for a reply posted back to the main thread. */
    @SuppressWarnings("unchecked")
    <T> T call(String channel, String method, Object... args) throws InterruptedException {
        Reply reply = send(channel, method, args);
        for (int i = 0; i < 2000 && !reply.answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.answered) Thread.sleep(10);
        }
        if (!reply.answered) throw new AssertionError(method + " got no reply");
        return (T) reply.value;
    }
}
