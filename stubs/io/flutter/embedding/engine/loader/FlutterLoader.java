// Stand-in for the Flutter embedding's FlutterLoader: the app bundle is the default assets directory.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
