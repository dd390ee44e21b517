// Stand-in for the Flutter embedding's MethodCodec (io.flutter.plugin.common): it maps a value to
// what the other side of the channel receives.
package io.flutter.plugin.common;

public interface MethodCodec {
    Object encode(Object value);
}
