// Stand-in for Flutter's loader (the engine is not rebuilt; no Dart bundle ships).
package io.flutter.view;

public class FlutterMain {
    public static String findAppBundlePath() {
        return "flutter_assets";
    }
}
