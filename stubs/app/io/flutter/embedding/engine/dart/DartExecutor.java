package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flutter's DartExecutor: no Dart runs. It keeps, in order, what the app sends to Dart on each
 * channel, and the handler the app set last on each channel, so that a caller can play the Dart side with
 * {@link #callFromDart}.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public synchronized void invokeMethod(String channel, MethodCall call) {
        sent.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
    }

    /** What the app has sent to Dart on the channel, oldest first. */
    public synchronized List<MethodCall> getSentMethodCalls(String channel) {
        return new ArrayList<>(sent.getOrDefault(channel, new ArrayList<>()));
    }

    /** Hands a method call to the channel's handler, as the Dart side would; returns false when none is set. */
    public boolean callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(call, result);
        return true;
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
