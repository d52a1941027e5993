// Stand-in for Flutter's activity launch settings (the engine is not rebuilt).
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }
}
