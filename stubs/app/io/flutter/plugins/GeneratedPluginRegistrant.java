package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Stand-in for the GeneratedPluginRegistrant that Flutter's tooling writes: the module uses no plugins. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
