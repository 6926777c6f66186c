// Stand-in for the Flutter engine's messenger (io.flutter.plugin.common.BinaryMessenger): the engine's
// Android embedding is served by no registry here. It keeps each channel's handler under the channel's
// name, and whoever plays the engine sends a call to a channel by that name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's is an interface passing ByteBuffer messages, not calls.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Delivers the call to the handler registered under the channel's name; none there, no reply.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, result);
        }
    }
}
