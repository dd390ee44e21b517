package com.kakao.sdk.flutter.common;

/**
 * Holds no resource classes, and the private constructor keeps it from being instantiated.
 */
public final class R {
    private R() {
    }
}
