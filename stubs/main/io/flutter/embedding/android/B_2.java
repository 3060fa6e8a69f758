// Stand-in for the Flutter embedding's binary messenger: it keeps each channel's handler by name,
// and is the one way in for the Dart side, which delivers method calls to a channel through it.
package io.flutter.embedding.android;

import java.util.HashMap;
import java.util.Map;

import z1.n_2;
import z1.o_2;
import z1.p_2;

public final class B_2 {

    private final Map<String, o_2> handlers = new HashMap<>();

    public void setHandler(String channel, o_2 handler) {
        handlers.put(channel, handler);
    }

    /**
     * Delivers a method call from the Dart side with its arguments map; a channel without a
     * handler answers notImplemented, as Flutter does.
     */
    public void send(String channel, String method, Map<String, Object> arguments, p_2 reply) {
        o_2 handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.a(new n_2(method, arguments), reply);
    }
}
