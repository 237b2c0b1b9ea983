package io.flutter.plugin.common;

/** Stand-in for Flutter's BinaryMessenger: method calls are passed as objects, not encoded bytes. */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
