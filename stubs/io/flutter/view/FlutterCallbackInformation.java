// Stand-in for the Flutter embedding's FlutterCallbackInformation. Without a Dart VM the handles
// registered here through register() are the ones that can be looked up.
package io.flutter.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> known = new ConcurrentHashMap<>();
    public final String callbackName;

    private FlutterCallbackInformation(String name) {
        callbackName = name;
    }

    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return known.get(handle);
    }

    /** Plays the Dart VM's part of PluginUtilities.getCallbackHandle. */
    public static void register(long handle, String name, String libraryPath) {
        known.put(handle, new FlutterCallbackInformation(name));
    }
}
