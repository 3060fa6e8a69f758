// Stand-in for the Flutter embedding's binary messenger: it keeps each channel's handler by name,
// and is the one way in for the Dart side, which delivers method calls to a channel through it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Delivers a method call from the Dart side with its arguments map; a channel without a
     * handler answers notImplemented, as Flutter does.
     */
    public void send(String channel, String method, Map<String, Object> arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
}
