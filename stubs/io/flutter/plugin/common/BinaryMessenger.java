// Stand-in for Flutter's binary messenger (not served by any registry). It keeps each channel's
// handler; the Dart side (the start example, a test) sends a call with send and receives the
// reply through its Result. As in Flutter, an exception thrown by a handler comes back as an
// error reply.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // Flutter's message is e.getMessage() with a stack trace; here it is e.toString() and
            // no details.
            result.error("error", e.toString(), null);
        }
    }
}
